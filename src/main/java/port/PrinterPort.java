package port;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;

import printer.driver.ByteWriter;
import printer.port.StatusEvent;

/**
 * The byte channel to a device, made by PortFactory over a TCP socket, a Bluetooth socket or USB
 * bulk endpoints. Reads never wait for data: they return what has arrived, 0 when nothing has.
 */
public final class PrinterPort {
	/** One lock per port for exchanges that must not interleave. */
	public final Object ioLock = new Object();
	public final Vector statusQueue = new Vector();
	public final Vector dataQueue = new Vector();
	/** Commands go out wrapped in ConnectionType's bytes and replies come back framed (USB). */
	public final boolean extendedMode;
	public final boolean useUsb;
	public final byte interfaceType;
	public final String address;
	public boolean statusMode;
	public boolean flowControl;
	public boolean pendingWrite;
	public volatile int lastStatus;
	public Object callback;
	/** Received bytes that a driver holds while it looks for a reply. */
	public ByteWriter readBuffer = new ByteWriter();
	public int readCount;

	final int kind;
	final int tcpPort;
	final int timeoutMs;
	final Context context;
	final UsbDevice usbDevice;
	Closeable link;
	InputStream in;
	OutputStream out;
	/** Bytes taken by peekBlock and not yet taken by readChunk. */
	private byte[] peeked = new byte[0];

	PrinterPort(int kind, String address, int tcpPort, Context context,
			UsbDevice usbDevice, int timeoutMs, byte interfaceType) {
		this.kind = kind;
		this.context = context;
		this.usbDevice = usbDevice;
		this.address = address;
		this.tcpPort = tcpPort;
		this.timeoutMs = timeoutMs;
		this.interfaceType = interfaceType;
		// Only kind 2 opens over USB, and only a USB port runs in extended mode.
		this.useUsb = kind == 2;
		this.extendedMode = this.useUsb;
	}

	public boolean isOpen() {
		return link != null;
	}

	/** Closes the link; interfaceType names the device kind closing it. */
	public void close(byte interfaceType) {
		// The field is cleared before closing, so isOpen() is false from here on even if close()
		// throws; errors from closing are dropped.
		Closeable link = this.link;
		this.link = null;
		try {
			if (link != null) {
				link.close();
			}
		} catch (IOException ex) {
		}
	}

	public void write(byte[] data) throws PortException {
		// Writing on a closed port fails with 1009. A socket timeout maps to 1010 and any other
		// I/O error to 1009.
		if (link == null) {
			throw new PortException(1009);
		}
		try {
			out.write(data);
			out.flush();
		} catch (SocketTimeoutException ex) {
			throw new PortException(1010);
		} catch (IOException ex) {
			throw new PortException(1009);
		}
	}

	/**
	 * Reads up to length bytes that have arrived; a scanner's port also queues them as a data
	 * event.
	 */
	public int read(byte[] buffer, int length) throws PortException {
		int count = readAvailable(buffer, length);
		// Only the count bytes are copied into the event, so later reads into buffer do not change
		// what is queued.
		if (count > 0 && interfaceType == 16) {
			byte[] event = new byte[count];
			System.arraycopy(buffer, 0, event, 0, count);
			synchronized (dataQueue) {
				dataQueue.add(event);
			}
		}
		return count;
	}

	/** Takes up to length bytes that have arrived, 0 when none has. */
	public int readAvailable(byte[] buffer, int length) throws PortException {
		// Bytes kept by peekBlock are served first, and that does not need an open link.
		if (peeked.length > 0) {
			return readChunk(buffer, length);
		}
		if (link == null) {
			throw new PortException(1009);
		}
		try {
			int count;
			// A socket read may wait up to the socket's timeout, which is turned into 0 below.
			// Other streams are read only as far as available() reports, so they return 0 at once
			// when nothing has arrived.
			if (link instanceof Socket) {
				count = in.read(buffer, 0, length);
			} else {
				int available = in.available();
				count = available > 0 ? in.read(buffer, 0, Math.min(available, length)) : 0;
			}
			// End of stream counts as a lost link.
			if (count < 0) {
				throw new PortException(1009);
			}
			return count;
		} catch (SocketTimeoutException ex) {
			return 0;
		} catch (IOException ex) {
			throw new PortException(1009);
		}
	}

	/** Copies up to length bytes that have arrived into buffer and keeps them for readChunk. */
	public int peekBlock(byte[] buffer, int length) throws PortException {
		// New bytes are read only when none are kept, so a second peek returns the same bytes.
		// With 4 bytes arrived, peekBlock(b, 10) keeps 4; readChunk(b, 3) then takes 3 and leaves
		// 1.
		if (peeked.length == 0) {
			byte[] fresh = new byte[length];
			int count = readAvailable(fresh, length);
			peeked = Arrays.copyOf(fresh, count);
		}
		int count = Math.min(length, peeked.length);
		System.arraycopy(peeked, 0, buffer, 0, count);
		return count;
	}

	/** Takes up to length of the bytes kept by peekBlock into buffer. */
	public int readChunk(byte[] buffer, int length) {
		int count = Math.min(length, peeked.length);
		System.arraycopy(peeked, 0, buffer, 0, count);
		// Taken bytes are dropped from the front and the rest stay for the next readChunk.
		peeked = Arrays.copyOfRange(peeked, count, peeked.length);
		return count;
	}

	/** Queues a status event (2001 online, 2002 offline) for the status worker. */
	public void notifyEvent(int status) {
		synchronized (statusQueue) {
			statusQueue.add(new StatusEvent(status));
		}
	}

	/** Drops what was received and opens the link again, the same way as before. */
	public void reset() throws PortException {
		// The link is closed before the received bytes are dropped, so nothing arriving in between
		// stays buffered.
		close(interfaceType);
		peeked = new byte[0];
		readBuffer = new ByteWriter();
		readCount = 0;
		PortFactory.getInstance().connect(this);
	}

	/**
	 * Finds the real-time status bytes (DLE EOT replies, (b & 0x93) == 0x12) among the first
	 * length bytes. Returns {code, count}: code 201 when the last one tells cover open (bit 2), 203
	 * paper end (bit 5), else 0; count is the number of bytes up to and with the last status byte.
	 */
	public static int[] parseStatus(byte[] data, int length) {
		int[] result = new int[2];
		// A length beyond data is cut to data.length.
		for (int i = 0; i < length && i < data.length; i++) {
			// The mask needs bits 1 and 4 set and bits 0 and 7 clear. For example, 0x16 gives 201
			// and 0x32 gives 203. Later matches overwrite earlier ones, so the last status byte
			// wins, and cover open is tested before paper end.
			if ((data[i] & 0x93) == 0x12) {
				result[0] = (data[i] & 0x04) != 0 ? 201 : (data[i] & 0x20) != 0 ? 203 : 0;
				result[1] = i + 1;
			}
		}
		return result;
	}

	/** Keeps the last status byte among the first length bytes as lastStatus. */
	public void processBuffered(byte[] data, int length) {
		for (int i = 0; i < length && i < data.length; i++) {
			if ((data[i] & 0x93) == 0x12) {
				// Masked to 0..255, so a high-bit byte is not stored as a negative number.
				lastStatus = data[i] & 0xff;
			}
		}
	}
}
