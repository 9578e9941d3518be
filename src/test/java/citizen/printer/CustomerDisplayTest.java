/*
 * Builds a CustomerDisplay with its fields set by hand, then checks the codes it returns over LAN:
 * a TCP link that fails after SNMP reports the display free, calls made without a session, an
 * address that does not parse, a second connect, and a port closed under an open session. Over
 * Bluetooth, it connects first with the adapter off and then against a Device that serves the
 * socket's streams.
 */
package citizen.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import app.diagnostics.FileLogger;
import device.Device;
import device.NetworkStandIn;
import device.SnmpAgent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import port.PortFactory;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

	/** Sets the fields up as the peripheral control screen does. */
	private static CustomerDisplay display() {
		CustomerDisplay display = new CustomerDisplay();
		display.timeout = 4000;
		display.writeTimeout = 8000;
		display.readTimeout = 8000;
		display.errorMessage = "";
		display.encoding = "";
		display.logger = new FileLogger("CSJPOSLibD");
		return display;
	}

	@Test
	public void failsToConnectWhereNothingListensAndMapsALostLinkToOffline() throws Exception {
		CustomerDisplay display = display();
		// A shorter connect timeout, so the failing connect returns sooner.
		display.timeout = 1000;
		try (SnmpAgent agent = new SnmpAgent(161)) {
			// SNMP tells the display is free, but nothing listens on its TCP port
			agent.values.put(NetworkStandIn.DISPLAY_OID, 0);
			// SNMP answers 0 for the display, but the TCP connect fails, so the result is 1003.
			assertEquals(1003, display.connectDisplay(0, "127.0.0.1"));
		}
		// There is no session, so both calls give 1002.
		assertEquals(1002, display.clearDisplay());
		assertEquals(1002, display.close());
		// An octet above 255 is refused with 1101.
		assertEquals(1101, display.connectDisplay(0, "127.0.0.256"));
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			assertEquals(0, display.connectDisplay(0, "127.0.0.1"));
			assertEquals(1001, display.connectDisplay(0, "127.0.0.1"));
			((port.PrinterPort) display.device.port).close((byte) 8);
			// The port was closed under the open session, so writing text gives 1102.
			assertEquals(1102, display.displayText("A", false));
		}
	}

	@Test
	public void connectsOverBluetoothWithTheSameProbe() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		CustomerDisplay display = display();
		// With the adapter off, a Bluetooth connect gives 1007.
		assertEquals(1007, display.connectDisplay(1, "00:11:22:33:44:55"));
		shadowOf(adapter).setEnabled(true);
		// Robolectric hands out one socket per run; the stand-in serves its streams
		BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(PortFactory.SPP);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		Device standIn = new Device();
		// On a background thread, the Device reads what the display writes to the socket and
		// answers through the socket's input feeder.
		standIn.serveInBackground(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		assertEquals(0, display.connectDisplay(1, "00:11:22:33:44:55"));
		assertEquals(0, display.clearDisplay());
		// clearDisplay sends these four bytes within 2 s.
		assertTrue(standIn.awaitReceived(new byte[] {0x1D, 0x49, 0x12, 0x0C}, 2000));
	}
}
