/*
 * Shows the app's main menu: a list of nine rows, each opening a screen chosen by its position,
 * with the first row showing the printer interface and address. onCreate loads the stored settings
 * under key "01" into the shared UserSession, builds the rows and asks for the runtime permissions
 * that the device's Android version needs for Bluetooth. onRequestPermissionsResult explains any
 * denial in a dialog. onResume refreshes the first row from the session each time the screen comes
 * back, and onDestroy disconnects the printer held in the session.
 */
package com.norvazo.app.pdemo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvazo.app.assist.AlertView;
import com.norvazo.app.assist.RuntimePermissionUtils;
import com.norvazo.app.assist.Text2RowAdapter;
import com.norvazo.app.assist.Text2RowItem;
import com.norvazo.app.assist.UserSession;

import citizen.printer.CitizenPrinter;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	public static final String _FOLDER_CITIZEN_ = "CITIZEN";
	public static final String _FOLDER_SAMPLE_TEXT_ = _FOLDER_CITIZEN_ + "/Text";
	public static final String _FOLDER_SAMPLE_IMAGE_ = _FOLDER_CITIZEN_ + "/Image";
	public static final String _FOLDER_SAMPLE_DATA_ = _FOLDER_CITIZEN_ + "/Data";
	/**
	 * Refers to this activity once onCreate runs, so the anonymous click listener can use it as
	 * the Intent context.
	 */
	public MainActivity		context				= null;
	public ListView		 		listView			= null;
	public Text2RowAdapter		adapter				= null;
	public ArrayList<Text2RowItem>	items				= null;
	/**
	 * Position of the last clicked row; the click handler reads the row title through it to pass
	 * on as the next screen's action bar title.
	 */
	public int							selectedPosition	= 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main_menu);

		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.app_name_short) + "  - " + getString(R.string.activity_title_main) + " -");
		}

		this.context = this;

		UserSession session = UserSession.getInstance();
		// Loaded in onCreate, so onResume, which runs afterwards, shows the stored interface and
		// address in the first row.
		session.loadPreferencesAll(context, "01", false);

		this.items = new ArrayList<>();
		// The order of these rows must match the case numbers in itemClickListener, from row 0 for
		// settings to row 8 for peripheral control. The four-argument constructor gives each row
		// an icon and an arrow, so every row is enabled.
		this.items.add(new Text2RowItem(getString(R.string.activity_title_settings), "", R.drawable.k_menu_manage, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_sample), "", R.drawable.k_sample_print, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_text), "", R.drawable.k_menu_text, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_qr), "", R.drawable.k_qrcode, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_image), "", R.drawable.k_menu_gallery, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_logo), "", R.drawable.k_menu_gallery_add, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_web), "", R.drawable.ic_menu_search, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.activity_title_send), "", R.drawable.k_menu_send, R.drawable.k_arrow_right));
		this.items.add(new Text2RowItem(getString(R.string.peripheral_control), "", R.drawable.k_menu_peripheral, R.drawable.k_arrow_right));

		adapter = new Text2RowAdapter(
				this,
				R.layout.text_2_row,
				items);
		listView = (ListView) findViewById(R.id.demo_main_menu_listView1);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);


		// Runtime permissions relation
		// Permissions required to use Bluetooth functions.
		ArrayList<String> permissionList = new ArrayList<>();
		// Only one branch applies: API 31 and newer need Bluetooth scan and connect, API 29-30
		// need fine location, API 23-28 need coarse location, and older versions add nothing to
		// the list.
		if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {        // API 31
			permissionList.add("android.permission.BLUETOOTH_SCAN");
			permissionList.add("android.permission.BLUETOOTH_CONNECT");
		} else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {    // API 29
			permissionList.add("android.permission.ACCESS_FINE_LOCATION");
		} else if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {    // API 23
			permissionList.add("android.permission.ACCESS_COARSE_LOCATION");
		}

		String[] permissions = permissionList.toArray(new String[0]);
		if (!RuntimePermissionUtils.checkPermissions(this, permissions)) {
			// The request code 1234 is what onRequestPermissionsResult checks to recognise the
			// answer to this request.
			RuntimePermissionUtils.requestPermissions(this, permissions, 1234);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing, and the event is marked as handled;
		// FinishListener finishes the activity when its button is pressed. Other keys return false
		// without going to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertView.show(this, 0, 0, R.string.question_exit, new FinishListener(), true);
			return true;
		}
		return false;
	}



	/////////////////////////////////////////////////////////////////////////////////////////
	// Runtime permissions relation

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Callback received when a permissions request has been completed.
		if (requestCode == 1234) {
			boolean finallyChecked = true;
			boolean shouldShowRequestPermissionRationale = true;

			// grantResults and permissions are parallel arrays, so index ii names the permission
			// whose result is being checked.
			for (int ii = 0; ii < grantResults.length; ii++) {
				String[] targetPermissions = {permissions[ii]};
				boolean result = grantResults[ii] == PackageManager.PERMISSION_GRANTED;
				boolean showRational = RuntimePermissionUtils.shouldShowRationale(this, targetPermissions);

				if (grantResults[ii] != PackageManager.PERMISSION_GRANTED) {
					finallyChecked = false;

					// One denied permission for which no rationale should be shown is enough to
					// choose the second dialog; for example, two denials where only one can still
					// show a rationale lead to the never-ask-again message.
					if (!RuntimePermissionUtils.shouldShowRationale(this, new String[]{permissions[ii]})) {
						shouldShowRequestPermissionRationale = false;
					}
				}
			}
			if (!finallyChecked) {
				if (shouldShowRequestPermissionRationale) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setTitle(R.string.permission_denied);
					builder.setMessage(R.string.permission_please_allow);
					// Not cancelable, so the dialog is closed only through its OK button, whose
					// listener receives the permissions that were requested.
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, new PermissionDialogListener(this, permissions));
					builder.create().show();
				} else {
					// Displayed when authority is set to reject
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setTitle(R.string.permission_denied);
					builder.setMessage(R.string.permission_never_ask_again_checked);
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, new ActionClickListener(this, 0));
					builder.create().show();
				}
			}
		}
	}



	/**
	 * Used as the click listener of the exit confirmation shown from onKeyDown.
	 */
	public class FinishListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}



	/////////////////////////////////////////////////////////////////////////////////////////
	// ListView item Click relation

	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent;
			// Stored before the switch because the file-list cases read the row title through
			// selectedPosition.
			selectedPosition = position;

			switch (position) {
				case	0:		// Settings
					intent = new Intent(context, SettingsActivity.class);
					startActivity(intent);
					break;

				case	1:		// Samples
					intent = new Intent(context, PrintSampleActivity.class);
					startActivity(intent);
					break;

				case	2:		// Text
					// The three file-based menus share SelectFileActivity and differ only in
					// folder, file type and the class named as the next activity, which is passed
					// by name as a string extra.
					intent = new Intent(context, SelectFileActivity.class);
					intent.putExtra("_LIST_PATH", _FOLDER_SAMPLE_TEXT_);
					intent.putExtra("_FILE_TYPE", SelectFileActivity.FileType.TEXT.name());
					intent.putExtra("_NEXT_ACTIVITY", PrintTextActivity.class.getName());
					intent.putExtra("_ACTION_BAR_TITLE", items.get(selectedPosition).getText1());
					startActivity(intent);
					break;

				case	3:		// 2D Barcode
					intent = new Intent(context, PrintQRcodeActivity.class);
					startActivity(intent);
					break;

				case	4:		// Image
					intent = new Intent(context, SelectFileActivity.class);
					intent.putExtra("_LIST_PATH", _FOLDER_SAMPLE_IMAGE_);
					intent.putExtra("_FILE_TYPE", SelectFileActivity.FileType.IMAGE.name());
					intent.putExtra("_NEXT_ACTIVITY", PrintImageActivity.class.getName());
					intent.putExtra("_ACTION_BAR_TITLE", items.get(selectedPosition).getText1());
					startActivity(intent);
					break;

				case	5:		// Logo
					intent = new Intent(context, RegistImageMenuActivity.class);
					startActivity(intent);
					break;

				case	6:		// Web
					intent = new Intent(context, PrintWebActivity.class);
					// The Japanese start page is chosen only when the default locale equals
					// Locale.JAPAN exactly; any other locale, including other Japanese variants,
					// gets the default page.
					intent.putExtra("_FILE_NAME", Locale.JAPAN.equals(Locale.getDefault()) == true ?
							"file:///android_asset/startpage-ja.html" : "file:///android_asset/startpage.html");
					startActivity(intent);
					break;

				case	7:		// Send Data
					intent = new Intent(context, SelectFileActivity.class);
					intent.putExtra("_LIST_PATH", _FOLDER_SAMPLE_DATA_);
					intent.putExtra("_FILE_TYPE", SelectFileActivity.FileType.PRN.name());
					intent.putExtra("_NEXT_ACTIVITY", SendFileActivity.class.getName());
					intent.putExtra("_ACTION_BAR_TITLE", items.get(selectedPosition).getText1());
					startActivity(intent);
					break;

				case	8:		// Peripheral control
					intent = new Intent(context, PeripheralControlMenuActivity.class);
					startActivity(intent);
					break;

				default:
					break;
			}
		}
	};



