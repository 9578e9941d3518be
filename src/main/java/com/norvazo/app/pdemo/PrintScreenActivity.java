package com.norvazo.app.pdemo;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

/**
 * What the text, 2D code, image and send-data screens share: the saved printer settings, read in
 * onStart, the connect by interface name that their print tasks call, and Up closing the screen.
 */
public abstract class PrintScreenActivity extends AppCompatActivity {
	public String interfaceType;
	public String portAddress;
	public String characterSet;
	public String paperType;
	public boolean keepConnection;
	public CitizenPrinter printer;

	@Override
	public void onStart() {
		super.onStart();
		UserSession session = UserSession.getInstance();
		session.loadPreferencesAll(this, "01", false);
		interfaceType = session.getInterfaceType();
		portAddress = session.getPortAddress();
		characterSet = session.getCharacterSet();
		paperType = session.getPaperType();
		keepConnection = session.isKeepConnection();
	}

	public final int connectPrinter(String interfaceType, String portAddress) {
		switch (interfaceType) {
			case "Bluetooth (Insecure)":
			case "Bluetooth": return printer.connectPrinter(2, portAddress);
			case "Bluetooth (Secure)": return printer.connectPrinter(1, portAddress);
			case "Wi-Fi": return printer.connectPrinter(0, portAddress);
			default:
				printer.setContext(this);
				return printer.connectPrinter(3, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
