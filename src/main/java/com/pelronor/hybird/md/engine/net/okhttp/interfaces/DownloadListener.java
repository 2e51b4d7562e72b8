/*
 * Outcome of startDownload; at most one of the two methods is called, on the main thread.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
