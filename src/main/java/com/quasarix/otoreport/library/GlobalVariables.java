package com.quasarix.otoreport.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/** App-wide state: the activity in front, and whether the app lock was checked in this run. */
public class GlobalVariables extends Application {

    private static Activity currentActivity;
    private boolean lockChecked = false;

    public static Context getCurrentContext() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isLockChecked() {
        return lockChecked;
    }

    public void setLockChecked(boolean lockChecked) {
        this.lockChecked = lockChecked;
    }
}
