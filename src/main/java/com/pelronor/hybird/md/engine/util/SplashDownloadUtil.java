/*
 * Stores the splash list as Gson JSON in private SharedPreferences, and downloads each image into
 * files/splash. Each file is named after the MD5 of its address, so the same address always maps
 * to the same file. clearSplash removes both the list and the files. downloadSplashImg reports the
 * whole batch through one callback.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.google.gson.Gson;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.net.HttpControl;
import com.pelronor.hybird.md.engine.net.IHttpCallback;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 动态启动图：列表存在 SharedPreferences，图片下载到 files/splash，以图片地址的 MD5 命名
 */
public class SplashDownloadUtil {
    private static final String PREFERENCES = "md_splash";
    private static final String KEY_SPLASH = "splash_list";

    public interface DownloadResultCallback {
        void onResult(boolean success);
    }

    public static void saveSplash(Context context, List<SplashEntity> splashEntities) {
        // apply writes the list asynchronously, so a read right after it may still see the old
        // list.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_SPLASH, new Gson().toJson(splashEntities)).apply();
    }

    public static void clearSplash(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_SPLASH).apply();
        // Deletes only the direct children of the splash directory; listFiles returns null when
        // the directory does not exist.
        File[] images = getSplashDir(context).listFiles();
        if (images != null) {
            for (File image : images) {
                image.delete();
            }
        }
    }

    public static void downloadSplashImg(Context context, List<SplashEntity> splashEntities,
                                         final DownloadResultCallback callback) throws NoSuchAlgorithmException {
        // Counts the downloads still outstanding. An empty list starts no download, and the
        // callback is then never called.
        final AtomicInteger remaining = new AtomicInteger(splashEntities.size());
        final AtomicBoolean failed = new AtomicBoolean(false);
        // NoSuchAlgorithmException is thrown here, before any download starts.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (SplashEntity entity : splashEntities) {
            String url = entity.getImage_url();
            // digest resets the MessageDigest after each call, so one instance serves the whole
            // loop. %032x keeps leading zeros, so every name is 32 characters long, and duplicate
            // addresses write to the same file.
            String name = String.format("%032x", new BigInteger(1, md5.digest(url.getBytes(StandardCharsets.UTF_8))));
            HttpControl.getHttpControl().download(url, new File(getSplashDir(context), name), new IHttpCallback() {
                @Override
                public void callbackSuccess(Map<String, Object> headers, String body) {
                    // Success is reported only by the last download to finish, and only when none
                    // has failed.
                    if (remaining.decrementAndGet() == 0 && !failed.get()) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void callbackFaild(int code, String message) {
                    // Failure is reported once, by the first download to fail. After a failure the
                    // success branch can never report, so the batch gives exactly one false.
                    if (failed.compareAndSet(false, true)) {
                        callback.onResult(false);
                    }
                }

                @Override
                public void callProcess(long current, long total) {
                }
            });
        }
    }

    private static File getSplashDir(Context context) {
        // The directory is not created here.
        return new File(context.getFilesDir(), "splash");
    }
}
