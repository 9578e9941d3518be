package com.norvazo.app.pdemo;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

/**
 * 2D code print screen: the text, module size, error correction and alignment are read from the
 * views by PrintQrCodeTask, which prints spareInt1 copies; spareInt2 keeps the connect result and
 * spareInt3 the print result.
 */
public class PrintQRcodeActivity extends AppCompatActivity {
	public static final String logTag = PrintQRcodeActivity.class.getSimpleName();

	public PrintQRcodeActivity activity;
	public String interfaceType;
	public String portAddress;
	public String characterSet;
	public String paperType;
	public boolean keepConnection;
	public int spareInt1;
	public int spareInt2;
	public int spareInt3;
	public Spinner moduleSizeSpinner;
	public Spinner errorCorrectionSpinner;
	public Spinner alignSpinner;
	public ProgressBarDialog progressDialog;
	public Thread worker;
	public CitizenPrinter printer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_qrcode);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.activity_title_qr));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		activity = this;
		moduleSizeSpinner = findViewById(R.id.print_qrcode_module_size_spinner);
		errorCorrectionSpinner = findViewById(R.id.print_qrcode_error_correction_spinner);
		alignSpinner = findViewById(R.id.print_qrcode_alignment_spinner);
		Button printButton = findViewById(R.id.print_qrcode_print_button);
		printButton.setOnClickListener(new PrintButtonClickListener(this, printButton, 1));
	}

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

	public final int openConnection(String interfaceType, String portAddress) {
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
