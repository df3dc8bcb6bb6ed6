/*
 * Adapts the single-method Callbacks into an IVideoFrameListener. Each incoming frame is turned
 * into I420, its Y, U and V planes are copied into new direct buffers, and the copies are wrapped
 * with the same size and strides. The I420 source is released before the copy is passed on, so the
 * callback never touches the source's memory. The name argument is ignored.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.mivilin.mediaclientlibjava.IVideoFrameListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc_lmi.JavaI420Buffer;
import org.webrtc_lmi.VideoFrame;
import org.webrtc_lmi.VideoFrame.I420Buffer;

public class OldVRGui {
    public static IVideoFrameListener adaptOldForNewFrameListener(Callbacks callbacks) {
        return new OldVRGuiAdapter(callbacks);
    }

    private static class OldVRGuiAdapter implements IVideoFrameListener {

        private Callbacks oldStyleCallback;

        public OldVRGuiAdapter(Callbacks oldStyleCallback) {
            this.oldStyleCallback = oldStyleCallback;
        }

        @Override
        public void OnFrame(VideoFrame videoFrame, String name) {
            oldStyleCallback.renderFrame(convertToI420Buffer(videoFrame));
        }

        private I420Buffer convertToI420Buffer(VideoFrame videoFrame) {
            VideoFrame.I420Buffer origBuffer = videoFrame.getBuffer().toI420();
            // Sized by capacity, so stride padding and any bytes past the image are copied too.
            ByteBuffer y = ByteBuffer.allocateDirect(origBuffer.getDataY().capacity());
            copyPlane(origBuffer.getDataY(), y);
            ByteBuffer u = ByteBuffer.allocateDirect(origBuffer.getDataU().capacity());
            copyPlane(origBuffer.getDataU(), u);
            ByteBuffer v = ByteBuffer.allocateDirect(origBuffer.getDataV().capacity());
            copyPlane(origBuffer.getDataV(), v);
            // The null last argument gives the copy no release callback.
            I420Buffer newBuffer = JavaI420Buffer.wrap(
                    origBuffer.getWidth(),
                    origBuffer.getHeight(),
                    y,
                    origBuffer.getStrideY(),
                    u,
                    origBuffer.getStrideU(),
                    v,
                    origBuffer.getStrideV(),
                    null);
            // Releases the I420 source after copying; the copy no longer depends on it.
            origBuffer.release();
            return newBuffer;
        }


        /**
         * Copies all of src from position 0, whatever its current position, then rewinds dest to 0
         * with limit at capacity so readers see the full plane; src's position ends at its limit.
         */
        private void copyPlane(ByteBuffer src, ByteBuffer dest) {
            ((Buffer) src).position(0).limit(src.capacity());
            dest.put(src);
            ((Buffer) dest).position(0).limit(dest.capacity());
        }
    }


    public interface Callbacks {
        void renderFrame(I420Buffer frame);
    }
}
