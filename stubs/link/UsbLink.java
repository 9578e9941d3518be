// Stand-in: the USB link to a stand-in printer, a Robolectric shadow of UsbDeviceConnection. Bulk OUT
// goes to the plugged-in Device; bulk IN returns the Device's replies and, with none there, waits out
// its timeout and returns -1 as a USB transfer does. plugIn attaches, through Robolectric's
// UsbManager, a USB printer the app accepts: printer-class (7) interface with bulk IN and OUT, and
// one of the vendor ids PrinterConnector lists.
package link;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import device.Device;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UsbLink {
	private static volatile Device plugged;
	private final Bytes sent = new Bytes();
	private final Bytes replies = new Bytes();

	/** Attaches a USB printer with this vendor id, served by device; returns it. */
	public static UsbDevice plugIn(Context context, int vendorId, Device device) {
		UsbInterface printer = new UsbInterface(0, 0, null, 7, 1, 2);
		printer.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 0);
		configuration.setInterfaces(new Parcelable[] {printer});
		UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, null, null, "1.00",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
		plugged = device;
		return usb;
	}

	/** The link opens: the plugged-in Device serves it until it closes. */
	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		// The interface and force are ignored and true is always returned, whereas a real
		// connection can fail and return false.
		Device device = plugged;
		InputStream fromApp = new InputStream() {
			@Override
			public int read() {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				return sent.take(buffer, offset, length, 0);
			}
		};
		device.serveInBackground(fromApp, replies);
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			return replies.take(buffer, offset, length, timeout);
		}
		// The timeout is ignored and every byte is always taken, whereas a real transfer can time
		// out and return -1.
		sent.write(buffer, offset, length);
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected void close() {
		sent.close();
	}

	/** Bytes one side writes and the other takes, in order. */
	private static final class Bytes extends OutputStream {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private boolean closed;

		@Override
		public synchronized void write(int b) {
			bytes.write(b);
			notifyAll();
		}

		@Override
		public synchronized void write(byte[] data, int offset, int length) {
			bytes.write(data, offset, length);
			notifyAll();
		}

		@Override
		public synchronized void close() {
			closed = true;
			notifyAll();
		}

		/** Takes up to length bytes, waiting up to timeout ms for some (0: until some come or it closes); -1 for none. */
		synchronized int take(byte[] buffer, int offset, int length, int timeout) {
			long deadline = System.currentTimeMillis() + timeout;
			try {
				while (bytes.size() == 0 && !closed) {
					long left = deadline - System.currentTimeMillis();
					if (timeout > 0 && left <= 0) {
						return -1;
					}
					wait(timeout > 0 ? left : 0);
				}
			} catch (InterruptedException ex) {
				return -1;
			}
			if (bytes.size() == 0) {
				return -1;
			}
			byte[] all = bytes.toByteArray();
			int count = Math.min(length, all.length);
			System.arraycopy(all, 0, buffer, offset, count);
			bytes.reset();
			bytes.write(all, count, all.length - count);
			return count;
		}
	}
}
