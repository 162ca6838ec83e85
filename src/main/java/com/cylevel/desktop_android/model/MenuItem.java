package com.cylevel.desktop_android.model;

import com.cylevel.desktop_android.callback.RefreshCallback;
import com.cylevel.desktop_android.callback.ValueCallback;

/**
 * One menu entry. Every constructor sets the id and title, and each of the others adds its own mix
 * of subtitle, enabled flag, value callback, scale, size, refresh handler or URL. Fields a
 * constructor does not set keep Java defaults, so getUrl and getHandler return null and isEnabled
 * returns false unless the matching constructor was used. The screen that lists the items calls
 * back through getCallback or getHandler.
 */
public class MenuItem {
    private int id;
    private String title;
    private String subtitle;
    private String url;
    private boolean enabled;
    private ValueCallback callback;
    private RefreshCallback handler;

    /**
     * Public; width and height are set only by the size constructor, scale also by the scale
     * constructor. Only scale has a getter.
     */
    public float width;
    public float height;
    public float scale;

    /**
     * Title-only entry; subtitle, URL and both callbacks stay null.
     */
    public MenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * On/off entry: enabled holds the starting state and callback receives changes.
     */
    public MenuItem(int id, String title, String subtitle, boolean enabled, ValueCallback callback) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.callback = callback;
    }

    /**
     * Scaled entry; enabled stays false.
     */
    public MenuItem(int id, String title, String subtitle, float scale, ValueCallback callback) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.callback = callback;
        this.scale = scale;
    }

    /**
     * Scaled entry with a size as well; enabled stays false here too.
     */
    public MenuItem(int id, String title, String subtitle, float width, float height, float scale, ValueCallback callback) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.callback = callback;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    /**
     * Entry whose action is a refresh; callback stays null, so getCallback returns null.
     */
    public MenuItem(int id, String title, String subtitle, RefreshCallback handler) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.handler = handler;
    }

    /**
     * Link entry holding only a URL; no callback is set.
     */
    public MenuItem(int id, String title, String subtitle, String url) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public ValueCallback getCallback() {
        return callback;
    }

    public RefreshCallback getHandler() {
        return handler;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getId() { return this.id; }

    public float getScale() { return this.scale; }

    public String getUrl() { return url; }

    public boolean isEnabled() {
        return enabled;
    }
}
