package com.norvazo.app.pdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvazo.app.assist.UserSession;

import device.Device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the app's screen tests share: the Wi-Fi setting, starting screens, finding shown text and sent bytes. */
final class ScreenHelper {
	/** GS V 66 0: feed and partial cut. */
	static final byte[] CUT = {0x1D, 0x56, 0x42, 0};

	/** Saves the Wi-Fi interface on 127.0.0.1 (the stand-in) under the key "01". */
	static void saveWiFi() {
		Context context = RuntimeEnvironment.getApplication();
		Settings.saveInterfaceType(context, "01", "Wi-Fi");
		Settings.savePortAddress(context, "01", "Wi-Fi", "127.0.0.1");
	}

	/** Saves the Wi-Fi interface and loads the settings into the session. */
	static void saveAndLoadWiFi() {
		saveWiFi();
		UserSession.getInstance().loadPreferencesAll(RuntimeEnvironment.getApplication(), "01", false);
	}

	/** Taps Print on the sample print screen, waits for its print thread; what device got for it, as text. */
	static String printSample(PrintSampleActivity screen, Device device) throws InterruptedException {
		// Clearing first means only the bytes sent for this tap are returned.
		device.clearReceived();
		screen.findViewById(R.id.print_sample_print_button).performClick();
		finish(screen.printThread);
		return new String(device.received(), StandardCharsets.ISO_8859_1);
	}

	static MainActivity menu() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps a row of a list screen (or of the main menu) and starts the screen it asks for. */
	static Activity tap(Activity list, int row) {
		// List screens use the main menu's list view id, so one lookup serves both.
		shadowOf((ListView) list.findViewById(R.id.demo_main_menu_listView1)).performItemClick(row);
		return start(shadowOf(list).getNextStartedActivity());
	}

	/** Starts the activity that the intent names. */
	static Activity start(Intent intent) {
		try {
			// An intent naming a class that is not an Activity throws ClassCastException here.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the worker, then runs the result step it posts to the main looper. */
	static void finish(Thread worker) throws InterruptedException {
		// Joining before idling matters because the result step is posted by the worker. After 30
		// s the join returns without failing, so a hung worker shows up in later assertions
		// instead.
		worker.join(30000);
		ShadowLooper.idleMainLooper();
	}

	/** Whether an error dialog with this code is showing. */
	static boolean showsError(int code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && shows(dialog, "Error code : " + code);
	}

	/** Whether a text of the dialog is exactly this text. */
	static boolean shows(Dialog dialog, String text) {
		return text(dialog.getWindow().getDecorView(), view -> text.contentEquals(view.getText())) != null;
	}

	/** The message of the latest dialog, as the app's AlertView shows it (in a CheckedTextView). */
	static String message() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof CheckedTextView);
	}

	/** The text of the first text view in the tree that matches, or null. */
	private static String text(View view, Predicate<TextView> match) {
		if (view instanceof TextView && match.test((TextView) view)) {
			return ((TextView) view).getText().toString();
		}
		// This is depth-first in child order, so the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = text(((ViewGroup) view).getChildAt(i), match);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** The title of the dialog on screen, or null when none is shown (the progress dialog is gone). */
	static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This expects the showing dialog to be an AppCompat alert with a title view.
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	/** How often part stands in data, overlapping places counted. */
	static int count(byte[] data, byte[] part) {
		int found = 0;
		// An empty part matches at every index, giving data.length + 1; a part longer than data
		// gives 0. For example, "aa" in "aaa" counts 2.
		for (int at = 0; at + part.length <= data.length; at++) {
			found += Arrays.equals(Arrays.copyOfRange(data, at, at + part.length), part) ? 1 : 0;
		}
		return found;
	}

	/** How often part stands in what the printer received, read as ISO-8859-1. */
	static int count(String received, byte[] part) {
		// ISO-8859-1 maps chars 0 to 255 to the same single byte, so text built from received
		// bytes gives back exactly those bytes.
		return count(received.getBytes(StandardCharsets.ISO_8859_1), part);
	}
}
