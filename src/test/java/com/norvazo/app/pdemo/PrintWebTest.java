package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.CUT;
import static com.norvazo.app.pdemo.ScreenHelper.count;
import static com.norvazo.app.pdemo.ScreenHelper.finish;
import static com.norvazo.app.pdemo.ScreenHelper.menu;
import static com.norvazo.app.pdemo.ScreenHelper.saveAndLoadWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.showsError;
import static com.norvazo.app.pdemo.ScreenHelper.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.ProgressBarDialog;
import com.norvazo.app.assist.UserSession;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The web page print screen against the stand-in printer and page renderer; pages are the app's own assets or given data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1000dp-mdpi")
public class PrintWebTest extends WithStandInPrinter {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void saveWiFi() {
		saveAndLoadWiFi();
	}

	@Test
	public void menuRowOpensTheStartPage() throws Exception {
		PrintWebActivity web = (PrintWebActivity) tap(menu(), 6);
		assertEquals("file:///android_asset/startpage.html", shadowOf(web.webView).getLastLoadedUrl());
		context.getAssets().open("startpage.html").close();
	}

	@Test
	public void typedUrlLoadsOnEnterAndGo() {
		PrintWebActivity web = open();
		shadowOf(web.webView).performSuccessfulPageLoadClientCallbacks();
		web.urlText.setText("file:///android_asset/startpage-ja.html");
		web.urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		web.urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("file:///android_asset/startpage-ja.html", shadowOf(web.webView).getLastLoadedUrl());
		ShadowLooper.idleMainLooper();
		assertTrue(web.printButton.isEnabled());
		web.urlText.setText("file:///android_asset/startpage.html");
		web.goButton.performClick();
		assertEquals("file:///android_asset/startpage.html", shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void bothPrintSizesSendTheImage() throws Exception {
		PrintWebActivity web = open();
		Bitmap page = drawn(web.webView);
		// cut to the paper's 576 dots: ink where the page's left 576 columns are black, in 6 bands, one per text line
		boolean[][] cut = printed(print(web, 0));
		assertArrayEquals(dots(page), cut);
		assertEquals(6, inkBands(cut));
		device.clearReceived();
		// or the page scaled down to 576 dots wide
		int height = (int) (576f / page.getWidth() * page.getHeight());
		assertArrayEquals(dots(Bitmap.createScaledBitmap(page, 576, height, false)), printed(print(web, 1)));
	}

	@Test
	public void eachCopyPrintsTheImage() throws Exception {
		PrintWebActivity web = open();
		web.printButton.performClick();
		ShadowDialog.getLatestDialog().dismiss();
		// the job that the preview's Print starts, asked for two copies
		web.printCount = 2;
		web.progressDialog = new ProgressBarDialog(web);
		web.connectThread = new Thread(new PrintJobRunnable(web, 0));
		web.connectThread.start();
		finish(web.connectThread);
		assertEquals(2, count(device.received(), CUT));
		assertEquals(0, web.lastResult);
	}

	@Test
	public void aPageTallerThanARasterPrintsInColumns() throws Exception {
		PrintWebActivity web = open();
		web.webView.loadData(String.join("\n", Collections.nCopies(100, "<p>Line</p>")), "text/html", null);
		Bitmap page = drawn(web.webView);
		// GS v 0 takes at most 2303 rows: ESC * 33 bands of 24 dots, the last one filled up with paper
		boolean[][] printed = printed(print(web, 0));
		assertEquals((page.getHeight() + 23) / 24 * 24, printed.length);
		assertArrayEquals(dots(page), Arrays.copyOf(printed, page.getHeight()));
		assertEquals(0, web.lastResult);
	}

	@Test
	public void textSizeAndWidthChoicesChangeThePage() {
		PrintWebActivity web = open();
		shadowOf(web).clickMenuItem(3);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
		assertEquals(200, web.webView.getSettings().getTextZoom());
		shadowOf(web).clickMenuItem(4);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals(576, web.webView.getWidth());
		shadowOf(web).clickMenuItem(4);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals(800, web.webView.getWidth());
		shadowOf(web).clickMenuItem(5);
		assertEquals(SettingsActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void printerErrorShowsTheErrorDialog() throws Exception {
		device.coverOpen = true;
		PrintWebActivity web = open();
		print(web, 0);
		assertTrue(showsError(1005));
	}

	@Test
	public void sharedLinkOpensThePageBeforeTheAppRan() {
		UserSession.getInstance().setInterfaceType("");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "file:///android_asset/startpage.html");
		PrintWebActivity web = Robolectric.buildActivity(PrintWebActivity.class, share).setup().get();
		assertFalse(web.isFinishing());
		assertEquals("file:///android_asset/startpage.html", shadowOf(web.webView).getLastLoadedUrl());
	}

	private static PrintWebActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintWebActivity.class)
				.putExtra("_FILE_NAME", "file:///android_asset/startpage.html");
		PrintWebActivity web = Robolectric.buildActivity(PrintWebActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return web;
	}

	/** Print, pick a size in the preview, Print there; returns what the printer received. */
	private static String print(PrintWebActivity web, int size) throws Exception {
		web.printButton.performClick();
		AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) preview.findViewById(size)).performClick();
		preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		finish(web.connectThread);
		return new String(device.received(), "ISO-8859-1");
	}

	/** The page as the app draws it for printing. */
	private static Bitmap drawn(WebView view) {
		Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getContentHeight(), Bitmap.Config.RGB_565);
		view.draw(new Canvas(page));
		return page;
	}

	/** The black pixels of the image's left 576 columns, dots[row][column]. */
	private static boolean[][] dots(Bitmap image) {
		boolean[][] dots = new boolean[image.getHeight()][576];
		for (int y = 0; y < dots.length; y++) {
			for (int x = 0; x < 576; x++) {
				dots[y][x] = image.getPixel(x, y) == Color.BLACK;
			}
		}
		return dots;
	}

	/** The printed dots: a GS v 0 raster (1D 76 30 m xL xH yL yH, rows of bits) or ESC * 33 bands of 576 columns of 24 dots; 1 is black. */
	private static boolean[][] printed(String received) {
		int at = received.indexOf("\u001dv0");
		if (at >= 0) {
			int bytes = received.charAt(at + 4) | received.charAt(at + 5) << 8;
			boolean[][] dots = new boolean[received.charAt(at + 6) | received.charAt(at + 7) << 8][bytes * 8];
			for (int y = 0; y < dots.length; y++) {
				for (int x = 0; x < bytes * 8; x++) {
					dots[y][x] = (received.charAt(at + 8 + y * bytes + x / 8) & 0x80 >> x % 8) != 0;
				}
			}
			return dots;
		}
		String[] bands = received.split("\u001b\\*!@\u0002", -1);
		boolean[][] dots = new boolean[(bands.length - 1) * 24][576];
		for (int y = 0; y < dots.length; y++) {
			for (int x = 0; x < 576; x++) {
				dots[y][x] = (bands[1 + y / 24].charAt(x * 3 + y % 24 / 8) & 0x80 >> y % 8) != 0;
			}
		}
		return dots;
	}

	/** The number of runs of rows with ink. */
	private static int inkBands(boolean[][] dots) {
		int bands = 0;
		boolean last = false;
		for (boolean[] row : dots) {
			boolean ink = Arrays.toString(row).contains("true");
			bands += ink && !last ? 1 : 0;
			last = ink;
		}
		return bands;
	}
}
