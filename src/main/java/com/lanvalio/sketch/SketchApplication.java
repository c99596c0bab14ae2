/*
 * Passes the application to ServerApi.init once per process, before any activity is created.
 */
package com.lanvalio.sketch;

import android.app.Application;

import a.a.a.ServerApi;

public class SketchApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ServerApi.init(this);
    }
}
