/*
 * Shows msg to the user as an Android toast on MDApplication's context, for the given duration.
 */
package com.pelronor;

import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * 提示用户
 */
public class s {
    public static void a(String title, int type, String msg, int duration) {
        Toast.makeText(MDApplication.getContext(), msg, duration).show();
    }
}
