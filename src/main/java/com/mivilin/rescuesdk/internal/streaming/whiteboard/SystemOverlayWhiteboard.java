/*
 * Shows whiteboard drawing and a laser pointer as a system overlay window above other apps. Calls
 * that touch the canvas are posted to a main-looper handler, and the canvas itself is created by a
 * posted task, so those calls run in order after it exists. The canvas is attached to the
 * ViewContainer only while it has content and detached when it is empty. Its window is either
 * full-screen for drawing or a pointer-sized square that follows the pencil in pointer mode, and
 * addCanvas uses whichever layoutParams onDrawingOn or turning the pointer on set last.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

public class SystemOverlayWhiteboard implements Whiteboard {

    private final ViewContainer viewContainer;
    private final Context context;
    private final Handler handler;
    private WhiteboardParams params;
    private WhiteboardCanvas canvas;
    private boolean laserPointerVisible;
    private WindowManager.LayoutParams layoutParams;

    /**
     * The overlay never takes focus or touches, so input still reaches the apps beneath, and it is
     * laid out in screen coordinates.
     */
    private static final int FLAGS =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    /**
     * Read and written only inside synchronized methods, so the flag and the container's state
     * change together.
     */
    private boolean canvasAdded;

    public SystemOverlayWhiteboard(Context context, ViewContainer viewContainer, WhiteboardParams params) {
        // The application context is kept, so the overlay does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.viewContainer = viewContainer;
        createCanvas(params);
    }

    private void createCanvas(WhiteboardParams params) {
        this.params = params;
        // Built on the main thread; later posted tasks run after this one in FIFO order, so they
        // find the canvas set.
        handler.post(() -> SystemOverlayWhiteboard.this.canvas = new WhiteboardCanvas(context, params));
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void togglePointer(boolean onOff) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Written here on the handler and read by onPencilMoveTo in posted runnables, so
                // moves queued earlier keep their mode.
                laserPointerVisible = onOff;
                canvas.togglePointer(onOff);
                if (onOff) {
                    updateLayoutParamsForLaserPointer();
                    // The pointer square is the pointer stroke width truncated to int; a 40 px
                    // pointer gives a 40x40 window with its dot drawn at (20,20), its centre.
                    int pointerDiameter = (int) params.getPointerPaint().getStrokeWidth();
                    canvas.onPencilMoveTo(pointerDiameter / 2, pointerDiameter / 2);
                }
                // Runs after the pointer dot is drawn, so the canvas has content and gets
                // attached.
                toggleCanvasIfNeeded();
            }
        });
    }

    @Override
    public void onPencilDown(final int x, final int y) {
        handler.post(() -> canvas.onPencilDown(x, y));
    }

    @Override
    public void onPencilMoveTo(final int x, final int y) {
        handler.post(() -> {
            // In pointer mode a move shifts the whole window so its centre lands on the point: a
            // 40 px pointer moved to (300,500) puts the window's corner at (280,480).
            if (laserPointerVisible) {
                int pointerDiameter = (int) params.getPointerPaint().getStrokeWidth();
                int radius = pointerDiameter / 2;
                layoutParams.x = x - radius;
                layoutParams.y = y - radius;
                doUpdateViewLayout();
            } else {
                canvas.onPencilMoveTo(x, y);
            }
            // Checked after every move, so the first drawn content attaches the canvas.
            toggleCanvasIfNeeded();
        });
    }

    @Override
    public void onPencilUp() {
        handler.post(() -> canvas.onPencilUp());
    }

    @Override
    public void onClear() {
        // Checked on the caller's thread; a clear that arrives before the creation task has run is
        // dropped.
        if (canvas != null) {
            handler.post(() -> {
                canvas.onClear();
                toggleCanvasIfNeeded();
            });
        }
    }

    @Override
    public void onDrawingOn() {
        // Runs on the caller's thread, not through the handler, switching the window to full
        // screen for drawing.
        updateLayoutParamsForWhiteboard();
    }

    private void toggleCanvasIfNeeded() {
        // An empty canvas is detached, so no overlay window exists while nothing is shown.
        if (canvas.hasContent()) {
            addCanvas();
        } else {
            removeCanvas();
        }
    }

    private synchronized void addCanvas() {
        if (!canvasAdded) {
            this.viewContainer.addView(canvas, layoutParams);
            canvasAdded = true;
        }
    }

    private synchronized void removeCanvas() {
        if (canvasAdded) {
            this.viewContainer.removeView(canvas);
            canvasAdded = false;
        }
    }

    private void updateLayoutParamsForLaserPointer() {
        int pointerDiameter = (int) params.getPointerPaint().getStrokeWidth();
        layoutParams = overlayedLayoutParams(pointerDiameter, pointerDiameter);
        updateViewLayout();
    }

    private WindowManager.LayoutParams overlayedLayoutParams(int width, int height) {
        int TYPE;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for overlays from apps; older
        // versions use TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            //noinspection deprecation
            TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                width,
                height,
                TYPE,
                FLAGS,
                PixelFormat.TRANSLUCENT
        );
        return layoutParams;
    }

    private void updateLayoutParamsForWhiteboard() {
        layoutParams = overlayedLayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        updateViewLayout();
    }

    private synchronized void updateViewLayout() {
        // Every layout switch puts the window back at the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // A detached canvas just keeps the new params until addCanvas uses them; an attached one
        // is updated on its own message queue.
        if (canvasAdded) {
            canvas.post(this::doUpdateViewLayout);
        }
    }

    private synchronized void doUpdateViewLayout() {
        // Checked again because the canvas may be removed between posting the update and running
        // it.
        if (canvasAdded) {
            this.viewContainer.updateViewLayout(canvas, layoutParams);
        }
    }
}
