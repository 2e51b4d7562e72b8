/*
 * Reads facts about the running package through PackageManager: one manifest meta-data string, and
 * a hex MD5 fingerprint of the first signing certificate. Both methods return a fallback value
 * instead of throwing when the lookup fails.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfoUtil {
    /**
     * AndroidManifest 中 application 的 meta-data 值
     */
    public static String getMdKey(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the application has no meta-data, or when the key is absent or its
            // value is not stored as a string.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 应用签名证书的 MD5（十六进制）
     */
    public static String getSignMD5(Context context) {
        try {
            byte[] signature = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            // %032x zero-pads the result to 32 hex digits, because BigInteger drops leading zero
            // bytes; a digest starting with 0x0a would otherwise print one digit short. Sign 1
            // keeps the value positive.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature)));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // Returns an empty string, not null, when the package or the algorithm cannot be
            // found.
            return "";
        }
    }
}
