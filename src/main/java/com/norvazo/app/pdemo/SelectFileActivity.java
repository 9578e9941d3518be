/*
 * Lists the files of an app directory named by the launching intent, with a last row for picking
 * another file through the system document picker. onCreate reads the list path, file type and
 * next activity from intent extras, fills rowItems and attaches the shared itemClickListener.
 * openFilePicker starts the picker, and its result goes to FilePickResultCallback. Without a valid
 * file type or a next activity, the screen stays empty.
 */
package com.norvazo.app.pdemo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvazo.app.assist.FileUtil;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class SelectFileActivity extends AppCompatActivity {

	/**
	 * Each constant carries the MIME filter passed to the document picker; PRN accepts any type.
	 */
	public enum FileType {

		TEXT("text/*"),
		IMAGE("image/*"),
		PRN("*/*");

		public final String mimeString;
		
		private FileType(String mimeString) {
			this.mimeString = mimeString;
		}

		/**
		 * Return FileType
		 * 
		 * @param mimeString
		 * @return FileType
		 */
		public static FileType getFileType(String mimeString) {
			for (FileType f : FileType.values()) {
				if (f.getMimeString().equals(mimeString)) {
					return f;
				}
			}
			return null;
		}

		/**
		 * Return MIME string
		 * 
		 * @return mimeString
		 */
		public String getMimeString() {
			return mimeString;
		}
	}

	public static final String _KEY_LIST_PATH_ = "_LIST_PATH";
	public static final String _KEY_FILE_TYPE_ = "_FILE_TYPE";
	public static final String _KEY_NEXT_ACTIVITY_ = "_NEXT_ACTIVITY";
	public static final String _KEY_ACTION_BAR_TITLE_ = "_ACTION_BAR_TITLE";

	public static final String _KEY_FILE_NAME_ = "_FILE_NAME";
	public static final String _KEY_URI_ = "_KEY_URI";

	public String listPath;
	public String mimeType;
	public String nextActivity;
	public String actionBarTitle;

	public static final String className = SelectFileActivity.class.getSimpleName();

	/**
	 * Filled once in onCreate with one row per plain file, then the select-other row, so that
	 * row's position equals the file count.
	 */
	public final ArrayList<Text2RowItem> rowItems = new ArrayList<>();

	public final ItemClickListener itemClickListener = new ItemClickListener(SelectFileActivity.this, 3);

	/**
	 * Registered in a field initializer, so registration happens before the activity starts, as
	 * registerForActivityResult requires.
	 */
	public final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new FilePickResultCallback(SelectFileActivity.this));

	/**
	 * Open file picker activity
	 *
	 * @param mimeType MIME TYPE
	 */
	public final void openFilePicker(String mimeType) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Asks for read access that can be made persistent, so the chosen document's URI can be
		// opened again later.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.setType(mimeType);
		filePickerLauncher.launch(intent);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see androidx.appcompat.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		setContentView(R.layout.activity_main_menu);

		// action bar
		ActionBar abar = getSupportActionBar();
		if (abar != null) {
			abar.setTitle(getString(R.string.activity_title_file_selection));

			// show back button
			abar.setDisplayShowTitleEnabled(true);
			abar.setDisplayHomeAsUpEnabled(true);
		}

		// collect data from intent
		Intent intent = getIntent();
		listPath = intent.getStringExtra(_KEY_LIST_PATH_);
		// The extra holds an enum name such as "IMAGE", not a MIME string; an unknown name makes
		// valueOf throw, the exception is swallowed, and mimeType stays null.
		try {
			String type = intent.getStringExtra(_KEY_FILE_TYPE_);
			if (type != null) {
				mimeType = FileType.valueOf(type).getMimeString();
			}
		} catch(Exception ignore) {}
		nextActivity = intent.getStringExtra(_KEY_NEXT_ACTIVITY_);

		// validation
		if(TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(nextActivity)) {
			return;
		}
		actionBarTitle = intent.getStringExtra(_KEY_ACTION_BAR_TITLE_);
		if(!TextUtils.isEmpty(actionBarTitle) && abar != null) {
			// For example, the extra "Print" gives "Print - " followed by the file-selection title
			// set above.
			abar.setTitle(actionBarTitle + " - " + abar.getTitle());
		}

		// collect fileList of directory
		File[] fArray = FileUtil.sortedFiles(FileUtil.getAppFilesDir(this, listPath));

		// make row list from fileList
		for(File f: fArray) {
			// Directories are skipped; only files get a row, showing their formatted size.
			if (!f.isDirectory()) {

				String sizeStr = FileUtil.formatFileSize(this, f);

				rowItems.add(new Text2RowItem(f.getName(), sizeStr , R.drawable.k_menu_dot, R.drawable.k_arrow_right));
			}
		}

		// Add select another file item
		rowItems.add(new Text2RowItem(getString(R.string.select_other), "", R.drawable.k_menu_archive, R.drawable.k_arrow_right));

		// adaptor setting
		Text2RowAdapter adapter = new Text2RowAdapter(this, R.layout.text_2_row, rowItems);
		ListView listView = (ListView) findViewById(R.id.demo_main_menu_listView1);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// set OnItemClickListener
		listView.setOnItemClickListener(itemClickListener);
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
	 * @see androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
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
