package tasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.discovery.BluetoothScanner;

/**
 * Receives the Bluetooth discovery broadcasts of one BluetoothScanner run: each found device is
 * kept once in foundDevices, and the end of discovery ends the run.
 */
public final class ScanTask extends BroadcastReceiver {
	public final BluetoothScanner scanner;

	/**
	 * @param kind tag the SDK passes (2); it does not change the receiver
	 */
	public ScanTask(int kind, BluetoothScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			// A broadcast without a device is ignored.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The contains check keeps each device once, even when ACTION_FOUND reports it again.
			if (device != null && !scanner.foundDevices.contains(device)) {
				scanner.foundDevices.add(device);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
			// The end of discovery clears both flags, so a run that is waiting to stop ends as
			// well.
			scanner.running = false;
			scanner.waitingForStop = false;
		}
	}
}
