package com.pelronor.hybird.md.engine.context;

import android.app.Application;
import android.content.Context;

import com.pelronor.cl;

/**
 * Keeps the application context in a static field and creates the shared cl instance in onCreate,
 * so getContext and cl.a are both null until the application has been created.
 */
public class MDApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        cl.a = new cl();
    }
}
