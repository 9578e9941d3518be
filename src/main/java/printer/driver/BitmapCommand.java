/*
 * Builds byte payloads for two device commands that share a three-byte lead-in followed by a
 * ten-byte code. One command announces an image's width, height and byte count; the other carries
 * a location, an offset and a gap. Each constructor assembles the bytes with a BinaryWriter and
 * copies its stream into payload.
 */
package printer.driver;

import printer.common.BinaryWriter;

import java.io.ByteArrayOutputStream;

public final class BitmapCommand {
	public byte[] payload = null;

	public BitmapCommand(int width, int height) {
		byte[] dataStartLocator = new byte[]{29, 40, 122};
		byte[] PRODUCTCODE = new byte[]{71, 114, 97, 121, 66, 77, 80, 32, 32, 32};
		// Counts (width + 1) / 2 bytes per row plus 14, so width 5 and height 10 give 3 * 10 + 14
		// = 44.
		int totalBytes = (width + 1) / 2 * height + 14;

		BinaryWriter bw = new BinaryWriter(23);

		bw.write(dataStartLocator, 0, 3);
		bw.write(PRODUCTCODE, 0, PRODUCTCODE.length);
		bw.writeInt(totalBytes, 4);
		bw.writeInt(40, 2);
		bw.writeInt(4, 2);
		bw.writeInt(1, 1);
		bw.writeInt(1, 1);
		bw.writeInt(width, 4);
		bw.writeInt(height, 4);
		this.payload = new byte[bw.size()];
		System.arraycopy(((ByteArrayOutputStream) bw.stream).toByteArray(), 0, this.payload, 0,
				bw.size());
	}


	public BitmapCommand(int location, int offset, int gap) {
		byte[] dataStartLocator = new byte[]{29, 40, 122};
		byte[] productcode = new byte[]{87, 97, 116, 101, 114, 77, 97, 114, 107, 32};

		// Out-of-range arguments leave payload null, so callers must check it before sending.
		if (location < 0 || 1 < location || offset < 0 || 0xFFFF < offset ||
				gap < 0 || 0xFFFF < gap) {
			return;
		} else {
			// Each value becomes four uppercase hex digits, such as 300 as "012C". The writes
			// below emit them last digit first, giving C, 2, 1, 0.
			byte[] offsetBytes = String.format("%1$04X", offset).getBytes();
			byte[] gapBytes = String.format("%1$04X", gap).getBytes();
			byte[] param3Bytes = String.format("%1$04X", 0).getBytes();

			BinaryWriter bw = new BinaryWriter(23);
			bw.write(dataStartLocator, 0, 3);
			bw.write(productcode, 0, productcode.length);
			// 15 equals the number of bytes that follow: the location byte, two ASCII digits and
			// three four-digit hex fields.
			bw.writeInt(15, 4);
			bw.writeInt((byte)location, 1);
			bw.writeInt((byte)'0', 1);
			bw.writeInt((byte)'2', 1);
			bw.write(offsetBytes, 3, 1); // 4
			bw.write(offsetBytes, 2, 1); // 3
			bw.write(offsetBytes, 1, 1); // 2
			bw.write(offsetBytes, 0, 1); // 1
			bw.write(gapBytes, 3, 1); // 4
			bw.write(gapBytes, 2, 1); // 3
			bw.write(gapBytes, 1, 1); // 2
			bw.write(gapBytes, 0, 1); // 1
			bw.write(param3Bytes, 3, 1); // 4
			bw.write(param3Bytes, 2, 1); // 3
			bw.write(param3Bytes, 1, 1); // 2
			bw.write(param3Bytes, 0, 1); // 1
			this.payload = new byte[bw.size()];
			System.arraycopy(((ByteArrayOutputStream) bw.stream).toByteArray(), 0, this.payload,
					0, bw.size());
		}
	}
}
