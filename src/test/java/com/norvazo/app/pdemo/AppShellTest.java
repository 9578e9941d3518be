/*
 * Drives app startup, the main menu and permission handling through Robolectric, with a fresh
 * session from WithFreshSession. The splash test checks that the samples are copied into
 * files/CITIZEN once per version. It also checks that a start counter grows on every start and
 * that the menu opens after two seconds of main-looper time. The menu tests check the nine rows,
 * the interface shown once Wi-Fi is saved, the screen each row opens, the exit question on Back,
 * and the dialog a denied permission raises depending on whether a rationale should be shown.
 */
package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.menu;
import static com.norvazo.app.pdemo.ScreenHelper.saveAndLoadWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.saveWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.shows;
import static com.norvazo.app.pdemo.ScreenHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.norvazo.app.assist.Text2RowItem;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest extends WithFreshSession {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void splashCopiesTheSamplesOnceCountsStartsAndHandsOverAfterTwoSeconds() {
		StartupScreenActivity splash = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
		File text = new File(context.getFilesDir(), "CITIZEN/Text/sample.txt");
		assertTrue(text.isFile());
		assertTrue(new File(context.getFilesDir(), "CITIZEN/Image/sample.png").isFile());
		assertTrue(new File(context.getFilesDir(), "CITIZEN/Data/sample.prn").isFile());
		// Read with false, the count is 1 after the first start.
		assertEquals(1, Settings.loadStartupCount(context, false));

		// After one second, nothing has started; after a second more, MainActivity has started and
		// the splash is finishing, so the handover falls between 1 and 2 s.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// the same version: the samples are not copied again, the start is counted
		assertTrue(text.delete());
		// The deleted sample stays deleted because the copy runs only once per version, but the
		// start count still rises to 2.
		Robolectric.buildActivity(StartupScreenActivity.class).setup();
		assertFalse(text.exists());
		assertEquals(2, Settings.loadStartupCount(context, false));
	}

	@Test
	public void menuShowsNineRowsAndTheInterfaceOnceOneIsSaved() {
		ListView rows = menu().findViewById(R.id.demo_main_menu_listView1);
		assertEquals(9, rows.getAdapter().getCount());
		// Row 0 shows the interface and reads not_set until one is saved.
		assertEquals(context.getString(R.string.not_set), ((Text2RowItem) rows.getAdapter().getItem(0)).getText2());
		saveWiFi();
		rows = menu().findViewById(R.id.demo_main_menu_listView1);
		assertEquals("Wi-Fi : 127.0.0.1", ((Text2RowItem) rows.getAdapter().getItem(0)).getText2());
	}

	@Test
	public void eachRowOpensItsScreen() {
		// The splash runs first so the copied samples exist for the screens that list files.
		Robolectric.buildActivity(StartupScreenActivity.class).setup();
		saveAndLoadWiFi();
		Class<?>[] screens = {SettingsActivity.class, PrintSampleActivity.class, PrintTextActivity.class,
				PrintQRcodeActivity.class, PrintImageActivity.class, RegistImageMenuActivity.class, PrintWebActivity.class,
				SendFileActivity.class, PeripheralControlMenuActivity.class};
		for (int row = 0; row < screens.length; row++) {
			Activity screen = tap(menu(), row);
			// A row may first open SelectFileActivity; tapping its row 0 then opens the screen
			// expected for that row.
			if (screen instanceof SelectFileActivity) {
				// the file list: the copied sample is row 0
				screen = tap(screen, 0);
			}
			assertEquals(screens[row], screen.getClass());
			// The failure message is the expected class name, so a screen that finishes itself at
			// once is named.
			assertFalse(screens[row].getName(), screen.isFinishing());
		}
	}

	@Test
	public void backAsksAndOkFinishes() {
		MainActivity menu = menu();
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog, context.getString(R.string.question_exit)));
		// Back only raises the question; the menu finishes after OK is pressed and the main looper
		// has run.
		assertFalse(menu.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aDeniedPermissionShowsTheDialogForItsCase() {
		String[] permissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
		// Only the first permission is denied.
		int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
		MainActivity menu = menu();
		// With a rationale to show, the denial raises permission_please_allow. Without one,
		// Android treats the permission as never to be asked again, and the never_ask_again dialog
		// shows.
		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
		menu.onRequestPermissionsResult(1234, permissions, denied);
		assertTrue(shows(ShadowDialog.getLatestDialog(), context.getString(R.string.permission_please_allow)));

		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
		menu.onRequestPermissionsResult(1234, permissions, denied);
		assertTrue(shows(ShadowDialog.getLatestDialog(), context.getString(R.string.permission_never_ask_again_checked)));
	}
}
