/*
 * Callback for cl.a: either the response body on success, or an error code and message on failure.
 */
package com.pelronor;

/**
 * cl.a 请求的回调：成功时的 body，或失败时的错误码和信息
 */
public interface ck {
    void a(String body);

    void a(int code, String msg);
}
