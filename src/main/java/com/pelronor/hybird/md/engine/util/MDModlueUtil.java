package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class MDModlueUtil {
    private static final String TAG = "MDEngine";

    /**
     * 文件路径或 file:// 地址转为文件路径
     */
    public static String getRealFilePath(String path, Context context) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
