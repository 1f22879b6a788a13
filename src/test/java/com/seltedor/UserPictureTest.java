/*
 * Drives the picture requests end to end. Each request opens a chooser dialog, the test answers
 * the dialog and the activity results that follow, and the outcome arrives as one queued native
 * callback tagged with the request's id. The avatar goes through the gallery or camera, then a
 * crop intent, then a saved JPEG. The local picture is saved without a crop. The helpers share the
 * activity, the destination file and the callback queue, and each step must follow the order in
 * which the flow starts its activities.
 */
package com.seltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppRunner;
import org.cocos2dx.lib.NativeSDKCallback;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The avatar (gallery, then a 320x320 crop) and the local picture, with results handed back to
 * the activity as the engine hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPictureTest {

    /**
     * Game activity that every request is launched from; the tests read its started intents and
     * feed results back to it.
     */
    private AppActivity activity;
    private File path;

    @Before
    public void setUp() throws Exception {
        activity = AppRunner.start();
        // Destination passed to each request and later checked for a JPEG; it sits in the app's
        // files directory.
        path = new File(activity.getFilesDir(), "avatar.jpg");
        // Empties the callback queue first, so result() sees only callbacks raised by this test.
        NativeSDKCallback.clear();
    }

    /**
     * Picks an entry in the chooser that the last request posted (0 leads to the gallery and 1 to
     * the camera in these tests) and returns the activity that the pick started for a result.
     */
    private ShadowActivity.IntentForResult chooseInDialog(int item) {
        // The dialog is shown through the main looper, so the looper must be idled before the
        // latest dialog can be read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Takes the next native callback and checks that it belongs to the request with this id, so an
     * answer to an earlier request cannot pass for the current one; returns its first string, the
     * status word.
     */
    private String result(long id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        NativeSDKCallback.Call call = NativeSDKCallback.next(5000);
        assertNotNull("a result reaches the game", call);
        assertEquals(id, call.callbackId);
        return call.strings[0];
    }

    /**
     * Writes a 64x48 red PNG and returns its file Uri as a gallery pick's data; the local-picture
     * test relies on this size.
     */
    private Uri galleryImage() throws Exception {
        File image = new File(activity.getFilesDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(image);
    }

    /**
     * Checks the JPEG start-of-image marker, bytes FF D8; a file of two bytes or fewer does not
     * count as a JPEG.
     */
    private static boolean isJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return bytes.length > 2 && Arrays.equals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(bytes, 2));
    }

    @Test
    public void avatarIsPickedCroppedAndSaved() throws Exception {
        UserPicture.getInstance().getUserPicture(path.getPath(), 11L);
        ShadowActivity.IntentForResult gallery = chooseInDialog(0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        Uri picked = galleryImage();
        // The gallery answers with the picked Uri as intent data, and the flow then starts the
        // crop on that same Uri.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = AppRunner.startedForResult(activity);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(320, crop.intent.getIntExtra("outputX", 0));
        assertEquals(320, crop.intent.getIntExtra("outputY", 0));
        // With integer division a square ratio gives 1, and a missing aspectY would read as 0 and
        // throw.
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0) / crop.intent.getIntExtra("aspectY", 0));

        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // The crop hands its bitmap back in the data extra; the saved file must then be a JPEG 320
        // pixels wide.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals("succeeded", result(11));
        assertTrue(isJpeg(path));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), size);
        assertEquals(320, size.outWidth);
        // A second callback within 300 would mean that the request reported twice.
        assertNull("reported once", NativeSDKCallback.next(300));
    }

    @Test
    public void avatarFromTheCameraIsCroppedAndSaved() throws Exception {
        // The camera path writes into external storage, so the test mounts it before making the
        // request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserPicture.getInstance().getUserPicture(path.getPath(), 14L);
        ShadowActivity.IntentForResult camera = chooseInDialog(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "faceImage.jpg").getPath(), output.getPath());

        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Writes a 64x48 JPEG where the camera would, since no camera app runs under Robolectric.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A capture with EXTRA_OUTPUT returns no intent data, so the flow must find the photo
        // through the output Uri that it chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = AppRunner.startedForResult(activity);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(output.getPath(), crop.intent.getData().getPath());

        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
        assertEquals("succeeded", result(14));
        assertTrue(isJpeg(path));
    }

    @Test
    public void avatarCancelledOrCropWithoutDataIsReported() throws Exception {
        UserPicture.getInstance().getUserPicture(path.getPath(), 12L);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("canceled", result(12));

        // Each case uses a new id on the same singleton, so result() also shows that each answer
        // is paired with its own request.
        UserPicture.getInstance().getUserPicture(path.getPath(), 13L);
        ShadowActivity.IntentForResult gallery = chooseInDialog(0);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryImage()));
        // A crop that returns a null intent is reported as image_data_null.
        shadowOf(activity).receiveResult(AppRunner.startedForResult(activity).intent, Activity.RESULT_OK, null);
        assertEquals("image_data_null", result(13));

        UserPicture.getInstance().getUserPicture(path.getPath(), 15L);
        shadowOf(activity).receiveResult(chooseInDialog(0).intent, Activity.RESULT_OK, new Intent().setData(galleryImage()));
        // A crop intent without the data extra is told apart from a null intent and reported as
        // get_image_data_failed.
        shadowOf(activity).receiveResult(AppRunner.startedForResult(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("other", 1));
        assertEquals("get_image_data_failed", result(15));

        UserPicture.getInstance().getUserPicture(path.getPath(), 16L);
        // A gallery result with a null intent also ends as get_image_data_failed.
        shadowOf(activity).receiveResult(chooseInDialog(0).intent, Activity.RESULT_OK, null);
        assertEquals("get_image_data_failed", result(16));
    }

    @Test
    public void localPictureIsDecodedAndSaved() throws Exception {
        // The local picture skips the crop: the gallery's Uri alone yields the saved file and the
        // callback.
        UserPicture.getInstance().getLocalPicture(path.getPath(), 21L);
        ShadowActivity.IntentForResult gallery = chooseInDialog(0);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryImage()));
        assertEquals("succeeded", result(21));
        assertTrue(isJpeg(path));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), size);
        // The saved JPEG keeps the gallery image's 64x48 size, so the picture is re-encoded
        // without scaling.
        assertEquals(64, size.outWidth);
        assertEquals(48, size.outHeight);
    }

    @Test
    public void localPictureWithoutDataFails() throws Exception {
        UserPicture.getInstance().getLocalPicture(path.getPath(), 22L);
        ShadowActivity.IntentForResult gallery = chooseInDialog(0);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        assertEquals("get_image_data_failed", result(22));
    }
}
