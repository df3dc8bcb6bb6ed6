/*
 * Reorders a packed RGBA int into ARGB by moving the low alpha byte to the top; for example
 * 0x11223344 becomes 0x44112233.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

public class ColorConverter {

    public static int argbFromRgba(int rgba) {
        int alpha   = (rgba & 0x000000FF);
        int blue    = (rgba & 0x0000FF00) >> 8;
        int green   = (rgba & 0x00FF0000) >> 16;
        int red     = (rgba >> 24) & 0xFF;

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

}
