/*
 * Adapts HttpControl's IHttpCallback to the simpler ck callback. cl.a picks get or post from the
 * flag and forwards url and params. It passes the success body or the failure code and message
 * straight to ck, and drops progress reports because ck has no method for them.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.HttpControl;
import com.pelronor.hybird.md.engine.net.IHttpCallback;

import java.util.Map;

/**
 * 引擎的请求入口，MDApplication.onCreate 设置 cl.a
 */
public class cl {
    /**
     * Shared instance. It stays null until MDApplication.onCreate assigns it, so a call through
     * cl.a before that throws NullPointerException.
     */
    public static cl a;

    public void a(final ck callback, boolean get, String url, Map<String, String> params) {
        IHttpCallback httpCallback = new IHttpCallback() {
            @Override
            public void callbackSuccess(Map<String, Object> headers, String body) {
                callback.a(body);
            }

            @Override
            public void callbackFaild(int code, String message) {
                callback.a(code, message);
            }

            @Override
            public void callProcess(long current, long total) {
            }
        };
        if (get) {
            HttpControl.getHttpControl().get(url, params, null, null, httpCallback);
        } else {
            HttpControl.getHttpControl().post(url, params, null, null, null, null, url, 6, false, false, httpCallback);
        }
    }
}
