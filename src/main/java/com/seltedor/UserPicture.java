/*
 * Lets native game code ask for a user picture through a two-item dialog (gallery or camera), runs
 * the chosen system activity, and sends one result string back through SDKCallback. In the sized
 * flow, gallery or camera images go through the system crop activity, and the returned bitmap is
 * saved as a JPEG to the caller's path. In the unsized flow, a gallery image is decoded and saved
 * uncropped, or the camera writes straight to that path. All requests share the single instance's
 * path, size and callback-id fields, so a new request started before the last one finishes
 * overwrites them.
 */
package com.seltedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The constructor registers this class with Cocos2dxHelper, so activity results for the request
 * codes below reach onActivityResult.
 */
public class UserPicture implements PreferenceManager.OnActivityResultListener{
	
	private static final String TAG = "UserPicture";
	
	/**
	 * Starts with a slash because onActivityResult appends it to the external storage directory by
	 * string concatenation, while showDialog passes it to File as a child name.
	 */
	private static final String IMAGE_FILE_NAME = "/faceImage.jpg";
	
	/**
	 * These codes tell onActivityResult which step returned: 200 and 201 start the cropped flow,
	 * 202 is the crop result, and 203 and 204 are the uncropped flow.
	 */
	private static final int IMAGE_REQUEST_CODE = 200;
	private static final int CAMERA_REQUEST_CODE = 201;
	private static final int RESULT_REQUEST_CODE = 202;
	private static final int IMAGE2_REQUEST_CODE = 203;
	private static final int CAMERA2_REQUEST_CODE = 204;
	
	/**
	 * Set by the most recent constructor call, and null until a UserPicture has been built.
	 */
	private static UserPicture m_instance = null;

	public static UserPicture getInstance()
    {
        return m_instance;
    }
	
	private Activity m_activity = null;
	/**
	 * Dialog labels: in both dialogs' click handlers, index 0 opens the gallery and index 1 the
	 * camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/**
	 * Crop aspect and output size in pixels, read only by startPhotoZoom; they hold the values
	 * from the last sized request and are 100x100 until then.
	 */
	private int m_width = 100;
	private int m_height = 100;
	/**
	 * Native callback id for the pending request; zero means no result will be delivered, and
	 * callOnShowDialogResult resets it to zero after sending.
	 */
	private long m_lk_callback_id = 0;
	/**
	 * Destination file for the saved picture, set by every getUserPicture overload.
	 */
	private String m_path;
	
    public UserPicture(Activity activityContext)
    {
    	Log.d(TAG, "new UserPicture");
    	m_activity = activityContext;
        m_instance = this;
        Cocos2dxHelper.addOnActivityResultListener(this);
        
    }
        
