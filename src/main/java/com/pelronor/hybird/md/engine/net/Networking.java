/*
 * Thin static front over ANRequest that only creates the matching builder for a url. The caller
 * then configures the builder, calls build, and starts the request with getAsJSONObject,
 * getAsOkHttpResponseAndString or startDownload. cancel reaches every running request with an
 * equal tag.
 */
package com.pelronor.hybird.md.engine.net;

import com.pelronor.hybird.md.engine.net.okhttp.common.ANRequest;

/**
 * 请求层入口：创建各类请求的 Builder，按 tag 取消请求
 */
public class Networking {
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.HeadRequestBuilder head(String url) {
        return new ANRequest.HeadRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.PutRequestBuilder put(String url) {
        return new ANRequest.PutRequestBuilder(url);
    }

    public static ANRequest.DeleteRequestBuilder delete(String url) {
        return new ANRequest.DeleteRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /**
     * The directory must already exist, because startDownload opens the target file with
     * FileOutputStream; a missing directory throws an IOException that reaches the listener as an
     * ANError with code 0.
     */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /**
     * A null tag cancels nothing. Because cancel(false) is used, downloads past their cancel
     * threshold keep running.
     */
    public static void cancel(Object tag) {
        ANRequest.cancelByTag(tag);
    }
}
