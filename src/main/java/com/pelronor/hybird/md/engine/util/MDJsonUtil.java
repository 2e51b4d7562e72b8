/*
 * Two JSON helpers on different libraries: Gson maps text onto typed classes, and fastjson yields
 * a generic JSONObject.
 */
package com.pelronor.hybird.md.engine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

public class MDJsonUtil {
    /**
     * One Gson instance is reused for all calls; Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * 文本不是 JSON 对象时返回 null
     */
    public static JSONObject parseStrToJSONObj(String text) {
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
