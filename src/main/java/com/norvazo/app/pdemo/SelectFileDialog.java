package com.norvazo.app.pdemo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Objects;

/**
 * File browser built on an AlertDialog item list. Tapping a directory opens it again unless
 * directory selection is turned on.
 */
public class SelectFileDialog extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	/** context of this dialog */
	public final Context context;

	/** file names */
	public String[] fileNames;
	/** current directory */
	public File currentDirectory;
	/** selected file index */
	public int selectedIndex = (-1);
	/** file array */
	public File[] files;
	/** listener class */
	public onSelectFileDialogListener selectFileListener = null;
	/** directory select flag */
	public boolean directorySelect = false;


	public interface onSelectFileDialogListener {
		void onClickSelectFile(File file);
	}

	public SelectFileDialog(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onClick(DialogInterface dialog,  int which) {
		// get selected file name
		this.selectedIndex = which;

		if(files != null && this.selectFileListener != null) {
			File file = null;
			// The "../" row, present only when a parent exists, goes up one directory.
			if("../".equals(this.fileNames[which])) {
				file = this.currentDirectory.getParentFile();
			} else {
				file = new File( this.currentDirectory.getAbsolutePath() + "/" + this.fileNames[which]);
			}
			
			// open the directory unless directory selection is enabled
			if(file != null && file.isDirectory() && !isDirectorySelect()) {
				// Both the title and the path come from the directory that was tapped.
				this.show(file.getAbsolutePath(), file.getPath());
			} else {
				Objects.toString(file);
				this.selectFileListener.onClickSelectFile(file);
			}
		}
	}

	/**
	 * Show file selector dialog
	 * 
	 * @param directoryPath Target directory to show file selector dialog
	 * @param title (Title for dialog)
	 */
	public void show(String directoryPath, String title) {

		File dir =                   new File(directoryPath);
		if((!dir.exists())) {
			// A directory that does not exist falls back to external storage, and the title is
			// changed to match.
			String sdcard = directoryPath = Environment.getExternalStorageDirectory().getPath();
			title = sdcard;
		}
		try {
			this.currentDirectory = new File(directoryPath);
			this.files = (new File(directoryPath)).listFiles();
			// listFiles() returns null for an unreadable directory. The listener then receives
			// null instead of a dialog being shown.
			if(this.files == null) {
				// call listener
				if(this.selectFileListener != null) {
					this.selectFileListener.onClickSelectFile(null);
				}
			} else {
				// One extra slot is reserved at index 0 for "../" when the directory has a parent,
				// so fileNames is shifted by one compared with files.
				int files_offset = ((this.currentDirectory.getParentFile() != null) ? 1 : 0);
				this.fileNames = new String[this.files.length + files_offset];
				
				// - add parent directory
				int fi = 0;
				if(files_offset > 0) {
					this.fileNames[fi++] = "../";
				}
				for(File file : this.files) {
					// A trailing "/" marks directories. onClick rebuilds the path from this name,
					// so directories resolve correctly.
					this.fileNames[fi++] = (file.isDirectory() ?  file.getName() + "/" : file.getName());
				}
				// dialog title, items, item click listener and icon
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				builder.setTitle(title);
				builder.setItems(this.fileNames, this);
				builder.setIcon(R.drawable.k_menu_archive);
				builder.show();
			}
		} catch(Exception e) {
			// Exceptions are swallowed. No dialog is shown and the listener is not called.
			e.getMessage();
			Objects.toString(e.getCause());
		}
	}

	/**
	 * Get selected file name
	 * 
	 * @return selected file name. If not selected, return empty string
	 */
	public String getSelectedFileName() {
		// This returns the displayed name, which may be "../" or end with "/".
		return (this.selectedIndex < 0 ? "" : this.fileNames[this.selectedIndex]);
	}

	/**
	 * @return directory select flag
	 */
	public boolean isDirectorySelect() {
		return this.directorySelect;
	}

	/* (!Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Set directory select flag
	 * 
	 * @param directorySelect set flag. If true is set, this dialog can to choice directory; If false is set, can not to choice directory.
	 */
	public void setDirectorySelect(boolean directorySelect) {
		this.directorySelect = directorySelect;
	}

	/**
	 * @param listener listener class for onClick event
	 */
	public void setOnSelectFileDialogListener(onSelectFileDialogListener listener) {
		this.selectFileListener = listener;
	}
}
