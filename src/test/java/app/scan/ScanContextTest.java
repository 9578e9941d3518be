/*
 * Runs ScanContext.search for a LAN search (mode 0) and a Bluetooth search (mode 1) under
 * Robolectric. Each test checks the status code that search writes into status[0] and the static
 * ScanContext.devices array it leaves behind. A system property, set once per class, points the
 * LAN search at loopback. Most searches run on a worker thread that is joined with a limit. In the
 * discovery test, the test thread sends the broadcasts and idles the main looper until the worker
 * ends. Both test devices carry the imaging class, yet only the printer is kept.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import app.discovery.InterfaceDiscovery;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScanContextTest {

	/**
	 * Set before any ScanContext is built, so every LAN search in the class targets loopback.
	 */
	@BeforeClass
	public static void searchOnLoopback() {
		System.setProperty(ScanContext.TARGET_PROPERTY, "127.0.0.1");
	}

	/** Starts one search on a worker thread of its own, as the Settings screen does. */
	private static Thread start(int mode, int seconds, int[] status) {
		ScanContext scan = new ScanContext();
		scan.context = RuntimeEnvironment.getApplication();
		// search writes its result into status[0] of the caller's array, and the caller reads it
		// after the thread ends.
		Thread worker = new Thread(() -> scan.search(mode, seconds, status));
		worker.start();
		return worker;
	}

	/** Waits at most 10 s, so a search that hangs fails instead of stopping the run. */
	private static int search(int mode, int seconds) throws InterruptedException {
		int[] status = new int[1];
		// join returns after the limit whether or not the worker has finished, and status[0] holds
		// 0 until search writes to it.
		start(mode, seconds, status).join(10000);
		return status[0];
	}

	@Test
	public void lanSearchWithNoAnswerGives1106() throws Exception {
		// Wi-Fi not connected: no MAC address for the W-IP request
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The connection info is a WifiInfo with a null MAC address, so the LAN search has no
		// address to send.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(null);
		shadowOf(wifi).setConnectionInfo(info);
		// Mode 0 for 1 second: nothing answers on loopback, so search reports 1106 and the device
		// list is empty.
		assertEquals(1106, search(0, 1));
		assertEquals(0, ScanContext.devices.length);
		// an SLP reply shorter than its 20-byte header
		assertEquals("", InterfaceDiscovery.parseDevice("127.0.0.1", new byte[] {1, 2}).name);
	}

	@Test
	public void bluetoothSearchListsBondedPrintersOnly() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(device(adapter, "00:01:90:12:34:56", "Printer"));
		bonded.add(device(adapter, "AA:BB:CC:12:34:56", "Headset"));
		shadowOf(adapter).setBondedDevices(bonded);
		// Mode 0 seconds lists bonded devices only: the headset is left out and the printer is
		// kept with its address and name.
		assertEquals(0, search(1, 0));
		assertEquals(1, ScanContext.devices.length);
		assertEquals("00:01:90:12:34:56", ScanContext.devices[0].address);
		assertEquals("Printer", ScanContext.devices[0].name);
		// again on a thread that already has a looper, here the test's own
		int[] status = new int[1];
		ScanContext scan = new ScanContext();
		scan.context = RuntimeEnvironment.getApplication();
		// Called directly on the test thread, without the start helper and its join.
		scan.search(1, 0, status);
		assertEquals(0, status[0]);
	}

	@Test
	public void bluetoothSearchListsAsManyBondedPrintersAsFit() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		// The loop runs MAX_DEVICES + 1 times, one printer more than the list holds. i >> 8 and i
		// & 0xFF split i into the last two address bytes, so i = 300 (0x12C) gives
		// 00:01:90:00:01:2C.
		for (int i = 0; i <= ScanContext.MAX_DEVICES; i++) {
			bonded.add(device(adapter, String.format("00:01:90:00:%02X:%02X", i >> 8, i & 0xFF), "Printer"));
		}
		shadowOf(adapter).setBondedDevices(bonded);
		assertEquals(0, search(1, 0));
		// The extra printer is dropped without an error: the status is 0 and exactly MAX_DEVICES
		// entries remain.
		assertEquals(ScanContext.MAX_DEVICES, ScanContext.devices.length);
	}

	@Test
	public void bluetoothDiscoveryKeepsPrintersOnly() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Application app = RuntimeEnvironment.getApplication();
		int[] status = new int[1];
		Thread worker = start(1, 1, status);
		// Waits until search has registered its receiver, since a broadcast sent before that would
		// reach no receiver.
		while (shadowOf(app).getRegisteredReceivers().isEmpty()) {
			Thread.sleep(10);
		}
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter, "00:01:90:12:34:56", "Printer")));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter, "AA:BB:CC:12:34:56", "Headset")));
		// Broadcasts are delivered on the main looper, which only this thread idles, so it idles
		// in 50 ms steps until the worker finishes.
		while (worker.isAlive()) {
			ShadowLooper.idleMainLooper();
			worker.join(50);
		}
		assertEquals(0, status[0]);
		assertEquals(1, ScanContext.devices.length);
		assertEquals("00:01:90:12:34:56", ScanContext.devices[0].address);
	}

	@Test
	public void bluetoothOffGives1007() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With the adapter off, both the bonded listing (0 s) and a discovery (10 s) give 1007.
		assertEquals(1007, search(1, 0));
		assertEquals(1007, search(1, 10));
	}

	/**
	 * Returns the adapter's device for the address with the given name and a BluetoothClass of
	 * major class IMAGING, built by reflection from its int constructor.
	 */
	private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
		return device;
	}
}
