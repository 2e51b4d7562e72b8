/*
 * Gives the absolute path of an apk folder inside the app's internal files directory; the folder
 * itself is not created here.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import java.io.File;

public class MDFileUtil {
    /**
     * 下载的 Apk 所在目录，在 AndroidManifest 中 FileProvider 的 file_paths 里
     */
    public static String getApkBaseFile(Context context) {
        return new File(context.getFilesDir(), "apk").getAbsolutePath();
    }
}
