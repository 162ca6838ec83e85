/*
 * Reads display metrics from an Activity's default display to give screen size in pixels and
 * whether the diagonal is at least 6 inches, and sets or resets the status bar color. Status bar
 * changes apply only on Android 5.0 (API 21) and later.
 */
package com.cylevel.desktop_android.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * Estimates inches by dividing pixels by densityDpi. Example: 1200x1920 at 240 dpi is 5 by 8
     * inches, diagonal about 9.4, so true; 1080x1920 at 480 dpi gives about 4.6, so false. Any
     * exception is logged and yields false.
     */
    public static boolean isLargeScreen(Activity activity) {
        boolean large = false;

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double yInches = (double) metrics.heightPixels/metrics.densityDpi;
            double xInches = (double) metrics.widthPixels/metrics.densityDpi;
            double diagonalInches = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
            large = diagonalInches >= 6;
        } catch (Exception ex) {
            AppLogger.log("ScreenUtils", ex.getMessage());
        }

        return large;
    }

    public static void setStatusBarRed(Activity activity){
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //21
            window.setStatusBarColor(Color.RED);
        }
    }

    public static void resetStatusBarColor(Activity activity){
        Window window = activity.getWindow();
        // Translucent status is cleared first, since with that flag set the transparent color
        // below does not take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //21
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }


}
