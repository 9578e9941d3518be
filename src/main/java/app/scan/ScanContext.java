package app.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import app.discovery.BluetoothScanner;
import app.discovery.FoundDevice;
import app.discovery.DeviceSearchTask;
import app.discovery.SlpNode;

/**
 * Runs one printer search (DeviceSearchTask) and keeps what it found in {@link #devices}.
 */
public final class ScanContext {
	/**
	 * System property that points every LAN search at one address, such as 127.0.0.1 for runs and
	 * tests; unset, each protocol uses the code's own broadcast or multicast address.
	 */
	public static final String TARGET_PROPERTY = "pdemo.search.target";
	/**
	 * Sizes both output arrays, so one search returns at most 256 entries, and a LAN search that
	 * finds more copies none.
	 */
	public static final int MAX_DEVICES = 256;
	// devices found by the last search that returned 0
	public static FoundDevice[] devices = new FoundDevice[0];
	public Context context;

	/**
	 * Searches on the calling thread. mode 0 is LAN, 1 or 2 Bluetooth; seconds is the search
	 * time (0 lists the bonded Bluetooth devices). result[0] receives the status code.
	 */
	public final void search(int mode, int seconds, int[] result) {
		DeviceSearchTask task = new DeviceSearchTask();
		task.context = this;
		task.mode = mode;
		task.depth = seconds;
		task.addresses = new String[MAX_DEVICES];
		task.devices = new FoundDevice[MAX_DEVICES];
		task.counts = new int[1];
		// Runs on the calling thread and blocks until the search ends; the LAN waits have no upper
		// limit.
		task.run();
		result[0] = task.result;
		// The min keeps the copy within the 256-entry array, because a LAN count can exceed what
		// was actually copied.
		int count = Math.min(task.counts[0], MAX_DEVICES);
		// Any non-zero result replaces the previous devices with an empty array.
		devices = new FoundDevice[task.result == 0 ? count : 0];
		System.arraycopy(task.devices, 0, devices, 0, devices.length);
	}

	/**
	 * Bluetooth discovery for the given seconds; found devices pass BluetoothScanner's address
	 * prefix filter. Returns 0, 1006 no context, 1007 Bluetooth off, 1008 no adapter, 1106 none
	 * found, 1104 discovery failed.
	 */
	public final int scan_LowLatency(int seconds, String[] outAddresses, FoundDevice[] outDevices,
			int[] outCounts) {
		if (context == null) return 1006;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return 1008;
		if (!adapter.isEnabled()) return 1007;
		BluetoothScanner scanner = new BluetoothScanner(context);
		scanner.bluetoothAdapter = adapter;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before startDiscovery so no ACTION_FOUND broadcast is missed.
		context.registerReceiver(scanner.scanTask, filter);
		// scanTimeout stays 2000 (error) when discovery does not start
		if (adapter.startDiscovery()) {
			scanner.scanTimeout = 0;
			scanner.running = true;
			scanner.waitingForStop = true;
		}
		scanner.startTime = System.currentTimeMillis();
		// The wait ends when running clears or the time runs out; an interrupt ends it early.
		while (scanner.running && !scanner.hasTimedOut(seconds)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		scanner.stopScan();
		context.unregisterReceiver(scanner.scanTask);
		int[] status = new int[1];
		BluetoothDevice[] found = scanner.getFoundDevices(status);
		// The count is capped by both output arrays, so extra devices are dropped.
		int count = Math.min(found.length, Math.min(outAddresses.length, outDevices.length));
		for (int i = 0; i < count; i++) {
			outAddresses[i] = found[i].getAddress();
			outDevices[i] = new FoundDevice();
			outDevices[i].address = found[i].getAddress();
			outDevices[i].name = found[i].getName();
		}
		outCounts[0] = count;
		// Maps scanner status 0 to 0, 1500 to 1106 and any other value to 1104.
		return status[0] == 0 ? 0 : status[0] == 1500 ? 1106 : 1104;
	}

	/** SLP replies as search results: kind holds the IP address, as for the other LAN protocols. */
	public static FoundDevice[] convert(SlpNode[] nodes) {
		// A null array yields an empty result rather than an exception.
		FoundDevice[] out = new FoundDevice[nodes == null ? 0 : nodes.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = new FoundDevice();
			out[i].kind = nodes[i].address;
			out[i].address = nodes[i].macAddress;
			out[i].name = nodes[i].name;
		}
		return out;
	}

	/** The address a LAN search sends to: the setting's, else the code's own. */
	public static String target(String address) {
		// getProperty returns the default when the property is unset, so target(null) is null
		// exactly then.
		return System.getProperty(TARGET_PROPERTY, address);
	}

	/** The local addresses a LAN search opens sockets on: the setting's, else those found. */
	public static String[] localAddresses(String[] found) {
		String address = target(null);
		// When the property is set, one socket is opened on that address only, whatever interfaces
		// exist.
		return address == null ? found : new String[] {address};
	}
}
