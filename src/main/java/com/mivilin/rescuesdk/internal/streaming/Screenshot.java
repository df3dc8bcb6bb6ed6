package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.inject.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Locale;

/**
 * This class represents a screenshot object. The width and height can make
 * the image smaller than the frame.
 */

public class Screenshot {
    /**
     * frame holds one int per pixel, row after row, and may be longer than width*height; it is
     * public, mutable, and the int[] constructor stores the caller's array as given.
     */
    public final int width;
	public final int height;
	public int[] frame;
	public final int rotation;

	/**
	 * Create a new screenshot object.
	 * @param width The width of the image, should be equal or smaller to the frame width.
	 * @param height The height of the image, should be equal or smaller to the frame height.
	 * @param frame The data of the screenshot. The size of the data should be at least width*height.
     * @param rotation Preferred rotation in degree
	 */

    public Screenshot(int width, int height, int[] frame, int rotation) {
        validateDimensions(width, height);
        validateFrame(width, height, frame);
        this.width = width;
        this.height = height;
        this.frame = frame;
        this.rotation = rotation;
    }

	/**
	 * Create a new screenshot object.
	 * @param width The width of the image, should be equal or smaller to the frame width.
	 * @param height The height of the image, should be equal or smaller to the frame height.
	 * @param bitmap The data of the screenshot. The size of the data should be at least width*height*4.
     * @param rotation Preferred rotation in degree
	 */

    public Screenshot(int width, int height, byte[] bitmap, int rotation) {
        validateDimensions(width, height);
        validateFrame(width, height, bitmap);
		this.width = width;
		this.height = height;
		this.frame = parseByteArray(width, height, bitmap);
		this.rotation = rotation;
	}

    /*package*/ static final String INVALID_DIMENSIONS = "Invalid dimension: %dx%d.";
    private void validateDimensions(int width, int height) {
        // Zero or negative sizes are rejected; this also keeps height non-zero for the padding
        // division in parseByteArray.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException(String.format(
                    Locale.US, INVALID_DIMENSIONS, width, height));
        }
    }

    /*package*/ static final String NULL_FRAME = "Frame must not be null.";
    /*package*/ static final String INVALID_FRAME_SIZE = "Invalid frame size: %d bytes for dimension %dx%d.";
    private void validateFrame(int width, int height, byte[] frame) {
            // A null bitmap is rejected here, before parseByteArray reads its length.
            if (frame == null) {
                throw new IllegalArgumentException(NULL_FRAME);
            }
            if (frame.length < width * height * 4) {
                throw new IllegalArgumentException(String.format(
                        Locale.US, INVALID_FRAME_SIZE, frame.length, width, height));
            }
        }

    private void validateFrame(int width, int height, int[] frame) {
        if (frame == null) {
            throw new IllegalArgumentException(NULL_FRAME);
        }
        // The message reports bytes (ints times 4) so it reads the same as the byte[] variant.
        if (frame.length < width * height) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    INVALID_FRAME_SIZE,
                    frame.length * 4,
                    width,
                    height
            ));
        }
    }

    private int[] parseByteArray(int width, int height, byte[] bitmap) {
		// Sized from the whole bitmap, so when rows carry padding the slots past width*height stay
		// zero.
		int[] frame = new int[(bitmap.length / 4)];
		IntBuffer buf = ByteBuffer.wrap(bitmap)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer();
		// Per-row slack in ints. Example: 8000 bytes and height 10 give 200 ints per row; with
		// width 180, 20 ints are skipped after each row.
		int padding = (bitmap.length / 4) / height - width;
		int offset = 0;
		for (int i = 0; i < height; i++) {
			// Copies one row, then skips its padding. The Buffer cast binds to
			// Buffer.position(int), which exists on all runtimes, not the covariant override added
			// in Java 9.
			buf.get(frame, offset, width);
			((Buffer) buf).position(buf.position() + padding);
			offset += width;
		}
		return frame;
	}

    /**
     * Create a byte buffer containing the frame information,
     * in ABGR32 (or ARGB32 depending on endianness) format.
     *
     * The supplied buffer object will be reused if it's size is same as the frame size,
     * otherwise a new buffer object will be created.
     * @param reusableBitmap An existing ByteBuffer to use, if any.
     * @return A java.nio.ByteBuffer containing the frame of this screenshot.
     */
	public ByteBuffer copyToBuffer(@Nullable ByteBuffer reusableBitmap) {
        // The Buffer cast on position has the same runtime-compatibility reason as in
        // parseByteArray.
        ByteBuffer out = reAllocIfNeeded(reusableBitmap);
        ((Buffer) out).position(0);
        // Little-endian, the same order parseByteArray reads with, so each pixel's bytes come out
        // in the order they went in.
        out.order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer inputFrameBuffer = out.asIntBuffer();
        inputFrameBuffer.put(frame, 0, width * height);
        return out;
	}

    private ByteBuffer reAllocIfNeeded(@Nullable ByteBuffer reusableBitmap) {
        // Reuse needs an exact capacity match, not just enough room; any other size gets a new
        // direct buffer.
        if(reusableBitmap == null
                || reusableBitmap.capacity() != bufferSize()) {
            return ByteBuffer.allocateDirect(bufferSize());
        }
        return reusableBitmap;
    }

    /**
     * Four bytes per pixel; e.g. 1080x1920 gives 8,294,400 bytes.
     */
    private int bufferSize() {
        return width * height * 4;
    }
}
