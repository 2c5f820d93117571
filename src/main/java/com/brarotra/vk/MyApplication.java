/*
 * Initializes the VK SDK with the application context when the app process is created, before any
 * activity runs.
 */
package com.brarotra.vk;

import android.app.Application;

import com.vk.api.sdk.VK;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.Debug("MyApplication.onCreate 1");
        VK.initialize(getApplicationContext());
        Logger.Debug("MyApplication.onCreate 2");
    }
}
