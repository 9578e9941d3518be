package com.norvazo.app.pdemo;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvazo.app.assist.UserSession;

import connection.ConnectionWorker;

import d.r_2;

import logging.ApiLogger;

import scanning.DataEventListener;
import scanning.PrinterConnection;
import scanning.StatusUpdateListener;

import java.util.Objects;

/**
 * Scanner monitoring screen. The scanner connection is built in onStart, opened in onResume and
 * closed in onPause, so it is only connected while the screen is in the foreground.
 */
public class ScannerMonitoringActivity extends r_2 {

	public static final int CLASS_INIT;

	// Member
	public String interfaceType;
	public String portAddress;

	public ScannerMonitoringActivity activity;

	public PrinterConnection scanner;

	/** EditText for scan data */
	public AppCompatEditText scanDataEditText;

	/** EditText for scan status */
	public AppCompatEditText scanStatusEditText;

	public final DataEventListener dataListener = new DataEventListener() {
		@Override
		public void onDataEvent(byte[] data) {
			// Scan bytes come in on the connection's thread. They are decoded with the platform
			// default charset, and the widget update is posted to the UI thread.
			ScannerMonitoringActivity.this.runOnUiThread(new TaskRunnable(this, new String(data), 1));
		}
	};

	public final StatusUpdateListener statusListener = new StatusUpdateListener() {
		@Override
		public void onStatusUpdateEvent(int statusEventCode) {
			int statusText;
			int statusBackgroundColor;

			// 2001: online, 2002: offline, other events are ignored
			switch (statusEventCode) {
				// Only 2001 and 2002 change the display. Any other code returns before anything is
				// posted to the UI thread.
				case 2001:
					statusText = R.string.scanner_status_online;
					statusBackgroundColor = R.color.scanner_status_online_backgroundColor;
					break;
				case 2002:
					statusText = R.string.scanner_status_offline;
					statusBackgroundColor = R.color.scanner_status_offline_backgroundColor;
					break;
				default:
					return;
			}
			ScannerMonitoringActivity.this.runOnUiThread(new StatusRunnable(this, statusText, statusBackgroundColor));
		}
	};

