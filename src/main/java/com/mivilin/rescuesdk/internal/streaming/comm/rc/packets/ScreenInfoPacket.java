/*
 * Carries a screen description (size, bit depth, and lists of supported color depths and
 * resolutions) and converts it to and from a sequence of ints. Instances built locally list
 * exactly one depth and one width-height pair. The Parser path reads whatever counts the reader
 * supplies, and write emits ints in the same order and counts that the reader consumes.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.comm.PacketReader;
import com.mivilin.rescuesdk.internal.streaming.Quality;

import java.util.Arrays;

/**
 * Describes the supported format
 */
public class ScreenInfoPacket implements WritablePacket {

	private int width;
	private int height;
	private int bits;
	private int bitsUsed;
	/**
	 * One entry per supported color depth; both public constructors store only the chosen depth.
	 */
	private int[] colorDepths;
	/**
	 * Flat list of width-height pairs, so its length is twice the number of resolutions; {1024,
	 * 768} is one resolution.
	 */
	private int[] resolutions;

	public ScreenInfoPacket(int width, int height, int bits) {
		this.width = width;
		this.height = height;
		this.bits = bits;
		this.bitsUsed = bits;
		this.colorDepths = new int[] { bits };
		this.resolutions = new int[] { width, height };
	}

	/**
	 * For example, MED gives 16 for bits, bitsUsed and the single color depth.
	 */
	public ScreenInfoPacket(int width, int height, Quality quality) {
		this.width = width;
		this.height = height;
		this.bits = bpp(quality);
		this.bitsUsed = bits;
		this.colorDepths = new int[] { bitsUsed };
		this.resolutions = new int[] { width, height };
	}

	/**
	 * Any quality other than MONO, LOW and MED falls through to 32 bits.
	 */
	private int bpp(Quality quality) {
		switch (quality) {
		case MONO:
			return 4;
		case LOW:
			return 8;
		case MED:
			return 16;
		default:
			return 32;
		}
	}

	/**
	 * Reads the six header ints, then the depths, then the resolutions. The sixth int counts
	 * pairs, so a value of 2 means four ints follow.
	 */
	private ScreenInfoPacket(PacketReader reader) {
		width = reader.readInt();
		height = reader.readInt();
		bits = reader.readInt();
		bitsUsed = reader.readInt();
		int colorDepthsLength = reader.readInt();
		int resolutionsLength = reader.readInt();
		colorDepths = new int[colorDepthsLength];
		for (int i = 0; i < colorDepthsLength; ++i)
			colorDepths[i] = reader.readInt();
		resolutions = new int[2 * resolutionsLength];
		for (int i = 0; i < 2 * resolutionsLength; ++i)
			resolutions[i] = reader.readInt();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBits() {
		return bits;
	}

	public int getBitsUsed() {
		return bitsUsed;
	}

	public int[] getColorDepths() {
		return colorDepths;
	}

	public int[] getResolutions() {
		return resolutions;
	}

	/**
	 * Uses the same six fields that equals compares, hashing array contents rather than identity,
	 * so equal packets hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bits;
		result = prime * result + bitsUsed;
		result = prime * result + Arrays.hashCode(colorDepths);
		result = prime * result + height;
		result = prime * result + Arrays.hashCode(resolutions);
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScreenInfoPacket other = (ScreenInfoPacket) obj;
		if (bits != other.bits)
			return false;
		if (bitsUsed != other.bitsUsed)
			return false;
		if (!Arrays.equals(colorDepths, other.colorDepths))
			return false;
		if (height != other.height)
			return false;
		if (!Arrays.equals(resolutions, other.resolutions))
			return false;
		if (width != other.width)
			return false;
		return true;
	}

	@Override
	public byte[] write() {
		// The size is four bytes per int added below: at 1024x768 and 16 bits, 4 * (6 + 1 + 2) =
		// 36.
		PacketBuilder packetBuilder = new PacketBuilder(101, 4 * (6 + colorDepths.length + resolutions.length));
		// The last value is halved so that it counts pairs, which the parser doubles again.
		packetBuilder.add(new int[] { width, height, bits, bitsUsed, colorDepths.length, resolutions.length / 2 });
		for (int colorDepth : colorDepths)
			packetBuilder.add(colorDepth);
		for (int resolution : resolutions)
			packetBuilder.add(resolution);
		return packetBuilder.build();
	}

	public static class Parser implements PacketParser {
		public ScreenInfoPacket parse(PacketReader reader) {
			return new ScreenInfoPacket(reader);
		}
	}
}
