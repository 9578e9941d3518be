/*
 * Builds the send-data screen. onCreate resolves the chosen file, shows its name and reads all of
 * its bytes into fileContent, which the print button's PrintButtonClickListener works from. The
 * interface settings come from PrintScreenActivity.onStart.
 */
package com.norvazo.app.pdemo;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.norvazo.app.assist.FileUtil;
import com.norvazo.app.assist.ProgressBarDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Send data screen: SendFilePrintRunnable sends the bytes of the file chosen in SelectFileActivity
 * (_FILE_NAME, or _KEY_URI from the document picker) to the printer as they are, printCount times.
 */
public class SendFileActivity extends PrintScreenActivity {
	public static final String logTag = SendFileActivity.class.getSimpleName();

	public SendFileActivity activity;
	public int printCount;
	public int connectResult;
	public int printResult;
	/**
	 * Stays empty when the file cannot be resolved or read, because the exception is caught and
	 * only logged.
	 */
	public byte[] fileContent = new byte[0];
	public ProgressBarDialog progressDialog;
	public Thread connectThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_file);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getIntent().getStringExtra("_ACTION_BAR_TITLE"));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		activity = this;
		Button printButton = findViewById(R.id.send_file_print_button);
		// Kind 4 tells the shared listener that this is the send screen; the other screens pass 0,
		// 1 and 3.
		printButton.setOnClickListener(new PrintButtonClickListener(this, printButton, 4));
		try {
			String uri = getIntent().getStringExtra("_KEY_URI");
			// A non-empty _KEY_URI takes precedence over _FILE_NAME; if neither is set, new
			// File(null) throws before the name is shown, and the catch below logs it.
			File file = (uri == null || uri.isEmpty()) ? new File(getIntent().getStringExtra("_FILE_NAME"))
					: FileUtil.createTmpFileFromUri(this, Uri.parse(uri));
			((TextView) findViewById(R.id.send_file_name_textView)).setText(file.getName());
			fileContent = Files.readAllBytes(file.toPath());
		} catch (IOException | RuntimeException e) {
			Log.e(logTag, e.getMessage() + " - " + e.getCause());
		}
	}
}