	static {
		CLASS_INIT = 0;
		// This only touches the companion class so that it stays linked. It has no effect at run
		// time.
		Objects.requireNonNull(ScannerMonitoringActivity$1.class.getEnclosingClass());
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see d.r_2#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * SOFT_INPUT_STATE_* 指定可見軟鍵盤的模式。這可以是下列值之一：
		 * 
		 * 
		 * • WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED：未指定狀態，由系統選擇適當的狀態或依賴您的主題設定。
		 * • WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED：維持軟鍵盤進入時的狀態。
		 * • WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN：進入時一律為軟鍵盤隱藏。
		 * WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN：隱藏軟鍵盤。
		 * • WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE：顯示軟鍵盤。
		 * • WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE：進入時一律為軟鍵盤顯示。
		 */
		/*
		 * SOFT_INPUT_STATE_ALWAYS_HIDDEN: hide soft keyboard
		 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set content view
		setContentView(R.layout.activity_scanner_monitoring);

		// action bar
		d.b_2 abar = getSupportActionBar();
		if (abar != null) {
			abar.q(getString(R.string.peripheral_scanner_monitoring));

			// show back button
			abar.o();
			abar.n(true);
		}

		// The Activity keeps a reference to itself as the Context passed to UserSession, the
		// dialogs and color lookups.
		activity = this;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see d.r_2#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see d.r_2#onStart()
	 */
	@Override
	public final void onStart() {
		super.onStart();
		
		/* UserSession init */
		UserSession.getInstance().loadPreferencesAll(activity, "01", false);

		// get connection path
		UserSession session = UserSession.getInstance();
		interfaceType = session.getInterfaceType();
		portAddress = session.getPortAddress();

		/* scanner */
		PrinterConnection connection = new PrinterConnection();
		// The timeouts are in milliseconds: 4 s to connect, 8 s for each read and write.
		connection.connectTimeout = 4000;
		connection.readTimeout = 8000;
		connection.writeTimeout = 8000;
		connection.deviceAddress = "";
		// Each worker is given the connection it belongs to. The callbacks and the logger stay
		// null until they are assigned below.
		connection.primaryWorker = new ConnectionWorker(connection);
		connection.secondaryWorker = new ConnectionWorker(connection);
		connection.dataEventCallback = null;
		connection.statusUpdateEventCallback = null;
		connection.logger = null;
		ApiLogger logger = new ApiLogger("CSJPOSLibS");
		connection.logger = logger;
		scanner = connection;

		// set callback
		if (logger.enabled) {
			logger.logEnter("setDataEventCallback", "[DataListener]");
		}
		// The callbacks must be in place before connect() in onResume, or events that arrive early
		// would have no listener.
		connection.dataEventCallback = dataListener;
		if (logger.enabled) {
			logger.logReturn("setDataEventCallback", 0);
		}
		if (logger.enabled) {
			logger.logEnter("setStatusUpdateEventCallback", "[StatusListener]");
		}
		scanner.statusUpdateEventCallback = statusListener;
		if (logger.enabled) {
			logger.logReturn("setStatusUpdateEventCallback", 0);
		}

		// scan data display area
		scanDataEditText = (AppCompatEditText) findViewById(R.id.demo_scan_data_editText);
		scanDataEditText.setTextIsSelectable(true);
		// With a null key listener the field can no longer be edited, but its text can still be
		// selected and copied.
		scanDataEditText.setKeyListener(null);

		// scan status display area
		scanStatusEditText = (AppCompatEditText) findViewById(R.id.demo_scan_status_editText);
		// The status shows "stopped" until the first online or offline event replaces it.
		scanStatusEditText.setText(R.string.scanner_status_stopped);
		scanStatusEditText.setBackgroundColor(y.e_2.b(activity, R.color.scanner_status_stopped_backgroundColor));
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see d.r_2#onStop()
	 */
	@Override
	public final void onStop() {
		super.onStop();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see d.r_2#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(scanner != null) {
			// disconnect scanner
			ApiLogger logger = scanner.logger;
			if (logger.enabled) {
				logger.logEnter("disconnect");
			}
			// The connection is closed on every pause. onResume opens it again with the same
			// object.
			int result = scanner.disconnect();
			if (logger.enabled) {
				logger.logReturn("disconnect", result);
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see d.r_2#onRestart()
	 */
	@Override
	public final void onRestart() {
		super.onRestart();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see d.r_2#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// initialize variable
		int appendValue = 1101;
		String addr = portAddress;
		
		if(scanner != null) {
			// variable initialization by interface type
			switch (interfaceType) {
				case "Wi-Fi":
					appendValue = 0;
					break;
				case "Bluetooth":
				// The plain "Bluetooth" entry uses the same mode value as the insecure variant.
				case "Bluetooth (Insecure)":
					appendValue = 2;
					break;
				case "Bluetooth (Secure)":
					appendValue = 1;
					break;
				default:
					// set context
					ApiLogger logger = scanner.logger;
					if (logger.enabled) {
						logger.logEnter("setContext", "[Context]");
					}
					if (activity != null) {
						appendValue = 0;
					}
					if (logger.enabled) {
						logger.logReturn("setContext", appendValue);
					}

					// Any other interface type connects with mode 3 and a null address. The
					// setContext result is logged only and then overwritten.
					appendValue = 3;
					addr = null;
			}
			// connect scanner
			appendValue = scanner.connect(appendValue, addr);
		}

		// 0 and 1001 are not reported as errors
		if(appendValue != 0 && appendValue != 1001) {
			// result message
			ScannerStatus.showCSJPOSLibResultDialog(activity, appendValue, interfaceType, portAddress, new ActionClickListener(this, 2));
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
