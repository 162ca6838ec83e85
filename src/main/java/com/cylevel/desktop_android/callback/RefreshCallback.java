/*
 * No-argument callback held by MenuItem as its refresh handler.
 */
package com.cylevel.desktop_android.callback;

public interface RefreshCallback {
    void onRefresh();
}
