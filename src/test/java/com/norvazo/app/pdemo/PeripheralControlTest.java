package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.saveWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norvazo.app.assist.Text2RowItem;

import device.NetworkStandIn;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The peripheral control screen and scanner monitoring, driven by taps against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralControlTest extends WithFreshSession {
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		saveWiFi();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void displaySamplesPutTheirTwoLinesOnTheDisplayInShiftJisOnlyForJapanese() throws Exception {
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			PeripheralControlMenuActivity menu = Robolectric.buildActivity(PeripheralControlMenuActivity.class).setup().get();
			click(menu, 1);
			assertTrue(standIn.display.awaitReceived(bytes("\f\u001fr\0Hamburger $1.99\u001f$\u0001\u0002\u001fr\0Drink     $0.99", "US-ASCII"), 3000));
			Locale.setDefault(Locale.JAPAN);
			click(menu, 2);
			assertTrue(standIn.display.awaitReceived(bytes("\f\u001fr\0ありがとうございます\u001f$\u0001\u0002\u001fr\u0001合計　　　　　　\\286", "Shift_JIS"), 3000));
		}
	}

	@Test
	public void drawerRowsSendThePulseForTheirDrawer() throws Exception {
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			PeripheralControlMenuActivity menu = Robolectric.buildActivity(PeripheralControlMenuActivity.class).setup().get();
			click(menu, 6);
			assertTrue(standIn.printer.awaitReceived(new byte[] {0x1B, 0x70, 0, 25, (byte) 250}, 3000));
			click(menu, 7);
			assertTrue(standIn.printer.awaitReceived(new byte[] {0x1B, 0x70, 1, 25, (byte) 250}, 3000));
		}
	}

	@Test
	public void drawerStatusRowShowsHighOrLowAsThePrinterReports() throws Exception {
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			PeripheralControlMenuActivity menu = Robolectric.buildActivity(PeripheralControlMenuActivity.class).setup().get();
			ListView rows = menu.findViewById(R.id.demo_main_menu_listView1);
			assertEquals("-", ((Text2RowItem) rows.getAdapter().getItem(8)).getText2());
			standIn.printer.drawerHigh = true;
			click(menu, 8);
			assertEquals("High", ((Text2RowItem) rows.getAdapter().getItem(8)).getText2());
			standIn.printer.drawerHigh = false;
			click(menu, 8);
			assertEquals("Low", ((Text2RowItem) rows.getAdapter().getItem(8)).getText2());
		}
	}

	@Test
	public void scannerMonitoringShowsOnlineTheScansInOrderThenOfflineAndDisconnectsOnPause() throws Exception {
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			ActivityController<ScannerMonitoringActivity> controller = Robolectric.buildActivity(ScannerMonitoringActivity.class).setup();
			ScannerMonitoringActivity screen = controller.get();
			assertTrue(await(() -> showsStatus(screen, R.string.scanner_status_online, R.color.scanner_status_online_backgroundColor)));
			standIn.scanner.send("4901234567894\r".getBytes());
			assertTrue(await(() -> screen.scanDataEditText.getText().length() > 0));
			standIn.scanner.send("ABC-123\r".getBytes());
			assertTrue(await(() -> "4901234567894\r\nABC-123\r\n".equals(screen.scanDataEditText.getText().toString())));
			standIn.setOffline(true);
			assertTrue(await(() -> showsStatus(screen, R.string.scanner_status_offline, R.color.scanner_status_offline_backgroundColor)));
			controller.pause();
			assertNull(screen.scanner.connection);
		}
	}

	@Test
	public void aDisplayOrScannerWhereNothingListensShowsTheCodesMessageAndOkClosesTheScanner() {
		PeripheralControlMenuActivity menu = Robolectric.buildActivity(PeripheralControlMenuActivity.class).setup().get();
		click(menu, 1);
		// nothing answers SNMP or TCP: 1003, connect failure
		String message = "\n\nWi-Fi : [ 127.0.0.1 ]";
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog, "Error code : 1003"));
		assertTrue(shows(dialog, "Failed to connect to the display" + message));

		ScannerMonitoringActivity screen = Robolectric.buildActivity(ScannerMonitoringActivity.class).setup().get();
		AlertDialog scannerDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shows(scannerDialog, "Error code : 1003"));
		assertTrue(shows(scannerDialog, "Failed to connect to the scanner" + message));
		scannerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}

	/** Taps a row and waits for the task it starts, if any, and its result on the main thread. */
	private static void click(PeripheralControlMenuActivity menu, int row) {
		menu.workerThread = null;
		shadowOf((ListView) menu.findViewById(R.id.demo_main_menu_listView1)).performItemClick(row);
		try {
			if (menu.workerThread != null) {
				menu.workerThread.join(15000);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static boolean showsStatus(ScannerMonitoringActivity screen, int text, int color) {
		return screen.getString(text).equals(screen.scanStatusEditText.getText().toString())
				&& ((ColorDrawable) screen.scanStatusEditText.getBackground()).getColor() == ContextCompat.getColor(screen, color);
	}

	private static byte[] bytes(String text, String charset) {
		return text.getBytes(Charset.forName(charset));
	}
}
