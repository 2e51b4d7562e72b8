/*
 * Joins a map into a form-encoded string, percent-encoding each key and value in UTF-8 in the
 * map's iteration order.
 */
package com.pelronor.hybird.md.engine.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class MDHttpUtil {
    /**
     * 参数转为 application/x-www-form-urlencoded 的请求体
     */
    public static String getUrlEncodedBody(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Puts an ampersand before every pair except the first; an empty map yields an
                // empty string.
                if (body.length() > 0) {
                    body.append('&');
                }
                // Example: {"a b" -> "1&2"} gives "a+b=1%262", because URLEncoder turns a space
                // into '+'.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
