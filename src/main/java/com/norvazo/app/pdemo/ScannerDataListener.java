package com.norvazo.app.pdemo;

import citizen.printer.DataEventHandler;

/**
 * The scanner's data listener of ScannerMonitoringActivity (outer); TaskRunnable mode 1 reads the
 * screen from outer.
 */
public final class ScannerDataListener implements DataEventHandler {
	public final ScannerMonitoringActivity outer;

	public ScannerDataListener(ScannerMonitoringActivity outer) {
		this.outer = outer;
	}

	@Override
	public void onDataEvent(byte[] data) {
		// Scan bytes come in on the connection's thread. They are decoded with the platform
		// default charset, and the widget update is posted to the UI thread.
		outer.runOnUiThread(new TaskRunnable(this, new String(data), 1));
	}
}