/////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public final void onDestroy() {

		// The printer object lives in the shared UserSession rather than in a single screen, and
		// closing the main menu is where it gets disconnected, before super.onDestroy runs.
		CitizenPrinter posPrinter = UserSession.getInstance().getESCPOSPrinter();
		if (posPrinter != null) {
			posPrinter.disconnectPrinter();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The Up button in the action bar closes this screen.
		case android.R.id.home:
			this.finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onRestart() {
		super.onRestart();
	}

	@Override
	public final void onResume() {
		super.onResume();

		UserSession session = UserSession.getInstance();
		String ifType = session.getInterfaceType();
		String addr = session.getPortAddress();

		String interfaceInfo = ifType + " : " + addr;
		// Example: a non-USB type with an empty address shows the not-set text, while USB with an
		// empty address shows "USB : ".
		if (!ifType.equals("USB") && TextUtils.isEmpty(addr)) {
			interfaceInfo = this.getString(R.string.not_set);
		}

		Text2RowAdapter adapter = ((Text2RowAdapter)this.listView.getAdapter());
		// Row 0 is the settings row built in onCreate; its second line is replaced, and
		// notifyDataSetChanged redraws the list with the new text.
		Text2RowItem item = adapter.getItem(0);
		if (item != null) {
			item.setText2(interfaceInfo);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


}
