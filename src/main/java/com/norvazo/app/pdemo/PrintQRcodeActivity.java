package com.norvazo.app.pdemo;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.norvazo.app.assist.ProgressBarDialog;

/**
 * 2D code print screen: the text, module size, error correction and alignment are read from the
 * views by PrintQrCodeTask, which prints printCount copies; connectResult keeps the connect result and
 * printResult the print result.
 */
public class PrintQRcodeActivity extends PrintScreenActivity {
	public static final String logTag = PrintQRcodeActivity.class.getSimpleName();

	public PrintQRcodeActivity activity;
	public int printCount;
	public int connectResult;
	public int printResult;
	public Spinner moduleSizeSpinner;
	public Spinner errorCorrectionSpinner;
	public Spinner alignSpinner;
	public ProgressBarDialog progressDialog;
	public Thread worker;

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

	public final int openConnection(String interfaceType, String portAddress) {
		return connectPrinter(interfaceType, portAddress);
	}
}
