/*
 * Builds the screen initialization packet: a 40-byte little-endian bitmap info header for the
 * given size and pixel format, followed by a palette for the indexed formats 1 to 3. The
 * constructor checks size and format before anything else and fixes the bits per pixel, so write
 * only runs on accepted values. write places the header, optionally LZF-compressed, behind three
 * ints: the sent length, the raw length and a compression flag.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.streaming.Quality;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.PaletteGenerator;
import com.mivilin.rescuesdk.internal.util.EndianUtils;
import com.mivilin.rescuesdk.internal.util.LzfUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Screen init
 */
public class ScreenInitPacket implements WritablePacket {
	/**
	 * Both messages are formatted with Locale.US, so their digits do not depend on the default
	 * locale.
	 */
	static final String INVALID_SCREEN_SIZE = "Invalid screen size: width=%d, height=%d.";
	static final String INVALID_FORMAT = "Unknown RC format: %d";

	private static final int BIHEADER_SIZE = 0x28;

	private static final int BISIZE_OFFS = 0x00;
	private static final int BIWIDTH_OFFS = 0x04;
	private static final int BIHEIGHT_OFFS = 0x08;
	/**
	 * Fields marked short take two bytes; offsets not listed here, such as 0x10, stay zero in the
	 * header.
	 */
	private static final int BIPLANES_OFFS = 0x0C; // short
	private static final int BIBITCOUNT_OFFS = 0x0E; // short
	private static final int BISIZEIMG_OFFS = 0x14; // image size excluding
													// headers and palette
	private static final int BICLRUSED_OFFS = 0x20; // number of colors in the
													// color table, (number of
													// palette)
	private static final int BICLRIMPT_OFFS = 0x24; // important colors, (number
													// of colors in the palette
													// array required, same as
													// biClrUsed)

	private final int width;
	private final int height;
	private final int format;
	private final boolean compressPacket;
	private final int bitsPerPixel;

	public ScreenInitPacket(int width, int height, Quality quality, boolean compressPacket) {
		this(width, height, colorDepth(quality), compressPacket);
	}

	/**
	 * HIGH maps to format 5 (24 bits); any other quality maps to 0, which the format check rejects
	 * with IllegalArgumentException.
	 */
	private static int colorDepth(Quality quality) {
		switch (quality) {
		case MONO:
			return 0x1;
		case LOW:
			return 0x3;
		case MED:
			return 0x4;
		case HIGH:
			return 0x5;
		default:
			return 0x0;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFormat() {
		return format;
	}

	public boolean isCompressPacket() {
		return compressPacket;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	/**
	 * The fields are assigned before validateScreenSize because that method reads them; an invalid
	 * size or format throws before bitsPerPixel is set.
	 */
	public ScreenInitPacket(int width, int height, int format, boolean compressPacket) {
		this.width = width;
		this.height = height;
		this.format = format;
		this.compressPacket = compressPacket;

		validateScreenSize();
		this.bitsPerPixel = validateFormatAndGetBitsPerPixel(format);
	}

	private void validateScreenSize() {
		if (width < 1 || height < 1) {
			String errorMsg = String.format(Locale.US, INVALID_SCREEN_SIZE, width, height);
			throw new IllegalArgumentException(errorMsg);
		}
	}

	/**
	 * Formats 2 and 3 both use 8 bits and differ only in their palette: grayscale versus BGR233.
	 */
	public static int validateFormatAndGetBitsPerPixel(int format) {
		switch (format) {
		case 1:
			return 4;
		case 2:
		case 3:
			return 8;
		case 4:
			return 16;
		case 5:
			return 24;
		case 6:
			return 32;
		default: {
			String errorMsg = String.format(Locale.US, INVALID_FORMAT, format);
			throw new IllegalArgumentException(errorMsg);
		}
		}
	}

	@Override
	public byte[] write() {
		byte[] packed = assemblePacket();
		if (compressPacket) {
			byte[] compressed = compressPacket(packed);
			PacketBuilder packetBuilder = new PacketBuilder(102, 12 + compressed.length);
			// Three ints (12 bytes): compressed length, raw length, then 1 to mark LZF data. The
			// uncompressed branch below repeats the raw length and sends 0.
			packetBuilder.add(new int[] { compressed.length, packed.length, 1 });
			packetBuilder.add(compressed);
			return packetBuilder.build();
		}
		PacketBuilder packetBuilder = new PacketBuilder(102, 12 + packed.length);
		packetBuilder.add(new int[] { packed.length, packed.length, 0 });
		packetBuilder.add(packed);
		return packetBuilder.build();
	}

	/**
	 * Formats 4 to 6 return null and so carry no color table.
	 */
	private byte[] createPalette(int format) {
		switch (format) {
		case 1:
			return PaletteGenerator.getGrayscale4Palette();
		case 2:
			return PaletteGenerator.getGrayscale8Palette();
		case 3:
			return PaletteGenerator.getBGR233OptimalPalette();
		}
		return null;
	}

	private byte[] assemblePacket() {
		byte[] palette = createPalette(format);
		int paletteNumberOfColors = 0;
		int paletteArrayLength = 0;
		if (palette != null) {
			paletteArrayLength = palette.length;
			// Each palette entry takes four bytes, so a 1024-byte palette means 256 colors.
			paletteNumberOfColors = palette.length / 4;
		}
		byte[] header = new byte[BIHEADER_SIZE + paletteArrayLength];

		EndianUtils.addIntLE(header, BIHEADER_SIZE, BISIZE_OFFS);
		EndianUtils.addIntLE(header, width, BIWIDTH_OFFS);
		EndianUtils.addIntLE(header, height, BIHEIGHT_OFFS);

		EndianUtils.addShortLE(header, (short) 1, BIPLANES_OFFS); // planes must
																	// be always
																	// 1
		EndianUtils.addShortLE(header, (short) getBitsPerPixel(), BIBITCOUNT_OFFS);

		// Image size excluding header and palette: at 1024x768 and 16 bits, 1024 * 768 * 16 / 8 =
		// 1,572,864.
		EndianUtils.addIntLE(header, width * height * getBitsPerPixel() / 8, BISIZEIMG_OFFS);

		EndianUtils.addIntLE(header, paletteNumberOfColors, BICLRUSED_OFFS);
		EndianUtils.addIntLE(header, paletteNumberOfColors, BICLRIMPT_OFFS);

		if (palette != null) {
			System.arraycopy(palette, 0, header, BIHEADER_SIZE, paletteArrayLength);
		}
		return header;
	}

	private byte[] compressPacket(byte[] packet) {
		// The output buffer is twice the input length, and the copy is trimmed to the length that
		// lzf_compress returns.
		byte[] output = new byte[packet.length * 2];
		int outputLength;
		outputLength = LzfUtils.lzf_compress(packet, packet.length, output, output.length);
		return Arrays.copyOf(output, outputLength);
	}
}
