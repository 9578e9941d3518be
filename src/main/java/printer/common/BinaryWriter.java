package printer.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Collects the bytes of a command: byte ranges as they are and integers low byte first.
 */
public final class BinaryWriter {
    public final OutputStream stream;

    public BinaryWriter(int capacity) {
        this.stream = new ByteArrayOutputStream(capacity);
    }

    /**
     * stream is always the ByteArrayOutputStream made in the constructor, so the casts hold.
     */
    public final void write(byte[] data, int offset, int length) {
        ((ByteArrayOutputStream) stream).write(data, offset, length);
    }

    /**
     * Writes the low {@code byteCount} bytes of value, low byte first.
     */
    public final void writeInt(int value, int byteCount) {
        // For example, writeInt(0x1234, 2) writes 0x34 then 0x12.
        for (int i = 0; i < byteCount; i++) {
            ((ByteArrayOutputStream) stream).write((value >> (8 * i)) & 0xFF);
        }
    }

    public final int size() {
        return ((ByteArrayOutputStream) stream).size();
    }
}
