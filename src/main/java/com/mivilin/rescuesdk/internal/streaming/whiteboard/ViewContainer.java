package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.view.View;
import android.view.ViewGroup;

/**
 * Abstracts adding, re-laying out and removing a view, so decorators can wrap any implementation.
 */
public interface ViewContainer {

    void addView(View view, ViewGroup.LayoutParams params);

    void updateViewLayout(View view, ViewGroup.LayoutParams params);

    void removeView(View view);
}
