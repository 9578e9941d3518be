package com.norvazo.app.pdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.norvazo.app.assist.Text2RowItem;

import device.NetworkStandIn;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): the host's part of starting the app. Runs the device stand-in, launches the
 * manifest's launcher activity, lets the splash hand over to the main menu, saves each screen it
 * shows as {@code target/screen-N-<Activity>.png} (N its order, then the activity's class name) and
 * prints the menu rows. Not a test: run it alone with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			Context context = RuntimeEnvironment.getApplication();
			Activity splash = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
			save(splash, 1);
			// Moves the paused main-looper clock 2 seconds on, so a delayed hand-over from the
			// splash runs; the wait must cover that delay.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// This is null if the splash has started nothing yet.
			Activity menu = launch(shadowOf(splash).getNextStartedActivity());
			save(menu, 2);
			ListAdapter rows = ((ListView) menu.findViewById(R.id.demo_main_menu_listView1)).getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				Text2RowItem row = (Text2RowItem) rows.getItem(i);
				System.out.println(i + "  " + row.getText1() + "  [" + row.getText2() + "]");
			}
		}
	}

	private static Activity launch(Intent intent) {
		Activity activity = ScreenHelper.start(intent);
		// Runs what the start posted, so the screen is laid out before save reads its size.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void save(Activity activity, int n) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A width or height of 0, as on a screen not laid out, makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening it fails if target does not
		// exist.
		String name = "target/screen-" + n + "-" + activity.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + name);
	}
}
