/*
 * Builds the text print screen. onCreate reads the chosen file's raw bytes once into fileBytes,
 * lets CharsetInfo guess their encoding and fills the preview through loadFileText. The encoding
 * button opens a single-choice list of CharsetInfo's available charsets with the current one
 * checked, and hands the pick to DialogChoiceListener. loadFileText redecodes the same stored
 * bytes for any charset without reading the file again. The print button is wired to
 * PrintButtonClickListener, and the printer settings come from PrintScreenActivity.onStart.
 */
package com.norvazo.app.pdemo;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.CharsetInfo;
import com.norvazo.app.assist.FileUtil;
import com.norvazo.app.assist.ProgressBarDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Text print screen: shows the text file chosen in SelectFileActivity (_FILE_NAME, or _KEY_URI
 * from the document picker) in an editable preview, decoded with a guessed or chosen encoding,
 * and prints the preview through PrintTextTask.
 */
public class PrintTextActivity extends PrintScreenActivity {
	public static final String logTag = PrintTextActivity.class.getSimpleName();

	public PrintTextActivity context;
	public int lastResult;
	public int lastStatus;
	/** Copies to print. */
	public int printCount;
	public int charsetIndex;
	public String encoding;
	/**
	 * Starts empty so that a failed read below still leaves a valid array for the encoding guess
	 * and the preview.
	 */
	public byte[] fileBytes = new byte[0];
	public EditText previewEditText;
	public ProgressBarDialog progressDialog;
	public Thread printThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_text);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getIntent().getStringExtra("_ACTION_BAR_TITLE"));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		context = this;
		previewEditText = findViewById(R.id.print_text_preview_editText);
		Button printButton = findViewById(R.id.print_text_print_button);
		// The third argument tells the shared listener which screen it serves; the image, 2D code
		// and send screens pass 0, 1 and 4.
		printButton.setOnClickListener(new PrintButtonClickListener(this, printButton, 3));
		String[] charsets = CharsetInfo.getAvailableCharsets();
		// The lambda reads charsetIndex when the button is pressed, so the dialog checks the most
		// recent choice, not the one at creation.
		findViewById(R.id.print_text_encoding_button).setOnClickListener(v -> new AlertDialog.Builder(this)
				.setSingleChoiceItems(charsets, charsetIndex, new DialogChoiceListener(this, charsets, 0)).show());

		try {
			String uri = getIntent().getStringExtra("_KEY_URI");
			File file = (uri == null || uri.isEmpty()) ? new File(getIntent().getStringExtra("_FILE_NAME"))
					: FileUtil.createTmpFileFromUri(this, Uri.parse(uri));
			fileBytes = Files.readAllBytes(file.toPath());
		} catch (IOException | RuntimeException e) {
			Log.e(logTag, e.getMessage() + " - " + e.getCause());
		}
		encoding = CharsetInfo.getEncoding(fileBytes, fileBytes.length);
		// indexOf gives -1 when the guessed name is not in the list, and the dialog then opens
		// with no row checked.
		charsetIndex = Arrays.asList(charsets).indexOf(encoding);
		loadFileText(encoding);
	}

	/** Shows the file's text decoded with the given charset. */
	public final void loadFileText(String charsetName) {
		// Decoding works on the stored bytes, not on the edited preview, so switching the charset
		// replaces any edits made in the text field.
		previewEditText.setText(new String(fileBytes, java.nio.charset.Charset.forName(charsetName)));
	}
}
