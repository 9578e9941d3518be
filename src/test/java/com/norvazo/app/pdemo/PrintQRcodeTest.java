package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.CUT;
import static com.norvazo.app.pdemo.ScreenHelper.count;
import static com.norvazo.app.pdemo.ScreenHelper.dialogTitle;
import static com.norvazo.app.pdemo.ScreenHelper.finish;
import static com.norvazo.app.pdemo.ScreenHelper.saveAndLoadWiFi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 2D code print screen driven by taps against the stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PrintQRcodeTest extends WithStandInPrinter {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void saveWiFi() {
		saveAndLoadWiFi();
	}

	/** Types the text, taps Print, waits for the print thread and the result; what the printer got. */
	private static String print(String text) throws InterruptedException {
		PrintQRcodeActivity screen = Robolectric.buildActivity(PrintQRcodeActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.demo_print_qrcode_editText)).setText(text);
		screen.moduleSizeSpinner.setSelection(2);
		screen.errorCorrectionSpinner.setSelection(3);
		screen.alignSpinner.setSelection(2);
		device.clearReceived();
		screen.findViewById(R.id.print_qrcode_print_button).performClick();
		finish(screen.worker);
		return new String(device.received(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void printsTheTypedTextWithTheChosenSizeLevelAndAlignmentThenFeedsAndCutsOnce() throws Exception {
		String received = print("QR-TEXT");
		// right aligned, the data, module size 5, level position 3 = 51, print; feed 32 and cut
		int right = received.indexOf("\u001Ba2");
		int data = received.indexOf("\u001D(k\n\u00001P0QR-TEXT");
		int size = received.indexOf("\u001D(k\u0003\u00001C\u0005");
		int level = received.indexOf("\u001D(k\u0003\u00001E3");
		int printed = received.indexOf("\u001D(k\u0003\u00001Q0");
		int feed = received.indexOf("\u001BJ ", printed);
		int cut = received.indexOf(new String(CUT, StandardCharsets.ISO_8859_1), feed);
		assertTrue(right + " " + data + " " + size + " " + level + " " + printed + " " + feed + " " + cut,
				0 < right && right < data && data < size && size < level && level < printed && printed < feed && feed < cut);
		assertEquals(1, count(received, "1P0QR-TEXT".getBytes()));
		assertEquals(1, count(received, CUT));
		assertEquals(null, dialogTitle());
	}

	@Test
	public void blackMarkPaperGetsNoCut() throws Exception {
		// the driver refuses mark feed (1101, its capability flag is never set) and the task ignores it
		Settings.savePaperType(context, "01", "Black Mark Paper");
		String received = print("QR-TEXT");
		assertEquals(1, count(received, "1P0QR-TEXT".getBytes()));
		assertEquals(0, count(received, CUT) + count(received, new byte[] {0x1D, 0x0C}));
		assertEquals(null, dialogTitle());
	}

	@Test
	public void emptyTextFeedsAndCutsWithoutCodeOrDialog() throws Exception {
		String received = print("");
		assertEquals(0, count(received, "\u001D(k".getBytes()));
		assertEquals(1, count(received, CUT));
		assertEquals(null, dialogTitle());
	}

	@Test
	public void paperEndShowsTheErrorDialog() throws Exception {
		device.paperEnd = true;
		assertEquals(0, count(print("QR-TEXT"), "QR-TEXT".getBytes()));
		assertEquals("Error code : 1005", dialogTitle());
	}
}
