/*
 * Builds the image print screen. onCreate reads the launch extras, decides between printing and
 * registering, loads the chosen image into bitmap and shows it as the preview. The print button's
 * work goes to PrintButtonClickListener with this screen as its owner. openConnection forwards to
 * the inherited connectPrinter, which uses the interface and address that
 * PrintScreenActivity.onStart loads. Of the public fields, onCreate sets activity, isRegistration,
 * nvKeyCode, bitmapFile, bitmap and modeSpinner, and leaves the rest at their defaults.
 */
package com.norvazo.app.pdemo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.norvazo.app.assist.FileUtil;
import com.norvazo.app.assist.ProgressBarDialog;

import java.io.File;
import java.io.IOException;

/**
 * Image print screen for the image chosen in SelectFileActivity (_FILE_NAME, or _KEY_URI from the
 * document picker). Opened with _FUNCTION equal to the register button's text, it stores the
 * image as NV image _NV_KEY_CODE instead of printing it (PrintImageTask).
 */
public class PrintImageActivity extends PrintScreenActivity {
	public static final String logTag = PrintImageActivity.class.getSimpleName();

	public PrintImageActivity activity;
	public boolean isRegistration;
	public int nvKeyCode;
	public int printCount;
	public int connectResult;
	public int printResult;
	public File bitmapFile;
	public Bitmap bitmap;
	public Spinner modeSpinner;
	public ProgressBarDialog progressDialog;
	public Thread worker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_image);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getIntent().getStringExtra("_ACTION_BAR_TITLE"));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		activity = this;
		modeSpinner = findViewById(R.id.print_image_mode_spinner);
		Button printButton = findViewById(R.id.print_image_print_button);
		// The third argument tells the shared listener which screen it serves; the 2D code, text
		// and send screens pass 1, 3 and 4.
		printButton.setOnClickListener(new PrintButtonClickListener(this, printButton, 0));

		// Registration is chosen by comparing the _FUNCTION extra with the button's own text
		// resource, so the caller must pass exactly that string; a missing extra gives false.
		isRegistration = getString(R.string.regist_button).equals(getIntent().getStringExtra("_FUNCTION"));
		if (isRegistration) {
			printButton.setText(R.string.regist_button);
		}
		String keyCode = getIntent().getStringExtra("_NV_KEY_CODE");
		// Without _NV_KEY_CODE the key code is 0.
		nvKeyCode = (keyCode == null) ? 0 : Integer.parseInt(keyCode);
		try {
			String uri = getIntent().getStringExtra("_KEY_URI");
			// A non-empty _KEY_URI takes precedence and is copied to a temporary file; otherwise
			// _FILE_NAME is used as a path, and if that is missing too, new File(null) throws a
			// NullPointerException that the catch below logs.
			bitmapFile = (uri == null || uri.isEmpty()) ? new File(getIntent().getStringExtra("_FILE_NAME"))
					: FileUtil.createTmpFileFromUri(this, Uri.parse(uri));
			// decodeFile returns null for a file it cannot decode; then, as after a caught
			// exception, bitmap stays null and the preview below stays empty.
			bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
		} catch (IOException | RuntimeException e) {
			Log.e(logTag, e.getMessage() + " - " + e.getCause());
		}
		((ImageView) findViewById(R.id.print_image_preview_imageView)).setImageBitmap(bitmap);
	}

	public final int openConnection(String interfaceType, String portAddress) {
		return connectPrinter(interfaceType, portAddress);
	}
}
