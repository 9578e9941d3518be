/*
 * Shows a list menu of customer-display, scanner and cash-drawer actions, and runs
 * customer-display sample text over the connection chosen in the stored settings. onCreate sets
 * the activity reference. onStart reloads UserSession preferences, rebuilds the rows and creates a
 * new CustomerDisplay. startTask shows a progress dialog and starts a worker thread for the chosen
 * function, while executeFunction connects the display, writes two lines of sample text, reports
 * any nonzero code in a dialog and closes the display. onDestroy waits for the worker thread and
 * then disconnects the session printer unless the keep-connection setting is on.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.diagnostics.FileLogger;
import citizen.printer.CitizenPrinter;
import citizen.printer.CustomerDisplay;
import printer.PrinterConnectionBase;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class PeripheralControlMenuActivity extends AppCompatActivity
{
	/**
	 * Resolves to the simple name PeripheralControlMenuActivity, because the anonymous Object
	 * subclass is declared inside this class and getEnclosingClass returns it.
	 */
	public static final String TAG = Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass()).getSimpleName();

	/**
	 * Only DisplaySample2 has its own case in executeFunction; every other value takes the default
	 * branch there.
	 */
	public enum PrinterFunction {
		DisplaySample1, DisplaySample2, OpenDrawer1, OpenDrawer2, GetDrawerStatus
	}

	/**
	 * Set to this in onCreate and used as the Context for preferences, USB setup and the settings
	 * intent; it is null before onCreate runs.
	 */
	public PeripheralControlMenuActivity	activity;
	public ListView 						listView;
	public ArrayList<Text2RowItem>			menuItems;
	public int 								repeatCount;
	public String 							interfaceType;
	public String 							portAddress;
	public boolean 							keepConnection;
	public int 								resultCode;
	public int								statusCode;
	public int								selectedPosition;
	/**
	 * Shown as the summary of the drawer-status row; the row copies the value at the moment
	 * onStart builds the list.
	 */
	public String 							drawerStatus = "-";
	public ProgressBarDialog 				progressDialog;
	public Thread 							workerThread;
	public CitizenPrinter 					escposPrinter;
	public CustomerDisplay 					customerDisplay;

	// Connection types: 0 Wi-Fi, 1 secure Bluetooth, 2 Bluetooth, 3 USB.
	public final int connectPrinter(String interfaceType, String portAddress) {
		// Both "Bluetooth" and "Bluetooth (Insecure)" map to type 2. "USB" and any unrecognised
		// name fall through to type 3, which first hands over the activity as context and passes
		// null instead of portAddress.
		switch (interfaceType){
			case "Bluetooth (Insecure)": return escposPrinter.connectPrinter(2, portAddress);
			case "Bluetooth (Secure)":return escposPrinter.connectPrinter(1, portAddress);
			case "Bluetooth": return escposPrinter.connectPrinter(2, portAddress);
			case "Wi-Fi": return escposPrinter.connectPrinter(0, portAddress);
			case "USB":
			default: {
				escposPrinter.setContext(activity);
				return escposPrinter.connectPrinter(3, null);
			}
		}
	}

	public final void executeFunction(PrinterFunction function)
	{
		// The fields are copied to locals once, so the whole call uses one consistent interface,
		// address and host even if the fields are reassigned while it runs.
		String interfaceType = this.interfaceType;
		String portAddress = this.portAddress;
		PeripheralControlMenuActivity host = activity;
		int result;

		// Uses the same name-to-type mapping as connectPrinter, but on the customer display; an
		// unknown name takes the USB path with a null address.
		if (customerDisplay != null) {
			switch (interfaceType) {
				case "Bluetooth (Insecure)":
				case "Bluetooth":  result = customerDisplay.connectDisplay(2, portAddress); break;
				case "Bluetooth (Secure)": result = customerDisplay.connectDisplay(1, portAddress); break;
				case "Wi-Fi": result = customerDisplay.connectDisplay(0, portAddress); break;
				case "USB":
				default: {
					// Log a setContext call: 0 when a context is present, 1101 otherwise.
					PrinterConnectionBase device = customerDisplay;
					FileLogger log = device.logger;
					if (log.enabled) log.logCall("setContext", "[Context]");
					// 1101 is the same code this method uses when customerDisplay is null.
					int contextResult = 1101;
					if (activity != null) contextResult = 0;
					if (log.enabled) log.logResult("setContext", contextResult);
					result = customerDisplay.connectDisplay(3, null);
					break;
				}
			}
		}
		else result = 1101;

		// Codes 0 and 1001 both count as a usable connection and let the sample run; any other
		// code, including 1101 when no CustomerDisplay exists, shows the result dialog and returns
		// before the disconnect block.
		if (result != 0 && 1001 != result) {
			LineDisplayStatus.showCSJPOSLibResultDialog(host, result, interfaceType, portAddress);
			return;
		}
		else {
			switch (function) {
				default: {
					// Locale.equals compares language and country, so only an exact ja_JP default
					// gets the Shift-JIS text; a default of plain ja or ja_US gets the English
					// lines.
					if (Locale.JAPAN.equals(Locale.getDefault())) {
						// Each later step runs only while result is still 0, so result ends as 0
						// or as the code of the first failing step, and every step after a failure
						// is skipped.
						result = customerDisplay.setShiftJisEncoding();
						if (result == 0) result = customerDisplay.clearDisplay();
						if (result == 0) result = customerDisplay.displayText("あんパン　　　　\\128", false);
						if (result == 0) result = customerDisplay.setCursorPosition();
						if (result == 0) result = customerDisplay.displayText("メロンパン　　　\\158", false);
					}
					else {
						result = customerDisplay.clearDisplay();
						if (result == 0) result = customerDisplay.displayText("Hamburger $1.99", false);
						if (result == 0) result = customerDisplay.setCursorPosition();
						if (result == 0) result = customerDisplay.displayText("Drink     $0.99", false);
					}

					break;
				}
				case DisplaySample2: {
					if (Locale.JAPAN.equals(Locale.getDefault())) {
						result = customerDisplay.setShiftJisEncoding();
						if (result == 0) result = customerDisplay.clearDisplay();
						if (result == 0) result = customerDisplay.displayText("ありがとうございます", false);
						if (result == 0) result = customerDisplay.setCursorPosition();
						if (result == 0) result = customerDisplay.displayText("合計　　　　　　\\286", true);
					}
					else {
						result = customerDisplay.clearDisplay();
						if (result == 0) result = customerDisplay.displayText("Thank you so much.", false);
						if (result == 0) result = customerDisplay.setCursorPosition();
						if (result == 0) result = customerDisplay.displayText("Total     $2.98", true);
					}
					break;
				}
			}
			// A failure in the sample shows the dialog but, unlike a failed connect, still falls
			// through to close the display below.
			if (result != 0) {
				LineDisplayStatus.showCSJPOSLibResultDialog(host, result, interfaceType, portAddress);
			}
		}

		if (customerDisplay != null) {
			PrinterConnectionBase device = customerDisplay;
			FileLogger log = device.logger;
			if (log.enabled) log.logCall("disconnect");
			// The close code is only logged; it is never shown to the user.
			int disconnectResult = device.close();
			if (log.enabled) log.logResult("disconnect", disconnectResult);
		}

	}

	/**
	 * The dialog is titled by interface name, and a name outside the five listed leaves the title
	 * unset. The thread is kept in workerThread so that onDestroy can wait for it.
	 */
	public final void startTask(PrinterFunction cmd) {
		progressDialog = new ProgressBarDialog(this);
		switch (interfaceType) {
			case "Bluetooth (Insecure)":
			case "Bluetooth (Secure)":
			case "Bluetooth": progressDialog.setTitle(R.string.bluetooth_label); break;
			case "USB": progressDialog.setTitle(R.string.usb_label); break;
			case "Wi-Fi": progressDialog.setTitle(R.string.wifi_label); break;
		}
		progressDialog.setMessage(getString(R.string.connect_ing));
		progressDialog.show();
		workerThread = new Thread(new TaskRunnable(this, cmd, 0));
		workerThread.start();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		try
		{
			// join blocks the calling thread until the worker ends, so the printer below is
			// disconnected only after the worker has stopped; an interrupt is only logged and the
			// disconnect still proceeds.
			if ((workerThread != null) && workerThread.isAlive()) 
				workerThread.join();
		}
		catch (InterruptedException e)
		{
			String s = e.getMessage() + " - " + e.getCause();
			Log.e(TAG, s);
		}

		// Close the printer unless the connection is kept.
		if (keepConnection)
			return;
		// Falls back to the printer held by UserSession when this activity has none set.
		if (escposPrinter == null) escposPrinter = UserSession.getInstance().getESCPOSPrinter();
		CitizenPrinter escposPrinter = this.escposPrinter;
		if (escposPrinter != null) { escposPrinter.disconnectPrinter(); }
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		UserSession session = UserSession.getInstance();
		// Relies on activity having been set in onCreate, which the Android lifecycle runs before
		// onStart.
		session.loadPreferencesAll(activity, "01", false);

		UserSession us = UserSession.getInstance();
		Integer.parseInt(us.getPaperWidth_dots());
		us.getPaperType();
		us.getCharacterSet();

		// These values are read on every onStart, so changes made in SettingsActivity apply when
		// the user returns to this screen.
		interfaceType = us.getInterfaceType();        /* Interface type */
		portAddress = us.getPortAddress();            /* Port address */

		keepConnection = us.isKeepConnection();       /* Keep connection */

		listView = (ListView) findViewById(R.id.demo_main_menu_listView1);
		menuItems = new ArrayList();

		// Rows with an empty title and icon -1 serve as section headers. The resulting positions
		// are 0 display header, 1 and 2 display samples, 3 scanner header, 4 scanner monitoring, 5
		// drawer header, 6 and 7 drawer openers, and 8 drawer status.
		menuItems.add(new Text2RowItem("", getString(R.string.peripheral_display), -1));
		menuItems.add(new Text2RowItem(getString(R.string.peripheral_display_sample1)
				, getString(R.string.peripheral_display_sample1_summary),
				R.drawable.k_menu_line_display));
		menuItems.add(new Text2RowItem(getString(R.string.peripheral_display_sample2)
				, getString(R.string.peripheral_display_sample2_summary),
				R.drawable.k_menu_line_display));

		menuItems.add(new Text2RowItem("", getString(R.string.peripheral_scanner), -1));
		// Only this row passes a fourth argument, the right-arrow drawable.
		menuItems.add(new Text2RowItem(getString(R.string.peripheral_scanner_monitoring)
				, getString(R.string.peripheral_scanner_monitoring_summary),
				R.drawable.k_menu_scanner,
				R.drawable.k_arrow_right));

		menuItems.add(new Text2RowItem("", getString(R.string.peripheral_drawer), -1));
		menuItems.add(new Text2RowItem(getString(R.string.peripheral_open_drawer1)
				, getString(R.string.peripheral_open_drawer1_summary),
				R.drawable.k_menu_drawer_open));
		menuItems.add(new Text2RowItem(getString(R.string.peripheral_open_drawer2)
				, getString(R.string.peripheral_open_drawer2_summary),
				R.drawable.k_menu_drawer_open));
		menuItems.add(new Text2RowItem(getString(R.string.peripheral_drawer_status)
				, drawerStatus,
				R.drawable.k_menu_refresh));

		Text2RowAdapter adapter;
		adapter = new Text2RowAdapter(this, R.layout.text_2_row, menuItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new ItemClickListener(this, 0));

		// A fresh CustomerDisplay is built on every onStart and replaces the previous one;
		// executeFunction uses it for every menu action.
		CustomerDisplay display = new CustomerDisplay();
		display.timeout = 4000;
		display.writeTimeout = 8000;
		display.readTimeout = 8000;
		display.errorMessage = "";
		display.encoding = "";
		display.logger = null;
		display.logger = new FileLogger("CSJPOSLibD");
		customerDisplay = display;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public final void onRestart()
	{
		super.onRestart();
	}

	@Override
	public final void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(getString(R.string.peripheral_control));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		activity = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu.FIRST is the id that onOptionsItemSelected matches to open SettingsActivity.
		int SETTINGS_ITEM_ID = Menu.FIRST;
		MenuItem settings = menu.add(0, SETTINGS_ITEM_ID, 0, R.string.activity_title_settings);
		settings.setIcon(R.drawable.k_menu_manage_holo_dark);
		settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		Intent intent;
		switch (id)
		{
		// The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
		// screen.
		case android.R.id.home:
			finish();
			return true;
		case Menu.FIRST:
			intent = new Intent(this.activity, SettingsActivity.class);
			this.activity.startActivity(intent);
			return true;
		default:
			break;
		}		
		// Any other item is left to the superclass.
		return super.onOptionsItemSelected(item);
	}

}
