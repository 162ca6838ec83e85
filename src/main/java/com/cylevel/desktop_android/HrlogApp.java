/*
 * Application subclass that publishes itself through a static field when created and then starts
 * ErrorReporter, so code holding no context of its own can reach the application object.
 */
package com.cylevel.desktop_android;

import android.app.Application;
import android.content.Context;

import com.cylevel.desktop_android.utils.ErrorReporter;

/**
 * The application. Keeps itself in a static field, so helpers without a context of their own can
 * reach it; both getters give null until onCreate has run.
 */
public class HrlogApp extends Application {

    private static HrlogApp instance;

    public static HrlogApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ErrorReporter.initialize(this);
    }
}
