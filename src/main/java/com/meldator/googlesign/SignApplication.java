/*
 * Sets up analytics when the process starts, before any activity runs.
 */
package com.meldator.googlesign;

import android.app.Application;

public class SignApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        SensorsUtils.init(this);
    }
}
