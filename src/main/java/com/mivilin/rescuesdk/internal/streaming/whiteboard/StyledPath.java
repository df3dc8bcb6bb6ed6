package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * A path with the paints its inside and its outline are drawn with.
 */
public class StyledPath extends Path {
    public final Paint fillPaint;
    public final Paint strokePaint;

    public StyledPath(Path path, Paint fillPaint, Paint strokePaint) {
        super(path);
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }
}
