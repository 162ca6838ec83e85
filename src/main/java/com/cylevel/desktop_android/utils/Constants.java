/*
 * Shared default size of 40, as a mutable static float.
 */
package com.cylevel.desktop_android.utils;

public class Constants {

    public static float defaultSize = 40f;

}
