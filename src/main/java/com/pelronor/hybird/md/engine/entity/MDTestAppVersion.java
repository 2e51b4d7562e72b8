package com.pelronor.hybird.md.engine.entity;

/**
 * 更新文件 update.json
 */
public class MDTestAppVersion {
    /**
     * Public fields named after update.json's keys; forceUpdate stays false unless the file sets
     * it.
     */
    public String version;
    public String msg;
    public boolean forceUpdate;
    public String downUrl;
    public String md5;
}
