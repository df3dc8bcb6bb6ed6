/*
 * Pairs a frame rate with an optional resolution base, neither changed after construction. There
 * are three presets: HIGH at 20 fps with a null resolution base, MEDIUM at 15 fps with 640x480,
 * and LOW at 5 fps with 352x288.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

public final class VideoQuality {
    private static final byte FPS_20 = 20;
    private static final byte FPS_15 = 15;
    private static final byte FPS_5 = 5;

    public static final VideoQuality HIGH = new VideoQuality(FPS_20, null);
    public static final VideoQuality MEDIUM = new VideoQuality(FPS_15, new ResolutionBase(640L, 480L));
    public static final VideoQuality LOW = new VideoQuality(FPS_5, new ResolutionBase(352L, 288L));

    private Byte fps;
    private ResolutionBase resolutionBase;

    public VideoQuality(Byte fps, ResolutionBase resolutionBase) {
        this.fps = fps;
        this.resolutionBase = resolutionBase;
    }

    public Byte getFps() {
        return fps;
    }

    public ResolutionBase getResolutionBase() {
        return resolutionBase;
    }
}
