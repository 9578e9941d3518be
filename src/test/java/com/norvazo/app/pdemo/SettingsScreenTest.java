/*
 * Drives SettingsActivity through Robolectric and reads back what each action left behind: saved
 * Settings, row texts, the latest dialog's message, or the bytes a device received. choose taps a
 * settings row and then an item in the dialog it opens. check types an address, taps Check and
 * joins the connect thread through ScreenHelper.finish, so the result dialog exists before it is
 * read. The network path is served by NetworkStandIn and DiscoveryResponder, USB by UsbLink with a
 * PrintingDevice, and Bluetooth by a PrintingDevice fed through Robolectric's socket shadow.
 */
package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.finish;
import static com.norvazo.app.pdemo.ScreenHelper.message;
import static com.norvazo.app.pdemo.ScreenHelper.printSample;
import static com.norvazo.app.pdemo.ScreenHelper.saveWiFi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

import device.Device;
import device.DiscoveryResponder;
import device.NetworkStandIn;
import device.PrintingDevice;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import link.UsbLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import port.PortFactory;

/** The Settings screen, driven by taps and typed text against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends WithFreshSession {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests change this adapter's shadow: device() enables it, and individual tests switch it
	 * off or give it bonded devices.
	 */
	private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

	/**
	 * Runs before each test and makes every interface choice reachable: Wi-Fi and Bluetooth
	 * features, Bluetooth connect and scan permissions, and an enabled adapter.
	 */
	@Before
	public void device() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(adapter).setEnabled(true);
	}

	@Test
	public void eachRowChoiceIsShownSavedAndKeptOnReopening() {
		SettingsActivity settings = open();
		// The four choices give paper width 112 mm / 832 dots, Black Mark Paper, Shift_JIS and
		// Wi-Fi, matching the expected row texts below.
		choose(settings, 0, 2);
		choose(settings, 1, 1);
		choose(settings, 2, 5);
		choose(settings, 3, 0);
		assertEquals("832", Settings.loadPaperWidth_dots(app, "01", false));
		assertEquals("Wi-Fi", Settings.loadInterfaceType(app, "01", false));
		String[] rows = {"112 [mm] / 832 [dots]", "Black Mark Paper", "Shift_JIS", "Wi-Fi"};
		// Checking both this screen and a newly opened one shows that the rows come from saved
		// settings, not from one activity's memory.
		for (SettingsActivity screen : new SettingsActivity[] {settings, open()}) {
			for (int row = 0; row < rows.length; row++) {
				assertEquals(rows[row], ((Text2RowItem) screen.settingsItems.get(row)).getText2());
			}
		}
		// The paper width dialog of a new screen opens with position 2, the saved choice, already
		// checked.
		shadowOf((ListView) open().findViewById(R.id.demo_setting_listView01)).performItemClick(0);
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
	}

	@Test
	public void wifiCheckFromTheMenuSavesTheAddressAndTheMenuShowsIt() throws Exception {
		// The controller is kept so that the pause and resume further down can make the menu
		// refresh its row.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity menu = controller.get();
		ListView menuRows = menu.findViewById(R.id.demo_main_menu_listView1);
		shadowOf(menuRows).performItemClick(0);
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			// Builds SettingsActivity from the intent that the menu's row 0 started, so the menu
			// that tapped it stays alive.
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
					shadowOf(menu).getNextStartedActivity()).setup().get();
			choose(settings, 3, 0);
			check(settings, "127.0.0.1");
			// The check sends DLE EOT 1 (10 04 01) to the printer; awaitReceived waits up to 1000
			// ms for it.
			assertTrue(standIn.printer.awaitReceived(new byte[] {0x10, 0x04, 0x01}, 1000));
		}
		// The message is read after the server is closed; the check already finished, so the
		// dialog is still shown.
		assertEquals(app.getString(R.string.success_connection_check) + "\nWi-Fi : [ 127.0.0.1 ]", message());
		assertNull(UserSession.getInstance().getESCPOSPrinter().driver);
		assertEquals("127.0.0.1", Settings.loadPortAddress(app, "01", "Wi-Fi", false));
		// Pausing and resuming the menu makes it reload its first row from the saved address.
		controller.pause().resume();
		assertEquals("Wi-Fi : 127.0.0.1", ((Text2RowItem) menuRows.getAdapter().getItem(0)).getText2());
	}

	@Test
	public void aFailedCheckShowsTheMessageOfItsCodeAndSavesNothing() throws Exception {
		SettingsActivity settings = open();
		choose(settings, 3, 0);
		check(settings, "");
		assertTrue(message().startsWith("Illegal parameter"));
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			check(settings, "127.0.0.2");
			assertTrue(message().startsWith("Failed to connect to the printer"));
			standIn.printer.paperEnd = true;
			check(settings, "127.0.0.1");
			assertTrue(message().startsWith("The printer is offline"));
		}
		// None of the failed checks saved anything, so the address is still empty.
		assertEquals("", Settings.loadPortAddress(app, "01", "Wi-Fi", false));
	}

	@Test
	public void wifiSearchListsTheStandInAndATapChecksItsAddress() throws Exception {
		byte[] mac = {0x00, 0x01, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
		try (NetworkStandIn standIn = NetworkStandIn.start();
				DiscoveryResponder responder = new DiscoveryResponder(7303, "STANDIN PRINTER", mac)) {
			SettingsActivity settings = open();
			choose(settings, 3, 0);
			settings.searchButton.performClick();
			// The search runs on searchThread; it is joined before the list is read.
			finish(settings.searchThread);
			assertEquals(1, settings.btListView.getAdapter().getCount());
			assertEquals("[ STANDIN PRINTER ]", ((Text2RowItem) settings.btListView.getAdapter().getItem(0)).getText2());
			// The tap fills in the address field and starts a check on connectThread, which is
			// joined so the address is saved before the final assertion.
			shadowOf(settings.btListView).performItemClick(0);
			assertEquals("127.0.0.1", settings.addressEditText.getText().toString());
			finish(settings.connectThread);
		}
		assertEquals("127.0.0.1", Settings.loadPortAddress(app, "01", "Wi-Fi", false));
	}

	@Test
	public void aBluetoothTypeListsTheBondedPrintersOnly() {
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(adapter.getRemoteDevice("00:01:90:12:34:56"));
		bonded.add(adapter.getRemoteDevice("AA:BB:CC:12:34:56"));
		// Of the two bonded devices, only the one starting 00:01:90 is listed.
		shadowOf(adapter).setBondedDevices(bonded);
		SettingsActivity settings = open();
		choose(settings, 3, 2);
		assertEquals(1, settings.btListView.getAdapter().getCount());
		assertEquals("00:01:90:12:34:56", ((Text2RowItem) settings.btListView.getAdapter().getItem(0)).getText1());
	}

	@Test
	public void aBluetoothAddressCanBeTypedAfterWifi() {
		SettingsActivity settings = open();
		choose(settings, 3, 0);
		choose(settings, 3, 1);
		settings.addressEditText.setText("");
		// With item 1 chosen, hex letters are kept, so 0 and A give "0a".
		type(settings, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_A);
		assertEquals("0a", settings.addressEditText.getText().toString());
		// Switching back to Wi-Fi empties the field; B is then refused and 1 is kept, giving "1".
		choose(settings, 3, 0);
		type(settings, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1);
		assertEquals("1", settings.addressEditText.getText().toString());
	}

	@Test
	public void bluetoothOffAsksOnceToTurnItOnAndShowsItsMessage() throws Exception {
		shadowOf(adapter).setEnabled(false);
		Settings.saveInterfaceType(app, "01", "Bluetooth");
		Settings.savePortAddress(app, "01", "Bluetooth", "00:01:90:12:34:56");
		SettingsActivity settings = open();
		// Opening the screen with the adapter off starts the enable request exactly once; the
		// second read finds no further activity.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(settings).getNextStartedActivity().getAction());
		assertNull(shadowOf(settings).getNextStartedActivity());
		settings.checkButton.performClick();
		finish(settings.connectThread);
		// Both Check and Search report the adapter state in a dialog instead of failing.
		assertTrue(message().startsWith("Bluetooth is turned off"));
		settings.searchButton.performClick();
		finish(settings.searchThread);
		assertEquals(app.getString(R.string.search_not_found), message());
	}

	@Test
	public void usbCheckThenASamplePrintReachTheStandIn() throws Exception {
		// The USB host feature must be on before the screen opens.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		PrintingDevice printer = new PrintingDevice();
		UsbLink.plugIn(app, 7568, printer);
		SettingsActivity settings = open();
		choose(settings, 3, 4);
		// USB needs no address, so the check runs with an empty field and the message ends in "USB
		// : ".
		check(settings, "");
		assertEquals(app.getString(R.string.success_connection_check) + "\nUSB : ", message());
		// The same PrintingDevice is passed in so printSample reads what it received.
		assertTrue(printSample(Robolectric.buildActivity(PrintSampleActivity.class).setup().get(), printer).contains("Sample 1  Receipt No:"));
	}

	@Test
	public void insecureBluetoothCheckThenASamplePrintReachTheStandIn() throws Exception {
		PrintingDevice printer = new PrintingDevice();
		serveBluetooth(printer);
		SettingsActivity settings = open();
		choose(settings, 3, 3);
		check(settings, "00:01:90:AA:BB:07");
		assertEquals(app.getString(R.string.success_connection_check) + "\nBluetooth (Insecure) : [ 00:01:90:AA:BB:07 ]", message());
		// the check closed Robolectric's one socket; the print gets a new one
		serveBluetooth(printer);
		assertTrue(printSample(Robolectric.buildActivity(PrintSampleActivity.class).setup().get(), printer).contains("Sample 1  Receipt No:"));
	}

	@Test
	public void upIsRefusedUntilTheTypedAddressIsChecked() {
		saveWiFi();
		SettingsActivity settings = open();
		settings.addressEditText.setText("127.0.0.2");
		// Going up with a typed address that differs from the saved one is refused with the
		// tap-check message.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals(app.getString(R.string.tap_check_button), message());
		assertFalse(settings.isFinishing());
		settings.addressEditText.setText("127.0.0.1");
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps a settings row, then an item of the dialog that it opens. */
	private static void choose(SettingsActivity settings, int row, int item) {
		shadowOf((ListView) settings.findViewById(R.id.demo_setting_listView01)).performItemClick(row);
		// The item is picked from the latest dialog, which is the one the row tap opened.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
	}

	private static void check(SettingsActivity settings, String address) throws InterruptedException {
		settings.addressEditText.setText(address);
		settings.checkButton.performClick();
		// Joins the connect thread and runs its posted result, so the message dialog is on screen
		// before message() reads it.
		finish(settings.connectThread);
	}

	/** Serves Robolectric's next Bluetooth socket with the device. */
	private void serveBluetooth(Device device) throws IOException {
		// Clears the shadow state so that the next socket for this address comes with fresh
		// streams.
		ShadowBluetoothDevice.reset();
		BluetoothSocket socket = adapter.getRemoteDevice("00:01:90:AA:BB:07").createInsecureRfcommSocketToServiceRecord(PortFactory.SPP);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		// The device writes its replies into the socket's input and reads what the app sends from
		// its output, on a background thread.
		device.serveInBackground(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
	}

	private static void type(SettingsActivity settings, int... keys) {
		for (int key : keys) {
			// Both down and up are sent, so the field's key handling sees a full key press.
			settings.addressEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			settings.addressEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}
}
