package com.cylevel.desktop_android;

/**
 * Fonts use their own type byte, 0x08, and their entry index starts again at 0x0000.
 */
public final class R$font {
    public static final int fontawesome_font_v5_9_0 = 0x7f080000;
}
