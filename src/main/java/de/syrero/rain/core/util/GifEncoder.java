package de.syrero.rain.core.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF (89a): start, setRepeat, addFrame for each frame, finish. The size is
 * the first frame's. Colours are reduced to a fixed 6x6x6 colour cube with ordered (4x4 Bayer)
 * dithering, written once as the global colour table; the pixels are LZW coded.
 */
public class GifEncoder {
	private static final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

	private OutputStream out;
	private int width;
	private int height;
	private int repeat = -1;
	private boolean firstFrame;

	// LZW bit output
	private final byte[] block = new byte[255];
	private int blockSize;
	private int bits;
	private int bitCount;

	/**
	 * Starts a GIF on the stream; false when a GIF is already being written.
	 */
	public boolean start(OutputStream out) {
		if (this.out != null)
			return false;
		this.out = out;
		firstFrame = true;
		return true;
	}

	/**
	 * Number of times the animation is played after the first; 0 loops forever, -1 (the default)
	 * plays it once.
	 */
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	/**
	 * Adds the bitmap as the next frame, shown for delay hundredths of a second.
	 */
	public boolean addFrame(Bitmap bitmap, int delay) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return addFrame(pixels, bitmap.getWidth(), bitmap.getHeight(), delay);
	}

	/**
	 * Adds a frame of ARGB pixels, row by row; pixels outside the first frame's size are cut off.
	 */
	boolean addFrame(int[] pixels, int w, int h, int delay) {
		if (out == null)
			return false;
		try {
			if (firstFrame) {
				width = w;
				height = h;
				writeHeader();
				firstFrame = false;
			}
			// graphic control extension: no disposal, no transparency, the delay
			out.write(new byte[] { 0x21, (byte) 0xf9, 4, 4, (byte) delay, (byte) (delay >> 8), 0, 0 });
			// image descriptor of the whole area, no local colour table
			out.write(0x2c);
			writeShort(0);
			writeShort(0);
			writeShort(width);
			writeShort(height);
			out.write(0);

			byte[] indexed = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int pixel = x < w && y < h ? pixels[y * w + x] : 0;
					// threshold of 0..50 within a step of 51 between cube levels
					int threshold = BAYER[(y & 3) * 4 + (x & 3)] * 51 / 16;
					int r = Math.min(5, (((pixel >> 16) & 0xff) + threshold) / 51);
					int g = Math.min(5, (((pixel >> 8) & 0xff) + threshold) / 51);
					int b = Math.min(5, ((pixel & 0xff) + threshold) / 51);
					indexed[y * width + x] = (byte) (r * 36 + g * 6 + b);
				}
			}
			writeLzw(indexed);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Ends the GIF with its trailer and flushes; the stream stays open. Does nothing when no GIF
	 * was started.
	 */
	public boolean finish() {
		if (out == null)
			return false;
		try {
			if (firstFrame) {
				// no frame: an empty 1x1 picture keeps the file valid
				width = 1;
				height = 1;
				writeHeader();
			}
			out.write(0x3b);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			out = null;
		}
	}

	private void writeHeader() throws IOException {
		out.write("GIF89a".getBytes("US-ASCII"));
		writeShort(width);
		writeShort(height);
		// global colour table of 256 entries, 8 bits per colour
		out.write(0xf7);
		out.write(0);
		out.write(0);
		byte[] table = new byte[256 * 3];
		for (int i = 0; i < 216; i++) {
			table[i * 3] = (byte) (i / 36 * 51);
			table[i * 3 + 1] = (byte) (i / 6 % 6 * 51);
			table[i * 3 + 2] = (byte) (i % 6 * 51);
		}
		out.write(table);
		if (repeat >= 0) {
			// Netscape application extension with the loop count
			out.write(new byte[] { 0x21, (byte) 0xff, 11 });
			out.write("NETSCAPE2.0".getBytes("US-ASCII"));
			out.write(new byte[] { 3, 1, (byte) repeat, (byte) (repeat >> 8), 0 });
		}
	}

	private void writeShort(int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}

	/**
	 * LZW with a minimum code size of 8: codes grow from 9 to 12 bits; a full table is cleared.
	 */
	private void writeLzw(byte[] indexed) throws IOException {
		final int clear = 256;
		final int end = 257;
		out.write(8);
		blockSize = 0;
		bits = 0;
		bitCount = 0;
		int codeSize = 9;
		int next = end + 1;
		Map<Integer, Integer> table = new HashMap<Integer, Integer>();
		writeCode(clear, codeSize);
		int prefix = indexed[0] & 0xff;
		for (int i = 1; i < indexed.length; i++) {
			int c = indexed[i] & 0xff;
			Integer code = table.get(prefix << 8 | c);
			if (code != null) {
				prefix = code;
				continue;
			}
			writeCode(prefix, codeSize);
			if (next == 4096) {
				writeCode(clear, codeSize);
				table.clear();
				next = end + 1;
				codeSize = 9;
			} else {
				if (next >= 1 << codeSize)
					codeSize++;
				table.put(prefix << 8 | c, next++);
			}
			prefix = c;
		}
		writeCode(prefix, codeSize);
		writeCode(end, codeSize);
		if (bitCount > 0)
			writeByte(bits & 0xff);
		if (blockSize > 0) {
			out.write(blockSize);
			out.write(block, 0, blockSize);
		}
		out.write(0);
	}

	private void writeCode(int code, int size) throws IOException {
		bits |= code << bitCount;
		bitCount += size;
		while (bitCount >= 8) {
			writeByte(bits & 0xff);
			bits >>>= 8;
			bitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		block[blockSize++] = (byte) b;
		if (blockSize == 255) {
			out.write(255);
			out.write(block, 0, 255);
			blockSize = 0;
		}
	}
}
