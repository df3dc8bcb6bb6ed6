/*
 * Forwards each Whiteboard call to a wrapped whiteboard by posting it to the main looper, so calls
 * made on any thread run on the UI thread in the order they were made. Every method returns before
 * the wrapped call runs, and arguments are captured at call time.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.os.Handler;
import android.os.Looper;

public class MainThreadWhiteboard implements Whiteboard {

    private final Handler mainThread;
    final Whiteboard whiteboard;

    public MainThreadWhiteboard(Whiteboard whiteboard) {
        this.whiteboard = whiteboard;
        // Bound to the main looper regardless of the thread that builds this object.
        this.mainThread = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate() {
        mainThread.post(whiteboard::onCreate);
    }

    @Override
    public void togglePointer(boolean onOff) {
        mainThread.post(() -> whiteboard.togglePointer(onOff));
    }

    @Override
    public void onPencilDown(final int x, final int y) {
        mainThread.post(() -> whiteboard.onPencilDown(x, y));
    }

    @Override
    public void onPencilMoveTo(final int x, final int y) {
        mainThread.post(() -> whiteboard.onPencilMoveTo(x, y));
    }

    @Override
    public void onPencilUp() {
        mainThread.post(whiteboard::onPencilUp);
    }

    @Override
    public void onClear() {
        mainThread.post(whiteboard::onClear);
    }

    @Override
    public void onDrawingOn() {
        mainThread.post(whiteboard::onDrawingOn);
    }


}
