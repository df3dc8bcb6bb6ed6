package com.mivilin.rescuesdk.api.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mivilin.rescuesdk.ext.remotecameraview.R;
import com.mivilin.rescuesdk.internal.utils.Scalable;

/**
 * View the camera stream renders into: a GL surface (vsv_camera_view) with the technician's
 * whiteboard (vsv_whiteboard_view) on top of it.
 */
public class CameraStreamView extends FrameLayout {

    public enum ScaleType {
        /** The whole frame shows, with bars where the view's aspect differs. */
        FIT_CENTER,
        /** The frame fills the view; its edges are cropped. */
        CENTER_CROP
    }

    public CameraStreamView(Context context) {
        this(context, null);
    }

    public CameraStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.camera_stream_view, this);
    }

    public void setScaleType(ScaleType scaleType) {
        for (int id : new int[]{R.id.vsv_camera_view, R.id.vsv_whiteboard_view}) {
            View child = findViewById(id);
            if (child instanceof Scalable) {
                ((Scalable) child).scaler().setScaleType(scaleType);
            }
        }
    }
}
