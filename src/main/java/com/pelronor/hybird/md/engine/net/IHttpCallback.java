/*
 * Three outcomes of an HttpControl call: success with headers and body, failure with code and
 * message, and byte progress.
 */
package com.pelronor.hybird.md.engine.net;

import java.util.Map;

/**
 * HttpControl 的回调，在主线程执行
 */
public interface IHttpCallback {
    void callbackSuccess(Map<String, Object> headers, String body);

    void callbackFaild(int code, String message);

    void callProcess(long current, long total);
}
