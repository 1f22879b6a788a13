/*
 * Checks the file, storage, SIM and screen helpers against real files and Robolectric device
 * values. Each test writes into the app's files folder or shadow external storage, which setUp
 * marks as mounted, so the helpers can choose between outside and inside storage. The screen test
 * depends on the class-level qualifiers, which fix a 360 by 640 dp screen at xhdpi density.
 */
package com.seltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.cocos2dx.javascript.AppRunner;
import org.cocos2dx.javascript.AppUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Files, SIM and screen helpers on real files and device values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceInfoTest {

    /**
     * The upper-case hex digest getFileMD5 must give for a file holding the five UTF-8 bytes of
     * hello, as the first assertion of the cached-APK test checks.
     */
    private static final String HELLO_MD5 = "5D41402ABC4B2A76B9719D911017C592";

    private Application app;
    private FileUtils fileUtils;
    private File inner;

    @Before
    public void setUp() throws Exception {
        AppRunner.start();
        app = RuntimeEnvironment.getApplication();
        fileUtils = new FileUtils();
        inner = app.getFilesDir();
        // External storage starts out mounted, so the helpers look outside first unless a test
        // changes this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void cachedApkIsFoundOnlyWhenItsMd5Matches() throws Exception {
        File outer = write(new File(Environment.getExternalStorageDirectory(), "game/tmpDownload/game.apk"), "hello");
        assertEquals(HELLO_MD5, fileUtils.getFileMD5(outer.getPath()));
        // The cache in game/tmpDownload on external storage is found with a lower-case digest, so
        // the comparison ignores case.
        assertEquals(outer.getPath(), fileUtils.getCachedApk("game", inner.getPath(), "game.apk", HELLO_MD5.toLowerCase()));
        // Changing the first two hex digits makes the digest differ, so no cached file is
        // returned.
        assertNull(fileUtils.getCachedApk("game", inner.getPath(), "game.apk", "00" + HELLO_MD5.substring(2)));
        // A blank expected digest matches no file.
        assertNull(fileUtils.getCachedApk("game", inner.getPath(), "game.apk", " "));

        outer.delete();
        // With the outside copy gone, the copy in the inner tmpDownload folder is found instead.
        File innerApk = write(new File(inner, "tmpDownload/game.apk"), "hello");
        assertEquals(innerApk.getPath(), fileUtils.getCachedApk("game", inner.getPath(), "game.apk", HELLO_MD5));
        // A missing file has no digest and gives null instead of throwing.
        assertNull(fileUtils.getFileMD5(new File(inner, "missing.apk").getPath()));
    }

    @Test
    public void freeStorageIsSearchedOutsideThenInside() throws Exception {
        File outerDir = new File(Environment.getExternalStorageDirectory(), "game/tmpDownload");
        File innerDir = new File(inner, "tmpDownload");
        outerDir.mkdirs();
        innerDir.mkdirs();
        // Outside storage has 500 blocks available and inside storage 900, out of 1000 each.
        ShadowStatFs.registerStats(outerDir, 1000, 500, 500);
        ShadowStatFs.registerStats(innerDir, 1000, 900, 900);
        // The byte size of one shadow block, as the total and free sizes asserted below confirm.
        long block = 4096;

        // 400 blocks fit in the 500 outside, so the outside folder is chosen first.
        assertEquals(outerDir.getPath(), fileUtils.getFreeStorageOfSize("game", inner.getPath(), 400 * block).storagePath);
        FileUtils.GetStorageResult innerOnly = fileUtils.getFreeStorageOfSize("game", inner.getPath(), 800 * block);
        // 800 blocks don't fit outside but fit in the 900 inside, giving result 0 and the inside
        // path.
        assertEquals(0, innerOnly.result);
        assertEquals(innerDir.getPath(), innerOnly.storagePath);
        // Asking for all 900 inside blocks gives result 2, not a path.
        assertEquals(2, fileUtils.getFreeStorageOfSize("game", inner.getPath(), 900 * block).result);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When external storage is unmounted, even a small request goes to inside storage.
        assertEquals(innerDir.getPath(), fileUtils.getFreeStorageOfSize("game", inner.getPath(), 400 * block).storagePath);

        assertEquals(1000 * block, fileUtils.getTotalSizeOf(innerDir.getPath()));
        assertEquals(900 * block, fileUtils.getAvaibleSizeOf(innerDir.getPath()));
        // A folder that does not exist reports a total size of 0.
        assertEquals(0, fileUtils.getTotalSizeOf(new File(inner, "missing").getPath()));

        // a primary storage whose parent can't be listed, as on current devices
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File(inner, "unlisted/emulated/0").toPath());
        // The outside folder at this new location has no registered stats, so the inside folder is
        // chosen.
        assertEquals(innerDir.getPath(), fileUtils.getFreeStorageOfSize("game", inner.getPath(), 400 * block).storagePath);
    }

    @Test
    public void filesAreCopiedDeletedAndMadeAccessible() throws Exception {
        File source = write(new File(inner, "a/source.txt"), "hello");
        File target = new File(inner, "a/b/target.txt");
        target.getParentFile().mkdirs();
        assertTrue(fileUtils.copyFile(source.getPath(), target.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        // Copying from a missing source fails and leaves the target empty rather than holding its
        // old content.
        assertFalse(fileUtils.copyFile(new File(inner, "a/missing").getPath(), target.getPath()));
        assertEquals(0, target.length());

        fileUtils.deleteFileInDir(new File(inner, "a").getPath());
        assertFalse(source.exists());
        assertFalse(target.exists());
        // deleteFileInDir removes the files in the tree but keeps its folders, so b is still
        // there.
        assertTrue(target.getParentFile().isDirectory());

        // Clearing the executable bit first, while the file is missing, keeps the later check from
        // passing on a leftover state.
        source.setExecutable(false);
        write(source, "x");
        assertTrue(FileUtils.makeFileAccessable(source.getPath()));
        // The test waits until canExecute holds instead of asserting it at once, so the permission
        // change may land after makeFileAccessable returns.
        AppRunner.waitUntil(source::canExecute);
    }

    @Test
    public void simProviderFollowsTheImsiPrefix() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A subscriber id starting 46001 maps to UNICOM and its Chinese name; the test then
        // switches to 46003 for TELECOM and 46007 for the other Chinese name.
        shadowOf(tm).setSubscriberId("460011234567890");
        shadowOf(tm).setLine1Number("+8613800000000");
        SIMCardInfo sim = new SIMCardInfo(app);
        assertEquals(SIMCardInfo.UNICOM, sim.getProvidersName());
        assertEquals("联通", sim.getProvidersNameZh());
        // The leading +86 is stripped from the line number, leaving the 11 local digits.
        assertEquals("13800000000", sim.getNativePhoneNumberNo86());
        assertEquals("", sim.getICCID());
        // The shadow offers no per-slot lookup, so the slot query gives null.
        assertNull("no dual-SIM call on this device", sim.getOperatorBySlot(app, 1));

        shadowOf(tm).setSubscriberId("460031234567890");
        assertEquals(SIMCardInfo.TELECOM, new SIMCardInfo(app).getProvidersName());
        shadowOf(tm).setSubscriberId("460071234567890");
        assertEquals("移动", new SIMCardInfo(app).getProvidersNameZh());
        // An id outside the known prefixes gives an empty provider name.
        shadowOf(tm).setSubscriberId("310260000000000");
        assertEquals("", new SIMCardInfo(app).getProvidersName());
        // With no subscriber id and no line number, the helpers fall back to empty strings and the
        // unknown-operator name instead of failing.
        shadowOf(tm).setSubscriberId(null);
        shadowOf(tm).setLine1Number(null);
        sim = new SIMCardInfo(app);
        assertEquals("", sim.getProvidersName());
        assertEquals("未知运营商", sim.getProvidersNameZh());
        assertEquals("", sim.getNativePhoneNumberNo86());
    }

    @Test
    public void screenMetricsFollowTheDensity() {
        // At xhdpi one dp is two pixels, so 10 dp is 20 px; 21 px is 10.5 dp, which is returned as
        // 11.
        assertEquals(20, AppUtils.dp2px(app, 10));
        assertEquals(11, AppUtils.px2dp(app, 21));
        // The 360 by 640 dp screen from the qualifiers is 720 by 1280 pixels at that density.
        assertEquals(720, AppUtils.getPhoneWidthPixels(app));
        assertEquals(1280, AppUtils.getPhoneHeightPixels(app));
    }
}
