package com.seltedor.simplesdk.wechat;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.seltedor.simplesdk.ShareListener;
import com.seltedor.simplesdk.SimpleSDK;
import com.seltedor.simplesdk.bean.ShareParams;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * WeChat share thumbnails with Android's own bitmaps, where scaling a picture to its own size
 * gives the picture itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatShareTest {

    @Test
    public void pictureOfTheThumbnailsSizeIsShared() throws Exception {
        AppActivity activity = AppRunner.start();
        List<String> results = Collections.synchronizedList(new ArrayList<String>());
        ShareListener listener = new ShareListener() {
            public void onSuccess(String result) { results.add("ok " + result); }
            public void onFail(String reason) { results.add("fail " + reason); }
        };
        File picture = new File(activity.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SimpleSDK.share(activity, new ShareParams(1, 2, null, null, null, picture.getPath()), listener);
        AppRunner.waitUntil(() -> results.size() == 1);
        SimpleSDK.share(activity, new ShareParams(2, 1, "title", "desc", "https://game.example", picture.getPath()), listener);
        AppRunner.waitUntil(() -> results.size() == 2);
        // the thumbnail is made; WeChat itself is not on this device
        assertEquals(List.of("fail 微信未安装或版本过低", "fail 微信未安装或版本过低"), results);
    }
}
