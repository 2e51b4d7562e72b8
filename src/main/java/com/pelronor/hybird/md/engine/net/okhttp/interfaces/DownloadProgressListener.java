/*
 * Called once per read chunk; totalBytes is -1 when the server sends no length.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