	/**
	 * Stores the path and crop size, then builds the crop-flow dialog on the UI thread, where
	 * AlertDialog has to be shown.
	 */
	public void getUserPicture(String str, int width, int height) {
		
		m_path = str;
		m_width = width;
		m_height = height;
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog();
			}
		});
	}
	
	/**
	 * Leaves m_width and m_height as they were, since the uncropped flow never reads them.
	 */
	public void getUserPicture(String str) {
	
		m_path = str;
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog2();
			}
		});
	}
	
	/**
	 * Native entry for the cropped flow with a fixed 320x320 size; the id is stored before the
	 * dialog appears so that every later outcome can reach it.
	 */
	public void getUserPicture(String str, long lk_callback_id) {
		Log.i(TAG, "getUserPicture" + str);
		m_lk_callback_id = lk_callback_id;
		
		getUserPicture(str, 320, 320);
	}
	
	/**
	 * Native entry for the uncropped flow; the picture lands at str either way.
	 */
	public void getLocalPicture(String str, long lk_callback_id) {
		Log.i(TAG, "getLocalPicture" + str);
				
		m_lk_callback_id = lk_callback_id;
		getUserPicture(str);
	}
	
	/**
	 * The zero check runs on the calling thread, but the id is cleared inside the posted runnable.
	 * Dialog handlers and onActivityResult run on the UI thread, where runOnUiThread executes at
	 * once, so a second report from the same handler (for example save_file_failed after
	 * save_file_error) finds zero and is only logged.
	 */
	private void callOnShowDialogResult(final String result) {
		Log.i(TAG, "callOnShowDialogResult:"+result);
		if (m_lk_callback_id == 0) {
			Log.i(TAG, "callOnShowDialogResult:callbackid is zero.");
			return;
		}
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The result travels as parallel arrays of five slots; only slot 0 is filled,
				// typed as a string holding the outcome word.
				int param_int[] = new int[5];
				double param_double[] = new double[5];
				String param_string[] = new String[5];
				param_int[0] = PlatformCallResult.TypeString;
				param_string[0] = result;
				SDKCallback.nativePlatformCallback(m_lk_callback_id, true, PlatformCallResult.CallTypeNoCallback, param_int, param_double, param_string);
				m_lk_callback_id = 0;
			}
		});
	}
	
	 /**
     * 显示选择对话框
     */
    private void showDialog() {
        // Dialog for the cropped flow: both choices return to onActivityResult with code 200 or
        // 201, which then leads to startPhotoZoom.
        new AlertDialog.Builder(m_activity)
                .setTitle("设置头像")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            Intent intentFromGallery = new Intent();
                            intentFromGallery.setType("image/*"); // 设置文件类型
                            intentFromGallery
                              .setAction(Intent.ACTION_GET_CONTENT);
                            m_activity.startActivityForResult(intentFromGallery,
                                    IMAGE_REQUEST_CODE);
                  
                            break;
                        case 1:
                        	Log.i(TAG, "CAMERA_REQUEST_CODE");
                            Intent intentFromCapture = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                                // 判断存储卡是否可以用，可用进行存储
                                if (hasSdcard()) {
                                    // The camera writes faceImage.jpg to the external storage
                                    // root, and onActivityResult rebuilds this same path to crop
                                    // it.
                                    Uri imgUri = Uri.fromFile(new File(Environment
                                      .getExternalStorageDirectory(), IMAGE_FILE_NAME));
                                    intentFromCapture.putExtra(
                                            MediaStore.EXTRA_OUTPUT, imgUri);
                                   
                                  }
                                m_activity.startActivityForResult(
                                        intentFromCapture, CAMERA_REQUEST_CODE);
                            break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	// Cancelling reports canceled, which clears the callback id.
                    	callOnShowDialogResult("canceled");
                    	
                        dialog.dismiss();
                    }
                }).show();

    }
    
    /**
     * Dialog for the uncropped flow, returning with code 203 or 204 and never passing through
     * crop.
     */
    private void showDialog2() {
        new AlertDialog.Builder(m_activity)
                .setTitle("设置头像")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                        	Log.i(TAG, "IMAGE2_REQUEST_CODE");
                            Intent intentFromGallery = new Intent();
                            intentFromGallery.setType("image/*"); // 设置文件类型
                            intentFromGallery
                              .setAction(Intent.ACTION_GET_CONTENT);
                            m_activity.startActivityForResult(intentFromGallery,
                                    IMAGE2_REQUEST_CODE);
                  
                            break;
                        case 1:
                        	Log.i(TAG, "CAMERA2_REQUEST_CODE");
                            Intent intentFromCapture2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                
                                if (hasSdcard()) {
                                	// Any existing file at the destination is removed before the
                                	// camera is told to write there.
                                	File path = new File(m_path);
                                	if(path.exists()) {
                                		path.delete();
                                	}

                                    // The camera writes straight to the caller's path, so the
                                    // CAMERA2 result needs no decoding or saving here.
                                    Uri imgUri = Uri.fromFile(new File(m_path));
                                    intentFromCapture2.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                                   
                                  }
                                m_activity.startActivityForResult(
                                        intentFromCapture2, CAMERA2_REQUEST_CODE);
                            break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	callOnShowDialogResult("canceled");
                    	
                        dialog.dismiss();
                    }
                }).show();

    }
    
    /**
     * Returns true for every request code. Each branch either reports an outcome string or starts
     * the crop step, whose own result comes back here as RESULT_REQUEST_CODE.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean res = true;
    	Log.i(TAG, "onActivityResult:"+requestCode+" resultCode:"+resultCode);

    	// A cancel is reported as "canceled" for any request code, before the switch runs.
    	if (resultCode == Activity.RESULT_CANCELED) {
    		callOnShowDialogResult("canceled");
    		return res;
    	}
        
        switch (requestCode) {
        case IMAGE_REQUEST_CODE:
        	Log.i(TAG, "IMAGE_REQUEST_CODE");
            if (data == null) {
                callOnShowDialogResult("get_image_data_failed");
                break;
            }
            // A gallery pick in the cropped flow goes on to cropping through startZoomInNewThread
            // instead of reporting now.
            startZoomInNewThread(data.getData());
            break;
        case CAMERA_REQUEST_CODE:
        	Log.i(TAG, "CAMERA_REQUEST_CODE");
            if (hasSdcard()) {
                File tempFile = new File(
                		Environment.getExternalStorageDirectory()
                        + IMAGE_FILE_NAME);
                // Rebuilds the path that showDialog gave the camera intent as its output.
                startZoomInNewThread(Uri.fromFile(tempFile));
            } else {
                Toast.makeText(m_activity, "未找到存储卡，无法存储照片！",
                        Toast.LENGTH_LONG).show();

                callOnShowDialogResult("sd_card_not_exists");
              
            }

            break;
        case RESULT_REQUEST_CODE:
        	Log.i(TAG, "RESULT_REQUEST_CODE");
            // 有可能点击舍弃
            if (data != null) {
                // The crop was started with return-data set, so the bitmap comes back in the
                // intent extras.
                getImpageToFile(data);
            } else {
            	
            	callOnShowDialogResult("image_data_null");
            }
            break;
        case IMAGE2_REQUEST_CODE:
        	Log.i(TAG, "IMAGE2_REQUEST_CODE");
            if(data == null) {
            	
            	callOnShowDialogResult("get_image_data_failed");
            	
            	break;
            }
           
            Uri uri = data.getData();
            if(uri==null){
            	
            	callOnShowDialogResult("get_image_data_failed");
            	
            	break;
            }

            String path = uri.getPath();

            ContentResolver cr = m_activity.getContentResolver();
            // Reads the picked content through the ContentResolver. Try-with-resources closes the
            // stream after decoding, and decodeStream returns null for data it cannot decode,
            // which is reported as a failure.
            try (InputStream in = cr.openInputStream(uri)) {
                 Bitmap bmp = BitmapFactory.decodeStream(in);
                 
                 if (null != bmp) {
                     saveToFile(bmp, m_path);
                 } else {
                	 callOnShowDialogResult("get_image_data_failed");
                 }               
                 
            } catch (IOException e) {
                e.printStackTrace();
                
                callOnShowDialogResult("get_image_data_failed");
            }

            break;
        case CAMERA2_REQUEST_CODE:
        	Log.i(TAG, "CAMERA2_REQUEST_CODE");
        	// Success here is judged from the result code alone; the file at m_path is not opened.
        	if (hasSdcard()) {
        		if (resultCode == Activity.RESULT_OK) {
        			
        			callOnShowDialogResult("succeeded");
        			
        		}
        		else {
        			// Reached only for result codes other than RESULT_CANCELED and RESULT_OK,
        			// because a cancel returned earlier.
        			callOnShowDialogResult("cancel");
        		}
        	} else {
                Toast.makeText(m_activity, "未找到存储卡，无法存储照片！",
                        Toast.LENGTH_LONG).show();

                callOnShowDialogResult("sd_card_not_exists");
        	}
        	break;
        }
        
        return res;
    }

    
    /**
     * Posts startPhotoZoom to the UI thread from a short-lived thread. Because the post comes from
     * another thread, it is queued, so the crop activity starts after the current onActivityResult
     * call has returned rather than from inside it.
     */
    public void startZoomInNewThread(final Uri uri) {
    	Thread zoomThread = new Thread(new Runnable() {
    		
            public void run() {
                
                try {
                    Thread.sleep(1);  
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                    	startPhotoZoom(uri);
                    }
                });
                
            }
        });
        
        zoomThread.start();
    }
    
    /**
     * 裁剪图片方法实现
     * 
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
      // With return-data true, the cropped bitmap comes back inside the result intent rather than
      // as a file, and the result arrives with RESULT_REQUEST_CODE.
      Intent intent = new Intent("com.android.camera.action.CROP");
      intent.setDataAndType(uri, "image/*");

      // 设置裁剪
      intent.putExtra("crop", "true");

      // aspectX aspectY 是宽高的比例
      intent.putExtra("aspectX", m_width);
      // Aspect and output share the same values: after getUserPicture(str, id), both are 320,
      // giving a square 320x320 bitmap.
      intent.putExtra("aspectY", m_height);

      // outputX outputY 是裁剪图片宽高
      intent.putExtra("outputX", m_width);
      intent.putExtra("outputY", m_height);
      intent.putExtra("return-data", true);
      
      m_activity.startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * 保存裁剪之后的图片数据 1
     * 
     * @param picdata
     */
    private void getImpageToFile(Intent picdata) {
        // Missing extras or a missing "data" bitmap reports get_image_data_failed and saves
        // nothing.
        Bundle extras = picdata.getExtras();
        if (extras != null && extras.getParcelable("data") != null) {
            Bitmap photo = extras.getParcelable("data");
            saveToFile(photo, m_path);
        }
        else {
        	callOnShowDialogResult("get_image_data_failed");
        }
      
    }
    
    /**
     * 保存裁剪之后的图片数据 2
     * 
     * @param bitmap
     */
    private boolean saveToFile(final Bitmap bitmap, String argPath) {
        // Replaces any file at argPath with a JPEG at quality 90 and reports succeeded. On an
        // exception it reports the specific error, followed by save_file_failed.
        Log.i(TAG, "saveToFile " + argPath);

        boolean bSaved = false;     
        File f = new File(argPath);
        if(f.exists()) {
        	f.delete();
        }

        try {
			// An unwritable or missing parent directory makes FileOutputStream throw
			// FileNotFoundException, reported as save_file_not_found.
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			
			bSaved = true;
			
			Log.i(TAG, "save img success");
			
			callOnShowDialogResult("succeeded");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			callOnShowDialogResult("save_file_not_found"); 
		} catch (IOException e) {
			e.printStackTrace();
			
			callOnShowDialogResult("save_file_error"); 
		}

        // bSaved stays false after either caught exception; this extra report is dropped when the
        // first report has already cleared the id on the UI thread.
        if(bSaved == false) {
        	callOnShowDialogResult("save_file_failed"); 
        }
        
        return bSaved;
    }
    

    
    /*
     * 判断sdcard是否被挂载
     */
    public static boolean hasSdcard() {
        // Only the fully mounted state counts, so a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
        	Log.w(TAG, "has no sdcard");
            return false;
        }
    } 
}
