/*
 * Drives CitizenPrinter through its public API against the device object inherited from
 * WithStandInPrinter. Each test connects over LAN to loopback first and disconnects afterwards. It
 * then checks either the returned code or the exact bytes the device received. Transaction mode
 * holds output back until transactionPrint(12), so the byte checks come after that call. The tests
 * also cover queryState status bits, the PrinterFacade.mapErrorCode table, and argument checks
 * that return 1101. Text styling, images, codes, page mode, raw reads and writes, and the log
 * setting are covered as well.
 */
package citizen.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.norvazo.app.pdemo.WithStandInPrinter;

import device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.PrinterFacade;

/** The printing jobs through CitizenPrinter as the app calls it, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class CitizenPrinterTest extends WithStandInPrinter {
	private CitizenPrinter printer;

	@Before
	public void connect() {
		printer = new CitizenPrinter();
		// Mode 0 with an IP address, where 0 means connected.
		assertEquals(0, printer.connectPrinter(0, "127.0.0.1"));
	}

	@After
	public void disconnect() {
		printer.disconnectPrinter();
	}

	private static void assertReceived(byte[] part) throws Exception {
		// Waits up to 3 s for the part to appear anywhere in what the device received. The failure
		// message shows the part as Latin-1, where each byte maps to one char.
		assertTrue(new String(part, StandardCharsets.ISO_8859_1), device.awaitReceived(part, 3000));
	}

	/**
	 * Lets expected bytes be written as ints, so values above 0x7F such as 0xFF need no casts.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}

	@Test
	public void statusFollowsThePrinterAndDisconnectEndsTheSession() {
		assertEquals(0, printer.printerCheck());
		// printerCheck refreshes the state that queryState returns: 0 when ready, 0x10 with the
		// cover open, 0x20 at paper end, and 0x80 offline. Each flag is cleared before the next is
		// set, so only one bit shows at a time.
		assertEquals(0, printer.queryState());
		device.coverOpen = true;
		assertEquals(0, printer.printerCheck());
		assertEquals(0x10, printer.queryState());
		device.coverOpen = false;
		device.paperEnd = true;
		printer.printerCheck();
		assertEquals(0x20, printer.queryState());
		device.paperEnd = false;
		device.offline = true;
		printer.printerCheck();
		assertEquals(0x80, printer.queryState());
		assertEquals(0, printer.disconnectPrinter());
		// After disconnecting, calls return 1002, and so does a second disconnect.
		assertEquals(1002, printer.printText(0, 0, 0, "x"));
		assertEquals(1002, printer.disconnectPrinter());
	}

	@Test
	public void transactionPrintsStyledTextAndCuts() throws Exception {
		assertEquals(0, printer.transactionPrint(11));
		// The attributes 8 | 16 | 128 make 152; the expected bytes below show them as bold,
		// underline and reverse, with 0x12 as the 2 x 3 scale.
		assertEquals(0, printer.printText(1, 8 | 16 | 128, 0x12, "Total\n"));
		assertEquals(0, printer.cutPaper());
		// raw data that ends with a whole drawer pulse, ESC p 0 25 27
		assertEquals(0, printer.printData(bytes(0x1B, 0x70, 0, 25, 27)));
		// underline thickness 1 in its ASCII form
		assertEquals(0, printer.printText(0, 0, 0, "\u001b|49uCU\n"));
		// Nothing has been sent yet: the buffered text is missing until transactionPrint(12).
		assertEquals(-1, Device.indexOf(device.received(), "Total".getBytes()));
		assertEquals(0, printer.transactionPrint(12));
		// centre, font A, bold, underline, reverse, 2 x 3 scale, the text, then the styles reset
		assertReceived(bytes(0x1B, 0x61, '1', 0x1B, 0x4D, 0));
		assertReceived(bytes(0x1B, 0x47, 1, 0x1B, 0x2D, '1', 0x1C, 0x2D, '1', 0x1D, 0x42, 1, 0x1D, 0x21, 0x10,
				0x1D, 0x21, 0x12, 'T', 'o', 't', 'a', 'l', 0x0A, 0x1B, 0x47, 0, 0x1B, 0x2D, '0', 0x1C, 0x2D, '0',
				0x1D, 0x42, 0, 0x1D, 0x21, 0, 0x1B, 0x61, '0'));
		// ESC|90fP: feed and partial cut
		assertReceived(bytes(0x1D, 0x56, 66, 0));
		assertReceived(bytes(0x1B, 0x2D, '1', 0x1C, 0x2D, '1', 'U'));
		assertEquals(1101, printer.markFeed());
	}

	@Test
	public void aLogSettingWithNoValueLeavesLoggingOff() throws Exception {
		File config = new File(Environment.getExternalStorageDirectory(), "temp/citizen/CSJPOSLib.cfg");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), "[LogSetting]\nLogMode=\n".getBytes());
		// A CitizenPrinter created after the file is written reads LogMode as present but empty,
		// and must keep logging off.
		assertFalse(new CitizenPrinter().logger.enabled);
		// Removed so that later tests do not read this setting.
		config.delete();
	}

	@Test
	public void imagesCodesAndFeedsReachThePrinter() throws Exception {
		// An all-black bitmap, 16 dots wide and 8 high.
		Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF000000);
		assertEquals(0, printer.printBitmap(bitmap, 0));
		assertReceived(bytes(0x1B, 0x2A, 33, 16, 0, 0xFF, 0, 0, 0xFF, 0, 0));
		assertEquals(0, printer.printQRCode(4, 49, 1, "QR-DATA"));
		assertReceived(bytes(0x1D, 0x28, 0x6B, 10, 0, 49, 80, 48, 'Q', 'R', '-', 'D', 'A', 'T', 'A'));
		// A negative third argument is refused with 1101.
		assertEquals(1101, printer.printQRCode(4, 49, -1, "QR-DATA"));
		// printBarCode takes no arguments and sends a fixed 12-digit sample.
		assertEquals(0, printer.printBarCode());
		assertReceived(bytes(0x1D, 0x6B, 65, 12, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2'));
		assertEquals(0, printer.setUnitFeed(32));
		assertReceived(bytes(0x1B, 0x4A, 32));
	}

	@Test
	public void rawDataGoesOutAndDeviceDataComesBack() throws Exception {
		assertEquals(0, printer.printData(bytes(0x1B, 0x21, 0x08, 'R', 'A', 'W', 0x0A)));
		assertReceived(bytes(0x1B, 0x21, 0x08, 'R', 'A', 'W', 0x0A));
		// Bytes the device sends are read back by readData with result[0] = 0. A negative timeout
		// instead puts 1101 in result[0].
		device.send("ABC".getBytes());
		int[] result = new int[1];
		assertArrayEquals("ABC".getBytes(), printer.readData(result, 2000));
		assertEquals(0, result[0]);
		printer.readData(result, -1);
		assertEquals(1101, result[0]);
	}

	@Test
	public void watermarkPageModeAndClearOutput() throws Exception {
		assertEquals(0, printer.printWatermark(1));
		assertReceived("WaterMark ".getBytes());
		assertEquals(0, printer.pageModePrint(1));
		// The area is a comma-separated string: 576 wide is accepted and 9999 wide is refused with
		// 1101.
		assertEquals(0, printer.setPageModePrintArea("0,0,576,200"));
		assertEquals(1101, printer.setPageModePrintArea("0,0,9999,200"));
		assertEquals(0, printer.setPageModeHorizontalPosition());
		assertEquals(0, printer.setPageModeVerticalPosition());
		assertEquals(0, printer.setPageModePrintDirection());
		assertEquals(0, printer.printText(0, 0, 0, "Page\n"));
		assertEquals(0, printer.pageModePrint(3));
		// page mode, clear, top-to-bottom, the area, the text, print
		assertReceived(bytes(0x1B, 0x4C, 0x18, 0x1B, 0x54, 3));
		// The area goes out as low and high bytes: 576 = 0x240 as 0x40, 2, and 200 as 200, 0.
		assertReceived(bytes(0x1B, 0x57, 0, 0, 0, 0, 0x40, 2, 200, 0));
		assertReceived("Page".getBytes());
		assertReceived(bytes(0x1B, 0x4A, 0, 0x0C));
		assertEquals(0, printer.clearOutput());
		assertReceived(bytes(0x10, 0x14, 8, 1, 3, 20, 1, 6, 2, 8, 0x1B, 0x40));
	}

	@Test
	public void pageModeBarcodeKeepsItsAlignment() throws Exception {
		assertEquals(0, printer.pageModePrint(1));
		assertEquals(0, printer.setPageModePrintArea("0,0,576,200"));
		assertEquals(0, printer.printBarCode());
		assertEquals(0, printer.pageModePrint(3));
		// the sample barcode, centred in the area: (576 - 4 * 96) / 2 = 96 dots in
		assertReceived(bytes(0x1B, 0x24, 0, 0, 0x1B, 0x5C, 96, 0, 0x1D, 0x68));
	}

	@Test
	public void unansweredCompletionWaitTimesOut() {
		// If the device does not answer the process ID request, printData waits and then returns
		// 1105.
		device.answerProcessId = false;
		assertEquals(1105, printer.printData(bytes('x')));
	}

	@Test
	public void errorCodesMapToTheApiCodes() {
		// Each case is {code, detail, expected}. For example, 114 with detail 206 maps to 1204,
		// while 114 with an unlisted detail such as 1 falls to 1101, as does 106.
		int[][] cases = {{108, 0, 1102}, {109, 0, 1103}, {111, 0, 1104}, {112, 0, 1105}, {114, 201, 1201},
				{114, 203, 1202}, {114, 206, 1204}, {114, 207, 1203}, {114, 1, 1101}, {106, 0, 1101}};
		for (int[] c : cases) {
			assertEquals(c[2], PrinterFacade.mapErrorCode(c[0], c[1]));
		}
		// Out-of-range or invalid arguments each return 1101.
		assertEquals(1101, printer.printText(5, 0, 0, "x"));
		assertEquals(1101, printer.printText(0, 0, 0x80, "x"));
		assertEquals(1101, printer.setEncoding("no-such-charset"));
		assertEquals(1101, printer.setContext(null));
		assertEquals(1101, printer.openDrawer(3));
		assertEquals(1101, printer.setNVBitmap(21, -11, 0, ""));
		// The connection made in @Before is still open, so a second connect gives 1001.
		assertEquals(1001, printer.connectPrinter(0, "127.0.0.1"));
	}
}
