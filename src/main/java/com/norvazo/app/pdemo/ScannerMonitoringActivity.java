/*
 * Shows a scanner's incoming data and its online or offline state, connecting over the interface
 * chosen in the saved session. onStart builds a fresh ConnectableDevice with timeouts, a file
 * logger and two callbacks, and resets the status view. onResume opens the connection with a mode
 * number picked from the interface type and shows a result dialog on failure; onPause closes it.
 * Status callbacks are handed to the UI thread through runOnUiThread. The code relies on the order
 * onStart, onResume, onPause, since scanner and interfaceType are set in onStart before onResume
 * reads them.
 */
package com.norvazo.app.pdemo;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.norvazo.app.assist.UserSession;

import androidx.appcompat.app.AppCompatActivity;

import app.diagnostics.FileLogger;
import citizen.printer.ConnectableDevice;
import citizen.printer.DataEventHandler;
import citizen.printer.StatusListener;
import printer.ConnectionListener;

import java.util.Objects;

public class ScannerMonitoringActivity extends AppCompatActivity {

	public static final int CLASS_INIT;

	// Member
	public String interfaceType;
	public String portAddress;

	/**
	 * Set to this in onCreate; used as the Context for session loading, colour lookup and the
	 * result dialog.
	 */
	public ScannerMonitoringActivity activity;

	/**
	 * Replaced with a new device on every onStart; null before the first onStart, which is why
	 * onPause and onResume check it.
	 */
	public ConnectableDevice scanner;

	/** EditText for scan data */
	public AppCompatEditText scanDataEditText;

	/** EditText for scan status */
	public AppCompatEditText scanStatusEditText;

	/**
	 * Receives scan data; attached to each new device in onStart.
	 */
	public final DataEventHandler dataListener = new ScannerDataListener(this);

	public final StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusUpdateEvent(int statusEventCode) {
			int statusText;
			int statusBackgroundColor;

			// 2001: online, 2002: offline, other events are ignored
			switch (statusEventCode) {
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
			// Only reached for the two known codes. runOnUiThread runs the StatusRunnable at once
			// if already on the UI thread, otherwise it queues it there.
			ScannerMonitoringActivity.this.runOnUiThread(new StatusRunnable(ScannerMonitoringActivity.this, statusText, statusBackgroundColor));
		}
	};

	static {
		CLASS_INIT = 0;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onCreate(android.os.Bundle)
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
		ActionBar abar = getSupportActionBar();
		// The support action bar can be absent, depending on the theme, so the title and the up
		// button are set only when it exists.
		if (abar != null) {
			abar.setTitle(getString(R.string.peripheral_scanner_monitoring));

			// show back button
			abar.setDisplayShowTitleEnabled(true);
			abar.setDisplayHomeAsUpEnabled(true);
		}

		activity = this;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see androidx.appcompat.app.AppCompatActivity#onStart()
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
		ConnectableDevice connection = new ConnectableDevice();
		connection.timeout = 4000;
		connection.readTimeout = 8000;
		connection.writeTimeout = 8000;
		connection.errorMessage = "";
		connection.statusEvents = new ConnectionListener(connection);
		connection.dataEvents = new ConnectionListener(connection);
		connection.listener = null;
		connection.statusListener = null;
		connection.logger = null;
		// The logger is stored on the device before the callbacks are set, so every later logCall
		// and logResult, including those in onPause, reach it through scanner.logger.
		FileLogger logger = new FileLogger("CSJPOSLibS");
		connection.logger = logger;
		scanner = connection;

		// set callback
		if (logger.enabled) {
			logger.logCall("setDataEventCallback", "[DataListener]");
		}
		connection.listener = dataListener;
		if (logger.enabled) {
			logger.logResult("setDataEventCallback", 0);
		}
		if (logger.enabled) {
			logger.logCall("setStatusUpdateEventCallback", "[StatusListener]");
		}
		scanner.statusListener = statusListener;
		if (logger.enabled) {
			logger.logResult("setStatusUpdateEventCallback", 0);
		}

		// scan data display area
		scanDataEditText = (AppCompatEditText) findViewById(R.id.demo_scan_data_editText);
		scanDataEditText.setTextIsSelectable(true);
		// Removing the key listener makes the field read-only, while setTextIsSelectable still
		// lets the user select and copy scanned text.
		scanDataEditText.setKeyListener(null);

		// scan status display area
		scanStatusEditText = (AppCompatEditText) findViewById(R.id.demo_scan_status_editText);
		// The status shows stopped until the first online or offline event replaces it.
		scanStatusEditText.setText(R.string.scanner_status_stopped);
		scanStatusEditText.setBackgroundColor(ContextCompat.getColor(activity, R.color.scanner_status_stopped_backgroundColor));
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onStop()
	 */
	@Override
	public final void onStop() {
		super.onStop();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Closing here pairs with the connect in onResume; the device object stays in place until
		// the next onStart replaces it.
		if(scanner != null) {
			// disconnect scanner
			FileLogger logger = scanner.logger;
			if (logger.enabled) {
				logger.logCall("disconnect");
			}
			int result = scanner.close();
			if (logger.enabled) {
				logger.logResult("disconnect", result);
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onRestart()
	 */
	@Override
	public final void onRestart() {
		super.onRestart();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onResume()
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
				// Maps the interface type to the first argument of connectDevice: Wi-Fi 0,
				// Bluetooth or insecure Bluetooth 2, secure Bluetooth 1, and any other type 3 with
				// a null address.
				case "Wi-Fi":
					appendValue = 0;
					break;
				case "Bluetooth":
				case "Bluetooth (Insecure)":
					appendValue = 2;
					break;
				case "Bluetooth (Secure)":
					appendValue = 1;
					break;
				// The value logged for setContext is 0 when an activity is set; it is then
				// overwritten with 3, and the address is set to null for this path.
				default:
					// set context
					FileLogger logger = scanner.logger;
					if (logger.enabled) {
						logger.logCall("setContext", "[Context]");
					}
					if (activity != null) {
						appendValue = 0;
					}
					if (logger.enabled) {
						logger.logResult("setContext", appendValue);
					}

					appendValue = 3;
					addr = null;
			}
			// connect scanner
			appendValue = scanner.connectDevice(appendValue, addr);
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
