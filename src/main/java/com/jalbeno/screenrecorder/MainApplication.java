/*
 * Keeps the running Application in a static field once onCreate runs; getInstance returns null
 * before that.
 */
package com.jalbeno.screenrecorder;

import android.app.Application;

/**
 * The application; its instance is the context that helpers without one of their own use.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
