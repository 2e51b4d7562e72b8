/*
 * Data holder whose public field names match the reply's JSON keys, so a name-based parser such as
 * MDJsonUtil.fromJson can fill it.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 版本接口的返回：{data:{version,message,isForce,customUrl,md5}}
 */
public class MDAppVersion {
    public Data data;

    public static class Data {
        public String version;
        public String message;
        public boolean isForce;
        public String customUrl;
        public String md5;
    }
}
