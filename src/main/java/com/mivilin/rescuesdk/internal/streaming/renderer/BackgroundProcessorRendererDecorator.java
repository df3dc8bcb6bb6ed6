/*
 * Renderer decorator that passes every frame on unchanged. It also hands at most one frame at a
 * time to a BackgroundProcess on a background executor, then publishes a non-null result on the UI
 * executor. Frames that arrive while one is still being processed are rendered but not processed.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.internal.ext.SingleThread;
import com.mivilin.rescuesdk.internal.session.UiThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import org.webrtc_lmi.VideoFrame.I420Buffer;

public class BackgroundProcessorRendererDecorator extends RendererDecorator {

    /**
     * Capacity one: the queue doubles as a busy flag for the background work.
     */
    private final BlockingQueue<I420Buffer> frameQueue = new LinkedBlockingDeque<>(1);

    private final Executor uiThread;
    private final Executor backgroundThread;
    private final BackgroundProcess process;

    @Inject
    public BackgroundProcessorRendererDecorator(@UiThread Executor uiThread, @SingleThread Executor backgroundThread, @Assisted BackgroundProcess process) {
        this.uiThread = uiThread;
        this.backgroundThread = backgroundThread;
        this.process = process;
    }

    @Override
    public void renderFrame(I420Buffer frame) {
        if (process.shouldProcess()) {
            if (frameQueue.remainingCapacity() > 0) {
                frameQueue.add(frame);
                backgroundThread.execute(this::process);
            }
        }
        super.renderFrame(frame);
    }

    private void process() {
        // Peek rather than take, so the frame keeps the slot filled during processing and
        // renderFrame skips new frames until remove frees it.
        final I420Buffer frame = frameQueue.peek();
        final Object processed = process.process(frame);
        frameQueue.remove(frame);
        // A null result is dropped without calling publish.
        if (processed != null) {
            uiThread.execute(() -> process.publish(processed));
        }
    }

    @Override
    public String toString() {
        return super.toString() + "(" + process.getClass().getSimpleName() + ")";
    }

    public interface BackgroundProcess<T> {
        boolean shouldProcess();

        T process(I420Buffer frame);

        void publish(T processed);
    }

    public interface Factory {
        BackgroundProcessorRendererDecorator create(BackgroundProcess process);
    }
}
