/*
 * Exposes the camera streaming extension by forwarding each call to the shared
 * CameraStreamingExtensionInternal. Starting and stopping rendering are posted to the UI-thread
 * executor, and the caller's view is wrapped into an adapter there by the injected factory. The
 * flash calls run directly on the calling thread.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.ext.CameraStreamView;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.internal.session.UiThread;
import com.mivilin.rescuesdk.internal.streaming.camera.CameraStreamOptions;
import com.mivilin.rescuesdk.internal.streaming.camera.CameraStreamOptionsImpl;
import com.mivilin.rescuesdk.internal.streaming.renderer.CameraStreamViewAdapter;

import java.util.concurrent.Executor;

public class CameraStreamingExtensionImpl implements CameraStreamingExtension {

    /**
     * One static options instance is shared by every extension object, and startOptions returns it
     * each time.
     */
    public static final CameraStreamOptionsImpl CAMERA_STREAM_OPTIONS = new CameraStreamOptionsImpl();
    private final Executor uiThreadExecutor;

    private final CameraStreamingExtensionInternal impl;
    private final CameraStreamViewAdapter.Factory cameraStreamViewAdapterFactory;

    @Inject
    public CameraStreamingExtensionImpl(
            @UiThread Executor uiThreadExecutor,
            CameraStreamingExtensionInternal impl,
            CameraStreamViewAdapter.Factory cameraStreamViewAdapterFactory
    ) {
        this.uiThreadExecutor = uiThreadExecutor;
        this.impl = impl;
        this.cameraStreamViewAdapterFactory = cameraStreamViewAdapterFactory;
    }

    @Override
    public void startRendering(CameraStreamView cameraStreamView) {
        uiThreadExecutor.execute(() -> {
            // The adapter is built inside the posted task, so both creating it and handing it to
            // the internal extension happen on the UI thread.
            CameraStreamViewAdapter cameraStreamViewAdapter = cameraStreamViewAdapterFactory.create(cameraStreamView);
            impl.startRendering(cameraStreamViewAdapter);
        });
    }

    @Override
    public void stopRendering() {
        uiThreadExecutor.execute(impl::stopRendering);
    }

    @Override
    public void flashOn() {
        // Unlike the rendering calls, this is not posted to the UI executor and runs on whichever
        // thread calls it.
        impl.flashOn();
    }

    @Override
    public void flashOff() {
        impl.flashOff();
    }

    public CameraStreamOptions startOptions() {
        return CAMERA_STREAM_OPTIONS;
    }
}
