/*
 * Plain holder of app-wide settings, mostly window, bar, cookie, splash and launch flags with
 * their defaults, plus scheme strings, a debug flag and a JSON whitelist array; it has no logic,
 * so other code reads and writes every field directly.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonArray;

public class AppSetting {
    public String appBackground;
    public boolean statusBarAppearance = true;
    public boolean navigationBarAppearance = true;
    public boolean navigationBarTransparent = false;
    public boolean navigationBarHide = false;
    public boolean autoLaunch = true;
    public boolean fullScreen = false;
    public String splashServer;
    public boolean autoCheckPermiss = true;
    public String frameBackground;
    public boolean splashMDControl = false;
    public boolean shareCookie = false;
    public boolean cacheCookie = false;
    public String windowBackground;
    public String appOrientation;
    public boolean showProgress;//显示进度条


    public String querySchemes;
    public String urlScheme;
    public boolean debugMode;
    public JsonArray whitelist;
}
