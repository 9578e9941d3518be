package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.CUT;
import static com.norvazo.app.pdemo.ScreenHelper.count;
import static com.norvazo.app.pdemo.ScreenHelper.dialogTitle;
import static com.norvazo.app.pdemo.ScreenHelper.printSample;
import static com.norvazo.app.pdemo.ScreenHelper.saveAndLoadWiFi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norvazo.app.assist.UserSession;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The sample print screen driven by taps against the stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PrintSampleTest extends WithStandInPrinter {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void saveWiFi() {
		saveAndLoadWiFi();
	}

	@Test
	public void eachSamplePrintsTheCopyCount() throws Exception {
		PrintSampleActivity screen = Robolectric.buildActivity(PrintSampleActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.print_sample_copy_count_editText)).setText("2");
		int[] radios = {R.id.print_sample_radioButton01, R.id.print_sample_radioButton02,
				R.id.print_sample_radioButton03, R.id.print_sample_radioButton04};
		String[] shows = {"Sample 1  Receipt No:00000002", "Sample 2  Receipt No:00000002",
				"123456789012345678901234567890123456789012345678\n", "DEMO SUPERSTORE"};
		for (int i = 0; i < radios.length; i++) {
			screen.findViewById(radios[i]).performClick();
			String received = printSample(screen, device);
			assertTrue(shows[i], received.contains(shows[i]));
			assertEquals(2, count(received, CUT));
		}
		assertEquals(null, dialogTitle());
	}

	@Test
	public void logoAndWatermarkOptionsAreSentOnlyWhileChecked() throws Exception {
		byte[] logo = {0x1D, 0x28, 0x4C, 6, 0, 0x30, 0x45, '0', '1', 1, 1};
		byte[] watermarkOn = "WaterMark \u000F\u0000\u0000\u0000\u0001".getBytes(StandardCharsets.ISO_8859_1);
		ActivityController<PrintSampleActivity> controller = Robolectric.buildActivity(PrintSampleActivity.class).setup();
		PrintSampleActivity screen = controller.get();
		CheckBox logoBox = screen.findViewById(R.id.print_sample_print_option_checkBox01);
		CheckBox watermarkBox = screen.findViewById(R.id.print_sample_print_option_checkBox02);
		String plain = printSample(screen, device);
		assertEquals(0, count(plain, logo) + count(plain, watermarkOn));
		logoBox.performClick();
		watermarkBox.performClick();
		String options = printSample(screen, device);
		assertEquals(1, count(options, logo));
		assertEquals(1, count(options, watermarkOn));
		// a click unchecks one; leaving and coming back unchecks the other on start
		logoBox.performClick();
		assertEquals(0, count(printSample(screen, device), logo));
		controller.pause().stop().restart().resume();
		assertFalse(watermarkBox.isChecked());
		assertEquals(0, count(printSample(screen, device), watermarkOn));
	}

	@Test
	public void sampleTwoSendsItsPageModeBlockWithBarcodeAndCode() throws Exception {
		PrintSampleActivity screen = Robolectric.buildActivity(PrintSampleActivity.class).setup().get();
		screen.findViewById(R.id.print_sample_radioButton02).performClick();
		String received = printSample(screen, device);
		// page mode (ESC L), the area of the amount, the barcode, the QR code, FF prints the page
		int pageMode = received.indexOf("\u001BL");
		int area = received.indexOf("\u001BW\u0004\u0001\u0000\u0000x\u0000 \u0003");
		int barcode = received.indexOf("\u001DkA\u000C123456789012");
		int code = received.indexOf("1P0http://www.sample-shop.example");
		int formFeed = received.indexOf("\u000C", code);
		assertTrue(pageMode + " " + area + " " + barcode + " " + code + " " + formFeed, 0 < pageMode && pageMode < area && area < barcode && barcode < code && code < formFeed);
	}

	@Test
	public void blackMarkPaperGetsNoCut() throws Exception {
		// the driver refuses mark feed (1101, its capability flag is never set), so nothing follows the receipt
		Settings.savePaperType(context, "01", "Black Mark Paper");
		PrintSampleActivity screen = Robolectric.buildActivity(PrintSampleActivity.class).setup().get();
		String received = printSample(screen, device);
		assertTrue(received.contains("Sample 1  Receipt No:00000001"));
		assertEquals(0, count(received, CUT) + count(received, new byte[] {0x1D, 0x0C}));
		assertEquals(null, dialogTitle());
	}

	@Test
	public void paperEndShowsTheErrorDialog() throws Exception {
		device.paperEnd = true;
		PrintSampleActivity screen = Robolectric.buildActivity(PrintSampleActivity.class).setup().get();
		assertEquals(-1, printSample(screen, device).indexOf("Sample 1"));
		assertEquals("Error code : 1005", dialogTitle());
	}

	@Test
	public void withoutInterfaceTheScreenCloses() {
		Settings.saveInterfaceType(context, "01", "");
		UserSession.getInstance().loadPreferencesAll(context, "01", false);
		assertTrue(Robolectric.buildActivity(PrintSampleActivity.class).setup().get().isFinishing());
	}

	@Test
	public void settingsItemOpensSettings() {
		PrintSampleActivity screen = Robolectric.buildActivity(PrintSampleActivity.class).setup().get();
		shadowOf(screen).clickMenuItem(1);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
