// Stand-in for the vendored WebRTC fork's VideoFrame (org.webrtc_lmi): a buffer with its capture
// time; only I420 buffers exist here. Retain and release count the buffer's holders.
package org.webrtc_lmi;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, long timestampNs) {
        this.buffer = buffer;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
