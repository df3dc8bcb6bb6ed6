/*
 * Captures the device screen through a MediaProjection. A VirtualDisplay mirrors the screen into
 * an RGBA_8888 ImageReader, and the newest image is copied into int-pixel Screenshots.
 * createPermissionRequestor returns a requestor whose success calls initialize, which stores the
 * projection, registers a stop callback, reads the density and builds the reader and display.
 * Rebuilding later needs that projection. onImageAvailable runs on the main looper, keeps only the
 * newest image and marks it changed, while screenshot() copies it on the caller's thread;
 * imageReaderLock guards image and imageReader between the two. A rotation or quality change
 * rebuilds at the new scaled size, and destroy releases everything and stops the projection.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.streaming.DeviceScreenshotProvider;
import com.mivilin.rescuesdk.internal.streaming.Quality;
import com.mivilin.rescuesdk.internal.streaming.QualityBasedScaler;
import com.mivilin.rescuesdk.internal.streaming.RcPermissionRequestor;
import com.mivilin.rescuesdk.internal.streaming.Screenshot;
import com.mivilin.rescuesdk.internal.streaming.ScreenshotProvider;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.pixelformat.InputPixelFormat;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class MediaProjectionScreenProvider extends DeviceScreenshotProvider implements ImageReader.OnImageAvailableListener {
    private final Logger logger = InternalLoggerFactory.getLogger(this.getClass());

    /**
     * acquireLatestImage throws IllegalStateException if more than this many images would be held
     * at once, which onImageAvailable catches.
     */
    private static final int MAX_IMAGES = 3;
    private static final String SCREENCAPTURE_VIRTUAL_DISPLAY_NAME = "com.mivilin.rescuesdk.devicescreenstreaming.ScreenCapture";
    private final MediaProjectionUserConsentRequestor.Factory mediaProjectionUserConsentRequestorFactory;
    private final Display display;
    private ImageReader imageReader;
    /**
     * Starts at 0 and is compared with the display rotation on each screenshot call.
     */
    private int lastKnownRotation;
    private int width;
    private int height;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private int densityDpi;
    private MediaProjection.Callback mediaProjectionCallback;
    private ScreenshotProvider.OnStopListener onStopListener;
    /**
     * Set when onImageAvailable stores a new image; cleared when that image is copied or the
     * reader is rebuilt.
     */
    private boolean changed;
    private int[] frame;
    private Image image;
    /**
     * Fair lock, so waiting threads acquire it in arrival order; onImageAvailable only tries it
     * and never blocks.
     */
    public final Lock imageReaderLock = new ReentrantLock(true);
    /**
     * The image-available callback is posted to the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Compared by reference, so a value-equal Quality in a different instance still triggers a
     * rebuild.
     */
    private Quality lastKnownQuality = Quality.DEFAULT();
    private QualityBasedScaler scaler = new QualityBasedScaler();

    @Inject
    public MediaProjectionScreenProvider(WindowManager windowManager,
                                         MediaProjectionUserConsentRequestor.Factory mediaProjectionUserConsentRequestorFactory) {
        this.mediaProjectionUserConsentRequestorFactory = mediaProjectionUserConsentRequestorFactory;
        this.display = windowManager.getDefaultDisplay();
    }

    @Override
    public Screenshot screenshot(Quality quality) {
        int rotation = display.getRotation();

        // A rotation or quality change discards the reader and display, builds new ones at the new
        // size and returns null; the next frame arrives asynchronously. Example: turning to
        // landscape makes getRealSize report width and height swapped.
        if (rotation != lastKnownRotation || quality != lastKnownQuality) {
            lastKnownRotation = rotation;
            lastKnownQuality = quality;
            scaler.setQuality(lastKnownQuality);
            releaseReaderAndVirtualDisplay();
            createReaderAndVirtualDisplay();
            return null;
        }
        return createLastScreenShotIfChanged();
    }

    @Override
    public Screenshot screenshot() {
        return screenshot(Quality.DEFAULT());
    }

    private void createReaderAndVirtualDisplay() {
        Point size = new Point();
        display.getRealSize(size);
        // The width and height fields hold the scaled size, which the reader, the virtual display
        // and the frame copy all use.
        size = scaler.scaleDown(size);
        width = size.x;
        height = size.y;
        changed = false;

        // Taking lock at creating the ImageReader
        imageReaderLock.lock();
        try {
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
            imageReader.setOnImageAvailableListener(this, handler);
        } finally {
            imageReaderLock.unlock();
        }

        // Mirrors the default display at the scaled size but at the real density, rendering into
        // the reader's surface.
        virtualDisplay = mediaProjection.createVirtualDisplay(SCREENCAPTURE_VIRTUAL_DISPLAY_NAME,
                width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    private void releaseReaderAndVirtualDisplay() {
        // The display is released first, so it is no longer rendering into the surface when the
        // reader closes.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        /* Locking and releasing resource that belongs to the image reader */
        imageReaderLock.lock();
        try {
            try {
                // The held image is closed under the lock, so onImageAvailable cannot swap it in
                // at the same time; an IllegalStateException here is swallowed so the reader still
                // gets closed.
                if ( image != null ) {
                    image.close();
                    image = null;
                }
            } catch ( IllegalStateException e) {
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } finally {
            imageReaderLock.unlock();
        }
    }

    /**
     * Create Screenshot from newest image
     *
     * @return the newest screenshot if changed since the last call, otherwise null
     */
    private Screenshot createLastScreenShotIfChanged() {
        Screenshot screenshot = null;

        /* Locking and acquiring image from image reader */
        imageReaderLock.lock();
        try {
            // No new image since the last copy gives null, letting the caller skip unchanged
            // frames.
            if (!changed) {
                return null;
            }

            changed = false;

            Image.Plane[] planes = image.getPlanes(); // RGBA_8888: Single plane interleaved.
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Bytes at the end of each row that hold no pixels. Example: width 720, pixelStride 4,
            // rowStride 2944 gives 2944 - 2880 = 64 bytes, so each row skips 16 ints.
            int rowPadding = rowStride - pixelStride * width;

            // Create and fill [int] frame buffer from input.
            frame = new int[width * height];
            IntBuffer intBuffer = buffer.asIntBuffer();
            for (int i = 0; i < height; i++) {
                intBuffer.get(frame, width * i, width);
                int position = intBuffer.position() + rowPadding / 4;
                // Padding is only skipped while the position stays inside the buffer, so a last
                // row without trailing padding does not move past the end.
                if (position < intBuffer.capacity()) {
                    intBuffer.position(position);
                }
            }

            // Construct screenshot
            screenshot = new Screenshot(width, height, frame, 0);
        } catch(Exception e) {
            // Any failure during the copy is logged and yields null; changed is already false, so
            // the same image is not retried.
            logger.debug("Exception in creating screnshot: {}", e.toString());
        } finally {
            imageReaderLock.unlock();
        }

        return screenshot;
    }

    @Override
    public InputPixelFormat getSourcePixelFormat() {
        return InputPixelFormat.RGBA32_LOWENDIAN;
    }

    @Override
    public void destroy() {
        releaseReaderAndVirtualDisplay();
        if (mediaProjection != null) {
            if (mediaProjectionCallback != null) {
                // The callback is unregistered before stop(), so this deliberate stop does not
                // reach the onStop listener.
                mediaProjection.unregisterCallback(mediaProjectionCallback);
            }
            mediaProjection.stop();
            mediaProjection = null;
        }

        frame = null;
    }

    @Override
    public void setOnStopListener(ScreenshotProvider.OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    /**
     * Called on the main thread when the ImageReader has a new image.
     *
     * @param reader The ImageReader has a new available image.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        // Ignores callbacks from a reader that has since been replaced.
        if (reader != this.imageReader) {
            return;
        }

        // Runs on the main thread, so the lock is only tried, never waited for
        if (imageReaderLock.tryLock()) {
            try {

                Image newImage = reader.acquireLatestImage();
                if (newImage != null) {
                    // The previous image is closed before the new one is kept, so this class holds
                    // at most one image.
                    if (image != null) {
                        image.close();
                        image = null;
                    }
                    changed = true;
                    image = newImage;
                }
            } catch (IllegalStateException e) {
                logger.error("acquireLatestImage() tried to acquire more than maxImages");
            } finally {
                imageReaderLock.unlock();
            }
        } else {
            // While the lock is busy with a copy or a rebuild, the latest image is acquired and
            // closed at once. The frame is dropped, but its reader slot is freed.
            try {
                Image newImage = reader.acquireLatestImage();
                if (newImage != null) newImage.close();
            } catch (RuntimeException e) {
            }
        }
    }


    public RcPermissionRequestor createPermissionRequestor() {
        // When consent yields a projection, the callback runs initialize, which sets up capture.
        return mediaProjectionUserConsentRequestorFactory.create(new MediaProjectionUserConsentRequestor.ScreenCaptureIntentCallback() {
            @Override
            public void onMediaProjectionCreated(MediaProjection mediaProjection) {
                initialize(mediaProjection);
            }
        });
    }

    private void initialize(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        mediaProjectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                // The listener is read when the projection stops, so one set after initialize
                // still gets the call.
                if (onStopListener != null) {
                    onStopListener.onStop();
                }
            }
        };
        mediaProjection.registerCallback(mediaProjectionCallback, null);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        // The density comes from the real metrics and is reused unchanged for every later virtual
        // display.
        densityDpi = metrics.densityDpi;

        createReaderAndVirtualDisplay();
    }

    @Override
    public QualityBasedScaler getScaler() {
        return scaler;
    }
}
