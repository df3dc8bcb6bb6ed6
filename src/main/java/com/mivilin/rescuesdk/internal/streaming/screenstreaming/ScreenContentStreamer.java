/*
 * Streams screenshots over the packet channel from a private single-thread scheduler that start
 * creates and stop shuts down. Each sendScreen tick pulls one screenshot, sends the info and init
 * packets before the first delta of a new size, then sends the converted frame. Only the scheduler
 * thread touches the remembered width and height, while pause and resume just flip a volatile flag
 * that the next tick reads.
 */
package com.mivilin.rescuesdk.internal.streaming.screenstreaming;

import com.mivilin.rescuesdk.internal.streaming.Quality;
import com.mivilin.rescuesdk.internal.streaming.Screenshot;
import com.mivilin.rescuesdk.internal.streaming.ScreenshotProvider;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ScreenDeltaPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ScreenInfoPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ScreenInitPacket;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the screen to the technician: the screen info and init packets whenever the size changes,
 * then each new screenshot as one zipped full-screen delta of 24-bit pixels (bottom-up rows padded
 * to 4 bytes, blue first), five times a second at most. Nothing is sent while paused.
 */
public class ScreenContentStreamer extends ContentStreamerBase {
    /**
     * As a fixed delay, this counts from the end of one send to the start of the next, so a slow
     * send lowers the rate instead of queuing frames.
     */
    private static final long FRAME_INTERVAL_MS = 200;

    private final ScreenshotProvider screenshotProvider;
    private final RcPacketSender packetSender;
    private ScheduledExecutorService thread;
    private volatile boolean paused;
    /**
     * Size last announced. Both start at zero, so the first screenshot with a nonzero size sends
     * the info and init packets.
     */
    private int width;
    private int height;

    public ScreenContentStreamer(ScreenshotProvider screenshotProvider, RcPacketSender packetSender) {
        this.screenshotProvider = screenshotProvider;
        this.packetSender = packetSender;
    }

    @Override
    public synchronized void start(Set<RcOption> options) {
        thread = Executors.newSingleThreadScheduledExecutor();
        thread.scheduleWithFixedDelay(this::sendScreen, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public synchronized void stop() {
        if (thread != null) {
            // shutdownNow interrupts a send in progress and drops the pending ticks before the
            // provider is destroyed.
            thread.shutdownNow();
            thread = null;
        }
        screenshotProvider.destroy();
    }

    @Override
    public void setOnInterruptedListener(OnInterruptedListener onInterruptedListener) {
        screenshotProvider.setOnStopListener(onInterruptedListener::onInterrupted);
    }

    private void sendScreen() {
        Screenshot screenshot = paused ? null : screenshotProvider.screenshot();
        if (screenshot == null) {
            return;
        }
        if (screenshot.width != width || screenshot.height != height) {
            width = screenshot.width;
            height = screenshot.height;
            packetSender.sendPacket(new ScreenInfoPacket(width, height, Quality.DEFAULT()));
            packetSender.sendPacket(new ScreenInitPacket(width, height, Quality.DEFAULT(), false));
        }
        byte[] pixels = toBgr24(screenshot);
        // The delta spans columns 0 to width and rows 0 to height, and its length includes each
        // row's padding.
        packetSender.sendPacket(ScreenDeltaPacket.createZipped(pixels, pixels.length, 0, width, 0, height));
    }

    /**
     * Screenshot ints hold red in the low byte, then green, blue and alpha.
     */
    private static byte[] toBgr24(Screenshot screenshot) {
        // Rounds the row size up to a multiple of 4. For example, a 5-pixel row needs 15 bytes,
        // and (15 + 3) & ~3 gives 16.
        int stride = (screenshot.width * 3 + 3) & ~3;
        byte[] out = new byte[stride * screenshot.height];
        for (int y = 0; y < screenshot.height; y++) {
            // Screenshot row y lands at output row height - 1 - y, so the top row is written last.
            int row = (screenshot.height - 1 - y) * stride;
            for (int x = 0; x < screenshot.width; x++) {
                int pixel = screenshot.frame[y * screenshot.width + x];
                // The shift by 16 brings blue into the low byte, which the cast keeps; shifts by 8
                // and 0 then give green and red.
                out[row + x * 3] = (byte) (pixel >> 16);
                out[row + x * 3 + 1] = (byte) (pixel >> 8);
                out[row + x * 3 + 2] = (byte) pixel;
            }
        }
        return out;
    }
}
