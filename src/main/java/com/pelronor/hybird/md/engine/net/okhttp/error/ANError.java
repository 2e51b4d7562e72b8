/*
 * Created by ANRequest and passed to listener onError. errorBody holds the raw response body, and
 * is null when no response body was read.
 */
package com.pelronor.hybird.md.engine.net.okhttp.error;

/**
 * 请求失败：错误码为 HTTP 状态码（没有时为 0），message 说明原因
 */
public class ANError extends Exception {
    private int errorCode;
    private String errorBody;

    public ANError() {
    }

    public ANError(int errorCode, String errorBody, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }
}
