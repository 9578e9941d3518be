/*
 * Tests the image print screen and the NV image register, print and erase menu against the device
 * object inherited from WithStandInPrinter. Each test starts after the splash has copied the
 * sample image and Wi-Fi settings have been saved and loaded. Tests tap through the menus with
 * ScreenHelper, press buttons, wait for the screen's worker or connect thread, then search the
 * device's received bytes. The searches look for raster, NV graphics, feed and cut sequences. The
 * print test draws its own image into sample.png and checks the downloaded graphic dot by dot. The
 * error tests check the dialog code and that no image went out.
 */
package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.CUT;
import static com.norvazo.app.pdemo.ScreenHelper.count;
import static com.norvazo.app.pdemo.ScreenHelper.finish;
import static com.norvazo.app.pdemo.ScreenHelper.menu;
import static com.norvazo.app.pdemo.ScreenHelper.saveAndLoadWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.shows;
import static com.norvazo.app.pdemo.ScreenHelper.showsError;
import static com.norvazo.app.pdemo.ScreenHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.Text2RowItem;

import device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Image print (menu row 4) and NV image register, print and erase (menu row 5) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest extends WithStandInPrinter {
	/**
	 * Searched for in order: the image first, then the 32-dot feed, then the cut.
	 */
	private static final byte[] RASTER = {0x1D, 0x76, 0x30, 0};
	private static final byte[] FEED_32 = {0x1B, 0x4A, 32};

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Robolectric.buildActivity(StartupScreenActivity.class).setup();
		saveAndLoadWiFi();
	}

	@Test
	public void theImageListShowsTheSampleImages() {
		// Row 4 lists the one copied image plus a select_other row.
		ListAdapter rows = ((ListView) tap(menu(), 4).findViewById(R.id.demo_main_menu_listView1)).getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("sample.png", ((Text2RowItem) rows.getItem(0)).getText1());
		assertEquals(context.getString(R.string.select_other), ((Text2RowItem) rows.getItem(1)).getText1());
	}

	@Test
	public void thePreviewShowsTheChosenImage() {
		Activity screen = tap(tap(menu(), 4), 0);
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.print_image_preview_imageView)).getDrawable()).getBitmap();
		// Only the file's size is decoded, so the check is that the preview keeps the full width
		// and height.
		BitmapFactory.Options file = new BitmapFactory.Options();
		file.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sample().getPath(), file);
		assertEquals(file.outWidth, shown.getWidth());
		assertEquals(file.outHeight, shown.getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void printSendsOneCopyAsARasterImageInTheChosenModeThenFeedsAndCuts() throws Exception {
		// the test's own image: a black L (x 10-29, y 5-54 and x 10-79, y 35-54) on white, 150 x 60
		Bitmap own = Bitmap.createBitmap(150, 60, Bitmap.Config.ARGB_8888);
		own.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(own);
		Paint black = new Paint();
		// The right and bottom edges of drawRect are exclusive, so (10, 5, 30, 55) covers x 10-29
		// and y 5-54. The default Paint draws black.
		canvas.drawRect(10, 5, 30, 55, black);
		canvas.drawRect(10, 35, 80, 55, black);
		// Overwrites the copied sample.png, so the screen loads this image instead.
		try (FileOutputStream out = new FileOutputStream(sample())) {
			own.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PrintImageActivity screen = (PrintImageActivity) tap(tap(menu(), 4), 0);
		press(screen);
		byte[] got = device.received();
		int image = Device.indexOf(got, RASTER);
		assertTrue(image > 0);
		assertTrue(Device.indexOf(got, FEED_32) > image);
		assertTrue(Device.indexOf(got, CUT) > Device.indexOf(got, FEED_32));
		assertEquals(1, count(got, CUT));

		// the second mode prints it as a downloaded graphic
		device.clearReceived();
		// Spinner index 1 selects the second print mode.
		screen.modeSpinner.setSelection(1);
		press(screen);
		got = device.received();
		assertEquals(-1, Device.indexOf(got, RASTER));
		assertTrue(Device.indexOf(got, new byte[] {0x1D, 0x28, 0x4C, 6, 0, 0x30, 0x55}) > 0);
		assertEquals(1, count(got, CUT));
		// GS 8 L fn 83 key "99", 150 x 60 dots, colour 1: the L is ink, the white around it is not
		int bits = Device.indexOf(got, new byte[] {0x30, 0x53, 0x30, 0x39, 0x39, 1, (byte) 150, 0, 60, 0, 0x31}) + 11;
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 150; x++) {
				// The condition mirrors the two rectangles, so (50, 20) is white and (50, 40) is
				// ink.
				boolean ink = x >= 10 && y < 55 && (x < 30 && y >= 5 || x < 80 && y >= 35);
				// Each row is 19 bytes, since 150 dots round up to whole bytes, with the high bit
				// first. For example, x = 13 at y = 2 is byte 2 * 19 + 1 = 39 with mask 0x80 >> 5
				// = 0x04.
				assertEquals(x + "," + y, ink, (got[bits + y * 19 + x / 8] & (0x80 >> (x % 8))) != 0);
			}
		}
	}

	@Test
	public void registerStoresTheImageAsNvImage1Or2AndPrintsItOnce() throws Exception {
		// Rows 1 and 2 register into keys 01 and 02; each press prints that NV image once and cuts
		// once.
		for (int row = 1; row <= 2; row++) {
			device.clearReceived();
			PrintImageActivity screen = (PrintImageActivity) tap(tap(logoMenu(), row), 0);
			Button button = screen.findViewById(R.id.print_image_print_button);
			assertEquals(context.getString(R.string.regist_button), button.getText().toString());
			press(screen);
			assertTrue(device.nvGraphics.containsKey("0" + row));
			assertEquals(1, count(device.received(), printNv(row)));
			assertEquals(1, count(device.received(), CUT));
		}
	}

	@Test
	public void printNvImagePrintsItsNumberTheStoredImageAndTheEnd() throws Exception {
		// Rows 4 and 5 print NV image row - 3: first the number line, then the image, then End of
		// Image.
		for (int row = 4; row <= 5; row++) {
			device.clearReceived();
			RegistImageMenuActivity menu = logoMenu();
			shadowOf((ListView) menu.findViewById(R.id.demo_main_menu_listView1)).performItemClick(row);
			// Waits for the menu's connect thread, so every byte has arrived before reading.
			finish(menu.connectThread);
			String got = new String(device.received(), StandardCharsets.ISO_8859_1);
			String image = new String(printNv(row - 3), StandardCharsets.ISO_8859_1);
			int number = got.indexOf("Image Number : 0" + (row - 3));
			assertTrue(number > 0);
			assertTrue(got.indexOf(image) > number);
			assertTrue(got.indexOf("End of Image") > got.indexOf(image));
		}
	}

	@Test
	public void eraseAsksFirstThenClearsTheNvImages() throws Exception {
		device.nvGraphics.put("01", 100);
		// Both images are present before OK, which shows that the question alone erases nothing.
		device.nvGraphics.put("02", 100);
		RegistImageMenuActivity menu = logoMenu();
		// the last row is below the screen's fold: tapped with its own row view
		ListView rows = menu.findViewById(R.id.demo_main_menu_listView1);
		// getView builds row 7's view, so the click works although the row is not laid out.
		rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
		Dialog question = ShadowDialog.getLatestDialog();
		assertTrue(shows(question, context.getString(R.string.question_delete)));
		assertEquals(2, device.nvGraphics.size());
		((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK handler runs on the main looper; the connect thread is then waited for.
		ShadowLooper.idleMainLooper();
		finish(menu.connectThread);
		assertTrue(device.nvGraphics.isEmpty());
	}

	@Test
	public void aFileGoneBeforeRegisteringGives1103() throws Exception {
		Activity list = tap(logoMenu(), 1);
		// The list was opened before the file was deleted, so it still offers the file;
		// registering gives 1103 and stores nothing.
		assertTrue(sample().delete());
		PrintImageActivity screen = (PrintImageActivity) tap(list, 0);
		press(screen);
		assertTrue(showsError(1103));
		assertTrue(device.nvGraphics.isEmpty());
	}

	@Test
	public void aPrinterErrorShowsTheErrorDialog() throws Exception {
		PrintImageActivity screen = (PrintImageActivity) tap(tap(menu(), 4), 0);
		// With the cover open, the job stops with 1005 before any raster image is sent.
		device.coverOpen = true;
		press(screen);
		assertTrue(showsError(1005));
		assertEquals(-1, Device.indexOf(device.received(), RASTER));
	}

	private RegistImageMenuActivity logoMenu() {
		return (RegistImageMenuActivity) tap(menu(), 5);
	}

	private File sample() {
		return new File(context.getFilesDir(), "CITIZEN/Image/sample.png");
	}

	/** GS ( L fn 69: print NV graphics "0n". */
	private static byte[] printNv(int n) {
		// The key bytes are 0x30 and 0x30 + n, so n = 1 gives "01", the key form used in
		// nvGraphics.
		return new byte[] {0x1D, 0x28, 0x4C, 6, 0, 0x30, 0x45, 0x30, (byte) (0x30 + n), 1, 1};
	}

	/**
	 * Clicks print, then waits for the screen's worker thread.
	 */
	private static void press(PrintImageActivity screen) throws InterruptedException {
		screen.findViewById(R.id.print_image_print_button).performClick();
		finish(screen.worker);
	}
}
