package graphics;

import java.io.ByteArrayOutputStream;

/**
 * A grey image (one byte a pixel, row by row) turned into ESC/POS raster graphics commands
 * (GS 8 L / GS ( L).
 */
public final class RasterImage {
	public final byte[] pixels;
	public final int stride;
	public final int rows;

	/**
	 * dithering is the caller's choice of how BmpEncoder makes the grey bytes (its dither flag
	 * negated); the dots here are always the dark pixels.
	 */
	public RasterImage(byte[] pixels, int stride, int rows, boolean dithering) {
		this.pixels = pixels;
		this.stride = stride;
		this.rows = rows;
	}

	/**
	 * One bit a dot (a pixel darker than mid-grey), rows padded to whole bytes, leftmost dot in the
	 * high bit; rotated turns the image by 180 degrees.
	 */
	public final byte[] toRaster(boolean rotated) {
		int rowBytes = (stride + 7) / 8;
		byte[] out = new byte[rowBytes * rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < stride; x++) {
				int grey = pixels[y * stride + x] & 0xFF;
				if (grey < 128) {
					int ty = rotated ? rows - 1 - y : y;
					int tx = rotated ? stride - 1 - x : x;
					out[ty * rowBytes + tx / 8] |= (byte) (0x80 >> (tx % 8));
				}
			}
		}
		return out;
	}

	/**
	 * GS 8 L fn (m=48): params, the size, the colour 49 when key is true (after the size; fn 112
	 * has it in params), then the bits.
	 */
	private byte[] graphicsCommand(int fn, byte[] params, boolean key, boolean rotated) {
		byte[] bits = toRaster(rotated);
		int tail = key ? 5 : 4;
		int size = 2 + params.length + tail + bits.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{29, 56, 76, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24), 48, (byte) fn}, 0, 9);
		out.write(params, 0, params.length);
		out.write(new byte[]{(byte) (stride % 256), (byte) (stride / 256), (byte) (rows % 256), (byte) (rows / 256), 49}, 0, tail);
		out.write(bits, 0, bits.length);
		return out.toByteArray();
	}

	/**
	 * Defines NV graphics (fn 67) under the two-digit key of number, or download graphics (fn 83)
	 * when nv is false.
	 */
	public final byte[] toRasterData(int number, boolean nv) {
		return graphicsCommand(nv ? 67 : 83, new byte[]{48, (byte) (number / 10 | 0x30), (byte) (number % 10 | 0x30), 1}, true, false);
	}

	/**
	 * Defines download graphics key "99", which the caller prints with GS ( L fn 85.
	 */
	public final byte[] toGraphicData(int alignment, int margin, boolean rotated) {
		return graphicsCommand(83, new byte[]{48, 57, 57, 1}, true, rotated);
	}

	/**
	 * Stores the image in the print buffer (fn 112) and prints it (fn 50).
	 */
	public final byte[] toBitmapData(int alignment, int margin, boolean rotated) {
		byte[] store = graphicsCommand(112, new byte[]{48, 1, 1, 49}, false, rotated);
		byte[] out = new byte[store.length + 7];
		System.arraycopy(store, 0, out, 0, store.length);
		System.arraycopy(new byte[]{29, 40, 76, 2, 0, 48, 50}, 0, out, store.length, 7);
		return out;
	}
}
