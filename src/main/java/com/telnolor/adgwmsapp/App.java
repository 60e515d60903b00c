package com.telnolor.adgwmsapp;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.activeandroid.ActiveAndroid;

/**
 * Opens the local database of the models and starts WorkManager, which the update check uses
 * (the manifest declares no WorkManager initializer); WorkManager is set up once per process.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }
}
