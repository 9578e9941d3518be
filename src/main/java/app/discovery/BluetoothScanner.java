/*
 * Holds the state of a Bluetooth discovery pass and turns the devices it has collected into a
 * filtered result. Devices gathered in foundDevices are copied out by getFoundDevices, which keeps
 * those whose address begins with one of the fixed macPrefixes and reports a status code through a
 * one-element array. stopScan clears running, cancels any adapter discovery in progress, then
 * waits while waitingForStop is set, giving up after one second measured from the startTime it
 * records.
 */
package app.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import tasks.ScanTask;

import java.util.ArrayList;

public final class BluetoothScanner {
    /**
     * Matched against the start of BluetoothDevice.getAddress(); filterByOui reads exactly six
     * entries, so the array must keep at least six.
     */
    public static final String[] macPrefixes = {
        "00:01:90", "00:13:7B", "74:F0:7D", "00:07:80", "88:6B:0F", "EC:1B:BD"
    };
    public final Context context;
    public volatile boolean running;
    public int retries;
    public long startTime;
    public final ArrayList foundDevices;
    public int scanTimeout;
    public volatile boolean waitingForStop;
    public BluetoothAdapter bluetoothAdapter;
    public final ScanTask scanTask = new ScanTask(2, this);

    public BluetoothScanner(Context ctx) {
        super();
        this.context = ctx;
        this.running = false;
        this.waitingForStop = false;
        this.retries = 10;
        this.startTime = 0L;
        this.scanTimeout = 2000;
        this.foundDevices = new ArrayList();
    }

    /**
     * Keeps matching devices in input order, each added once because of the break; null or empty
     * input gives an empty array, never null.
     */
    public static BluetoothDevice[] filterByOui(BluetoothDevice[] devices) {
        if (devices != null && devices.length != 0) {
            ArrayList matches = new ArrayList();
            for (BluetoothDevice device : devices) {
                String addr = device.getAddress();
                String[] prefixes = macPrefixes;
                for (int i = 0; i < 6; i++) {
                    if (addr.startsWith(prefixes[i])) {
                        matches.add(device);
                        break;
                    }
                }
            }
            return (BluetoothDevice[]) matches.toArray(new BluetoothDevice[0]);
        }
        return new BluetoothDevice[0];
    }

    public void stopScan() {
        this.running = false;
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter == null) {
            return;
        }
        if (adapter.isDiscovering()) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        // Starts the one-second wait window; hasTimedOut returns false while startTime is 0.
        this.startTime = System.currentTimeMillis();
        // Exits when waitingForStop turns false, read as volatile so a change from another thread
        // is seen, or after one second, when the flag is cleared here.
        while (this.waitingForStop) {
            if (hasTimedOut(1)) {
                this.waitingForStop = false;
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("IF1_BT01", e.getMessage());
            }
        }
    }

    public boolean hasTimedOut(int seconds) {
        // Example: startTime 10000 and seconds 1 give true from 11000 ms on.
        if (this.startTime != 0 && System.currentTimeMillis() >= this.startTime + seconds * 1000) {
            return true;
        }
        return false;
    }

    public BluetoothDevice[] getFoundDevices(int[] statusOut) {
        // statusOut needs at least one slot: 0 on success, 2000 when nothing was collected and
        // scanTimeout is nonzero, 1500 when nothing was collected with scanTimeout 0 or when no
        // collected device matches a prefix.
        statusOut[0] = 0;
        ArrayList devices = this.foundDevices;
        if (devices == null || devices.size() == 0) {
            if (this.scanTimeout == 0) {
                statusOut[0] = 1500;
            } else {
                statusOut[0] = 2000;
            }
            return new BluetoothDevice[0];
        }
        BluetoothDevice[] filtered = filterByOui((BluetoothDevice[]) devices.toArray(new BluetoothDevice[0]));
        if (filtered.length == 0) {
            statusOut[0] = 1500;
        }
        return filtered;
    }
}
