/*
 * Receives the parsed getAsJSONObject body, or an ANError for HTTP errors, network failure,
 * cancellation or invalid JSON.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
