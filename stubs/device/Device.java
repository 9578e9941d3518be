// Stand-in: one device of the plain stand-in printer (see README): a receipt printer, customer
// display or scanner served over any InputStream/OutputStream pair (TCP, or Robolectric's Bluetooth
// socket streams). It keeps every byte received and answers the ESC/POS queries the SDK waits for.
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Device {
	/** NV graphics memory, bytes. */
	public static final int NV_CAPACITY = 262144;

	/** Answered to GS I 67; a model of PrinterConnector's table. */
	public volatile String model = "CT-S801II";
	/** Real-time status (DLE EOT): cover open, paper end, offline. */
	public volatile boolean coverOpen;
	public volatile boolean paperEnd;
	public volatile boolean offline;
	/** Drawer kick-out connector pin 3 high (DLE EOT 1 bit 0x04). */
	public volatile boolean drawerHigh;
	/** NV graphics defined by GS ( L / GS 8 L, key code "kc1kc2" -> bytes. */
	public final Map<String, Integer> nvGraphics = new LinkedHashMap<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final List<OutputStream> clients = new CopyOnWriteArrayList<>();

	/** Every byte received so far, over all connections. */
	public synchronized byte[] received() {
		return received.toByteArray();
	}

	public synchronized void clearReceived() {
		received.reset();
	}

	/** Waits up to millis for the received bytes to hold part. */
	public boolean awaitReceived(byte[] part, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		do {
			if (indexOf(received(), part) >= 0) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < deadline);
		return false;
	}

	public static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Sends data (such as scan data) to every connection. */
	public void send(byte[] data) throws IOException {
		for (OutputStream out : clients) {
			out.write(data);
			out.flush();
		}
	}

	/** Serves one connection on a daemon thread of its own, until its input ends. */
	public void serveInBackground(InputStream in, OutputStream out) {
		Thread serving = new Thread(() -> serve(in, out), "stand-in-link");
		serving.setDaemon(true);
		serving.start();
	}

	/** Serves one connection until its input ends; returns then. */
	public void serve(InputStream in, OutputStream out) {
		clients.add(out);
		byte[] pending = new byte[0];
		byte[] buffer = new byte[4096];
		try {
			int count;
			while ((count = in.read(buffer)) > 0) {
				synchronized (this) {
					received.write(buffer, 0, count);
				}
				byte[] joined = new byte[pending.length + count];
				System.arraycopy(pending, 0, joined, 0, pending.length);
				System.arraycopy(buffer, 0, joined, pending.length, count);
				int pos = 0;
				while (pos < joined.length) {
					int used = answer(joined, pos, out);
					if (used == 0) {
						break;
					}
					pos += used;
				}
				out.flush();
				pending = java.util.Arrays.copyOfRange(joined, pos, joined.length);
			}
		} catch (IOException ex) {
			// the connection is gone
		} finally {
			clients.remove(out);
		}
	}

	/**
	 * Answers the command that starts at data[pos]; returns the bytes it takes, 0 while it is not
	 * complete yet. Print data and commands without a reply take their bytes silently.
	 */
	protected int answer(byte[] data, int pos, OutputStream out) throws IOException {
		int left = data.length - pos;
		int first = data[pos] & 0xff;
		int second = left > 1 ? data[pos + 1] & 0xff : -1;
		if (first == 0x10 && second == 0x04) {
			// DLE EOT n: real-time status
			if (left < 3) {
				return 0;
			}
			int status = status(data[pos + 2]);
			if (status >= 0) {
				out.write(status);
			}
			return 3;
		}
		if (first == 0x1B && second == 0x2A) {
			// ESC * m nL nH d...: bit image, skipped whole so its data is not read as commands
			if (left < 5) {
				return 0;
			}
			int length = ((data[pos + 3] & 0xff) | (data[pos + 4] & 0xff) << 8) * ((data[pos + 2] & 0x20) != 0 ? 3 : 1);
			return left < 5 + length ? 0 : 5 + length;
		}
		// Other ESC commands take one byte each here, so their parameters are read as more
		// commands, unlike a printer, which takes each command whole.
		if (first != 0x1D) {
			return 1;
		}
		if (second == 0x49) {
			// GS I n: printer information
			if (left < 3) {
				return 0;
			}
			out.write(information(data[pos + 2] & 0xff));
			return 3;
		}
		if (second == 0x28 || second == 0x38) {
			// GS ( x pL pH ... and GS 8 L p1 p2 p3 p4 ...
			int head = second == 0x28 ? 5 : 7;
			if (left < head) {
				return 0;
			}
			long length = (data[pos + 3] & 0xff) | (data[pos + 4] & 0xff) << 8;
			if (second == 0x38) {
				length |= (long) (data[pos + 5] & 0xff) << 16 | (long) (data[pos + 6] & 0xff) << 24;
			}
			if (left < head + length) {
				return 0;
			}
			int fn = data[pos + 2] & 0xff;
			byte[] body = java.util.Arrays.copyOfRange(data, pos + head, pos + head + (int) length);
			if (fn == 0x48 && second == 0x28) {
				processId(body, out);
			} else if (fn == 0x4C) {
				graphics(body, out);
			}
			return head + (int) length;
		}
		if (second == 0x76 && left > 2 && data[pos + 2] == 0x30) {
			// GS v 0 m xL xH yL yH d...: raster image, skipped whole
			if (left < 8) {
				return 0;
			}
			int length = ((data[pos + 4] & 0xff) | (data[pos + 5] & 0xff) << 8)
					* ((data[pos + 6] & 0xff) | (data[pos + 7] & 0xff) << 8);
			return left < 8 + length ? 0 : 8 + length;
		}
		// An unknown GS command takes only its two bytes, so its parameters are read as data or
		// commands, unlike a printer.
		return second < 0 ? 0 : 2;
	}

	/** The DLE EOT n reply byte: bits 1 and 4 set, the others per n; -1 for no reply. */
	protected int status(int n) {
		boolean stopped = offline || coverOpen || paperEnd;
		switch (n) {
			case 1:
				return 0x12 | (stopped ? 0x08 : 0) | (drawerHigh ? 0x04 : 0);
			case 2:
				return 0x12 | (coverOpen ? 0x04 : 0) | (paperEnd ? 0x20 : 0);
			case 3:
				return 0x12;
			case 4:
				return 0x12 | (paperEnd ? 0x60 : 0);
			default:
				return -1;
		}
	}

	/** The GS I n reply: '_' model NUL for 67, '_' NUL for the others. */
	protected byte[] information(int n) {
		String text = n == 67 ? "_" + model : "_";
		return (text + "\0").getBytes(StandardCharsets.US_ASCII);
	}

	/** GS ( H fn 48: transmit process ID d1..d4, answered 37 22 d1 d2 d3 d4 00. */
	protected void processId(byte[] body, OutputStream out) throws IOException {
		if (body.length == 6 && body[0] == 0x30) {
			out.write(new byte[] {0x37, 0x22, body[2], body[3], body[4], body[5], 0});
		}
	}

	/** GS ( L / GS 8 L with m = 48: NV graphics capacity, key list, define and delete. */
	protected void graphics(byte[] body, OutputStream out) throws IOException {
		if (body.length < 2) {
			return;
		}
		// fn 0 to 15 and 48 to 63 are the same functions
		int fn = (body[1] & 0xff) < 0x30 ? (body[1] & 0xff) + 0x30 : body[1] & 0xff;
		synchronized (nvGraphics) {
			if (fn == 0x30 || fn == 0x33) {
				// capacity (37 30) or remaining capacity (37 31), in decimal digits
				int used = 0;
				for (int size : nvGraphics.values()) {
					used += size;
				}
				int value = fn == 0x30 ? NV_CAPACITY : NV_CAPACITY - used;
				out.write(0x37);
				out.write(fn == 0x30 ? 0x30 : 0x31);
				out.write((value + "\0").getBytes(StandardCharsets.US_ASCII));
			} else if (fn == 0x40) {
				// key code list: 37 72 40 kc1 kc2 ... 00 (40: no more blocks follow)
				out.write(new byte[] {0x37, 0x72, 0x40});
				for (String key : nvGraphics.keySet()) {
					out.write(key.getBytes(StandardCharsets.ISO_8859_1));
				}
				out.write(0);
			} else if (fn == 0x41) {
				nvGraphics.clear();
			} else if (fn == 0x42 && body.length >= 4) {
				nvGraphics.remove(new String(body, 2, 2, StandardCharsets.ISO_8859_1));
			} else if ((fn == 0x43 || fn == 0x44) && body.length >= 5) {
				nvGraphics.put(new String(body, 3, 2, StandardCharsets.ISO_8859_1), body.length);
			}
		}
	}
}
