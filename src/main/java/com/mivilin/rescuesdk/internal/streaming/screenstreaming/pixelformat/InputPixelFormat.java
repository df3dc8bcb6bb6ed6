/*
 * Declares two input pixel format constants, ARGB32 and RGBA32_LOWENDIAN, with no behaviour
 * attached.
 */
package com.mivilin.rescuesdk.internal.streaming.screenstreaming.pixelformat;

public enum InputPixelFormat {
    ARGB32, RGBA32_LOWENDIAN
}
