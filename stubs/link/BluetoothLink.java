// Stand-in: the Bluetooth link to a stand-in printer, a Robolectric shadow of BluetoothDevice that
// also serves the insecure RFCOMM call: it hands out the socket that Robolectric's secure call does,
// whose streams a test serves with a stand-in Device.
package link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class BluetoothLink extends ShadowBluetoothDevice {
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
