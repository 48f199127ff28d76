/*
 * Creates the Track singleton at application start, before services use it.
 */
package com.norvavik.dalratix;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        Log.d("-- MyApplication onCreate()");

        super.onCreate();

        // Create Track singleton first
        Track.instance();
    }
}
