/*
 * Compile-time switches: LOGGING follows DEBUG, and both are off here.
 */
package com.cylevel.desktop_android;

public final class AppFlags
{
    public static final Boolean DEBUG = false;
    public static final Boolean LOGGING = DEBUG;
}
