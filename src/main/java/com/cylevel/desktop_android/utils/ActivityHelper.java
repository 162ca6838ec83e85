package com.cylevel.desktop_android.utils;

import android.app.Activity;

/**
 * Layout helper whose operations are currently no-ops.
 */
public class ActivityHelper {

    /**
     * The activity argument is not kept.
     */
    public ActivityHelper(Activity activity) {

    }

    public void setupLayout() {
    }

    public void teardownLayout() {
    }

    public void refreshLayout() {
    }

}
