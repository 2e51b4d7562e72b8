package com.pelronor.hybird.md.engine.entity;

/**
 * 动态启动图
 */
public class SplashEntity {
    /**
     * Single image address; SplashDownloadUtil names each downloaded file after the MD5 of this
     * value.
     */
    private String image_url;

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
