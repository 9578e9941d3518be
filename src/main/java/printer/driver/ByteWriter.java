/*
 * Collects bytes as a list of arrays and joins them into one array on demand. The size field keeps
 * the running total so toByteArray can allocate exactly once.
 */
package printer.driver;

import java.util.Vector;

public final class ByteWriter {
    public Vector chunks = null;
    public int size = 0;


    public ByteWriter() {
        this.chunks = new Vector();
        this.size = 0;
    }

    public final void writeByte(byte b) {
        byte[] chunk = new byte[1];
        chunk[0] = b;
        chunks.addElement(chunk);
        size++;
    }

    public final void writeChar(char c) {
        // Uses the platform default charset, so one char may add more than one byte.
        writeArray(new String(new char[]{c}).getBytes());
    }

    public final void writeUnsignedByte(int i) {
        // Values above 0xFF are dropped silently; 128 to 255 map to negative bytes, so 200 is
        // written as -56.
        if (i > 0xFF) {
            return;
        }
        int value;
        if (i <= 0x7F)
            value = i;
        else
            value = i - 256;

        writeByte((byte) value);
    }

    public final void writeRange(byte[] data, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            writeByte(data[i]);
        }
    }

    public final byte[] toByteArray() {
        int pos = 0;
        byte[] out = new byte[size];
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            for (int j = 0; j < chunk.length; j++) {
                out[pos++] = chunk[j];
            }
        }
        return out;
    }

    public final void writeArray(byte[] b) {
        if (b == null) {
            return;
        }
        // The array is stored without copying, so later changes by the caller show up in
        // toByteArray.
        this.chunks.addElement(b);
        this.size += b.length;
    }

    /**
     * Writes the first size bytes of buffer, each as its own one-byte chunk.
     */
    public final void writeBytes(byte[] buffer, int size) {
        for (int i = 0; i < size; i++) {
            this.writeByte(buffer[i]);
        }
    }
}
