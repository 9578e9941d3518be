package printer.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import device.Device;

import errors.PrinterException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import link.UsbLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import port.PortFactory;
import port.PrinterPort;
import printer.PrinterConnector;

/** The driver's barcode building and its exchanges with a printer on a USB stand-in link. */
@RunWith(RobolectricTestRunner.class)
public class EscPosDriverTest {
	/** A port over the USB stand-in link to device. */
	private static PrinterPort usbPort(Device device) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Opens a port through the factory on the link that UsbLink.plugIn returns for device, so
		// the bytes written to the port reach that device.
		return PortFactory.getInstance().openPort(2, "", 0, context, UsbLink.plugIn(context, 7568, device), 1000, (byte) 1);
	}

	private static byte[] tail(byte[] data, int length) {
		// Returns the last length bytes. Whatever the builder writes before the barcode command is
		// ignored, and a length above data.length throws.
		return Arrays.copyOfRange(data, data.length - length, data.length);
	}

	@Test
	public void itfCode39AndCodabarAreBuilt() throws Exception {
		PrinterBarcodeBuilder builder = new PrinterBarcodeBuilder(null, false);
		// Each tail is GS k (29 107), then the type byte m, a length byte n and the data. For
		// example, "1234" built with type 106 ends 70, 4, then the four digits.
		assertArrayEquals(new byte[] {29, 107, 70, 4, '1', '2', '3', '4'}, tail(builder.buildBarcode("1234", 106, 50, 2, 0, 0), 8));
		assertArrayEquals(new byte[] {29, 107, 69, 3, 'A', 'B', 'C'}, tail(builder.buildBarcode("ABC", 108, 50, 2, 0, 0), 7));
		assertArrayEquals(new byte[] {29, 107, 71, 4, 'A', '1', '2', 'B'}, tail(builder.buildBarcode("A12B", 107, 50, 2, 0, 0), 8));
	}

	@Test
	public void aBuilderSizesItsSecondCode93AsItsFirst() throws Exception {
		PrinterBarcodeBuilder builder = new PrinterBarcodeBuilder(null, false);
		// The first build sets barcodeSize, and a second build of the same data must leave it
		// unchanged.
		builder.buildBarcode("a1", 109, 50, 2, 0, 0);
		int first = builder.barcodeSize;
		builder.buildBarcode("a1", 109, 50, 2, 0, 0);
		assertEquals(first, builder.barcodeSize);
	}

	@Test
	public void symbologies502To505EndInAPrinterError() throws Exception {
		try {
			// Both the settings parser and printBarcode must reject symbology 502 with code 106.
			new BarcodeRequest("e", 1, null).parseSettings("s502h2w3a10t-11d1e");
			fail();
		} catch (PrinterException expected) {
			assertEquals(106, expected.code);
		}
		printer.EscPosPrinter driver = new printer.EscPosPrinter("UTF-8", new PrinterConnector((byte) 1));
		// Set directly, since this driver's connector is never connected.
		driver.canPrint = true;
		try {
			driver.printBarcode("1", 502, 64, 2, -1, -11);
			fail();
		} catch (PrinterException expected) {
			assertEquals(106, expected.code);
		}
	}

	@Test
	public void wrappedPacketsCarryTheirFullLength() throws Exception {
		Device device = new Device();
		// An empty anonymous subclass, only to reach sendPacket. Its port is set by hand.
		PacketSender sender = new PacketSender() {
		};
		sender.port = usbPort(device);
		sender.sendPacket(new byte[300]);
		// 300 = 0x012C, high byte first, then "D0"
		assertTrue(device.awaitReceived(new byte[] {1, 44, 'D', '0'}, 3000));
	}

	@Test
	public void theQrCodeSizeIsReadFromThePrinterReply() throws Exception {
		Device device = new Device() {
			@Override
			protected int answer(byte[] data, int pos, OutputStream out) throws IOException {
				int used = super.answer(data, pos, out);
				// For GS ( k with pL 3 and pH 0, super.answer takes 5 header bytes plus the 3-byte
				// body, so used is 8. Byte pos+6 picks the size request.
				if (used == 8 && data[pos + 1] == 0x28 && data[pos + 2] == 0x6B && data[pos + 6] == 82) {
					// QR code size information: width 120 and height 100 dots, printable
					out.write("76120\u001f100\u001f0\0".getBytes(StandardCharsets.US_ASCII));
				}
				return used;
			}
		};
		PrinterBarcodeBuilder builder = new PrinterBarcodeBuilder(usbPort(device), false);
		// The reply's two values land in barcodeSize (120) and responseCount (100).
		builder.requestQrCodeSize("QR".getBytes(StandardCharsets.US_ASCII), 2, 4);
		assertEquals(120, builder.barcodeSize);
		assertEquals(100, builder.responseCount);
	}
}
