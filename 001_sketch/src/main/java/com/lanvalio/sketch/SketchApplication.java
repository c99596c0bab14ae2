package com.lanvalio.sketch;

import android.app.Application;

import a.a.a.SearchDataSource;

public class SketchApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SearchDataSource.init(this);
    }
}
