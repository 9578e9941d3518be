package com.norvazo.app.pdemo;

import androidx.core.content.ContextCompat;

/**
 * Shows a scanner status event on ScannerMonitoringActivity: the status text and its background
 * colour, both resource ids. Runs on the UI thread.
 */
public final class StatusRunnable implements Runnable {
	public final ScannerMonitoringActivity activity;
	public final int statusText;
	public final int backgroundColor;

	public StatusRunnable(ScannerMonitoringActivity activity, int statusText, int backgroundColor) {
		this.activity = activity;
		this.statusText = statusText;
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void run() {
		activity.scanStatusEditText.setText(statusText);
		activity.scanStatusEditText.setBackgroundColor(ContextCompat.getColor(activity, backgroundColor));
	}
}
