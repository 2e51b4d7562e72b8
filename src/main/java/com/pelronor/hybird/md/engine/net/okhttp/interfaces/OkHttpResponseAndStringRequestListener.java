/*
 * The body has already been read into the string argument, so read the content from there and not
 * from the Response.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseAndStringRequestListener {
    void onResponse(Response okHttpResponse, String response);

    void onError(ANError anError);
}
