/*
 * Carries either a text value or an on/off state, as MenuItem uses it.
 */
package com.cylevel.desktop_android.callback;

public interface ValueCallback {
    void onValue(String value);
    void onToggle(boolean on);
}
