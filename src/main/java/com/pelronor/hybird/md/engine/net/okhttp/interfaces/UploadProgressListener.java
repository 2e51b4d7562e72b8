/*
 * Called once per write into the request sink; totalBytes is -1 if the body's length is unknown.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
