package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.CUT;
import static com.norvazo.app.pdemo.ScreenHelper.count;
import static com.norvazo.app.pdemo.ScreenHelper.finish;
import static com.norvazo.app.pdemo.ScreenHelper.menu;
import static com.norvazo.app.pdemo.ScreenHelper.saveWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.showsError;
import static com.norvazo.app.pdemo.ScreenHelper.start;
import static com.norvazo.app.pdemo.ScreenHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.CharsetInfo;
import com.norvazo.app.assist.UserSession;

import device.Device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Text print (menu row 2) and Send data file (row 7) against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class TextAndDataFileTest extends WithStandInPrinter {
	/**
	 * The application context, used to save settings, read resources and reach the files
	 * directory.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test: the startup screen is set up and the Wi-Fi settings are saved. Only
	 * after this is a menu opened. Nothing in this class writes the sample files, yet the tests
	 * read them from the files directory.
	 */
	@Before
	public void setUp() {
		Robolectric.buildActivity(StartupScreenActivity.class).setup();
		saveWiFi();
	}

	/** Opens the file list of main menu row 2 or 7. */
	static SelectFileActivity list(int row) {
		// The cast fails with a ClassCastException if the tapped row opens some other screen.
		return (SelectFileActivity) tap(menu(), row);
	}

	/**
	 * Clicks Print and waits for the screen's print thread to finish before returning the same
	 * screen. A test can therefore print again on it, as the printer-error test does.
	 */
	PrintTextActivity print(PrintTextActivity screen) throws InterruptedException {
		screen.findViewById(R.id.print_text_print_button).performClick();
		finish(screen.printThread);
		return screen;
	}

	/**
	 * Reads a file under the app's files directory as UTF-8 text. The tests use it as the expected
	 * preview.
	 */
	static String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), "UTF-8");
	}

	@Test
	public void listShowsTheSampleTextsAndATapPreviewsOne() throws Exception {
		SelectFileActivity list = list(2);
		// There are three rows: the two sample texts in this order, then the row for picking
		// another document.
		assertEquals(3, list.rowItems.size());
		assertEquals("sample-ja.txt", list.rowItems.get(0).getText1());
		assertEquals("sample.txt", list.rowItems.get(1).getText1());
		assertEquals(context.getString(R.string.select_other), list.rowItems.get(2).getText1());
		// Row 1 is sample.txt, and its preview must equal that file's text.
		PrintTextActivity screen = (PrintTextActivity) tap(list, 1);
		assertEquals(file("CITIZEN/Text/sample.txt"), screen.previewEditText.getText().toString());
	}

	@Test
	public void theEncodingPickerReloadsTheFile() throws Exception {
		PrintTextActivity screen = (PrintTextActivity) tap(list(2), 0);
		assertEquals(file("CITIZEN/Text/sample-ja.txt"), screen.previewEditText.getText().toString());
		screen.findViewById(R.id.print_text_encoding_button).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker's positions are taken to follow the order of getAvailableCharsets(). indexOf
		// returns -1 if Shift_JIS is missing.
		int sjis = Arrays.asList(CharsetInfo.getAvailableCharsets()).indexOf("Shift_JIS");
		shadowOf(picker.getListView()).performItemClick(sjis);
		// The same file bytes are decoded again as Shift_JIS, which is the text the reload is
		// expected to show.
		byte[] bytes = file("CITIZEN/Text/sample-ja.txt").getBytes("UTF-8");
		assertEquals(new String(bytes, "Shift_JIS"), screen.previewEditText.getText().toString());
		assertFalse(picker.isShowing());
	}

	@Test
	public void printSendsThePreviewInTheCharacterSetAndCutsThenDisconnects() throws Exception {
		// Saved before the screen opens so the print encodes the preview in Shift_JIS.
		Settings.saveCharacterSet(context, "01", "Shift_JIS");
		PrintTextActivity screen = (PrintTextActivity) tap(list(2), 0);
		screen.previewEditText.setText("見本 2\n");
		print(screen);
		byte[] text = "見本 2".getBytes(Charset.forName("Shift_JIS"));
		// one copy a click
		assertEquals(1, count(device.received(), text));
		// The cut sequence must come after the text, not merely appear somewhere.
		int at = Device.indexOf(device.received(), text);
		assertTrue(Device.indexOf(device.received(), CUT) > at);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// 1002 is the value printerCheck returns after this print. The keep-connection test
		// expects 0 from the same call.
		assertEquals(1002, UserSession.getInstance().getESCPOSPrinter().printerCheck());
	}

	@Test
	public void markPaperGetsNoCut() throws Exception {
		// Paper type index 1 is the setting under which no CUT bytes may appear.
		Settings.savePaperType(context, "01", Settings.PRE_PAPER_TYPE_LIST[1]);
		print((PrintTextActivity) tap(list(2), 1));
		assertTrue(Device.indexOf(device.received(), "Thank you".getBytes()) >= 0);
		assertEquals(-1, Device.indexOf(device.received(), CUT));
	}

	@Test
	public void keepConnectionLeavesThePrinterOpen() throws Exception {
		// With keep-connection on, printerCheck returns 0 after the print instead of the 1002 seen
		// otherwise.
		Settings.saveKeepConnection(context, "01", "Wi-Fi", true);
		print((PrintTextActivity) tap(list(2), 1));
		assertEquals(0, UserSession.getInstance().getESCPOSPrinter().printerCheck());
	}

	@Test
	public void aPrinterErrorShowsTheDialogButATimeoutDoesNot() throws Exception {
		// With the cover open, the print ends in the dialog for 1005.
		device.coverOpen = true;
		PrintTextActivity screen = print((PrintTextActivity) tap(list(2), 1));
		assertTrue(showsError(1005));
		ShadowDialog.getLatestDialog().dismiss();
		device.coverOpen = false;
		// With the cover closed but process-ID queries left unanswered, the same screen's second
		// print records status 1105 and shows no dialog.
		device.answerProcessId = false;
		print(screen);
		assertEquals(1105, screen.lastStatus);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPickedDocumentWithAShortNamePrintsTheSameWay() throws Exception {
		SelectFileActivity list = list(2);
		// Item 2 is the pick-another-document row. It starts ACTION_OPEN_DOCUMENT for a result
		// rather than a print screen.
		shadowOf((ListView) list.findViewById(R.id.demo_main_menu_listView1)).performItemClick(2);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		Uri uri = Uri.parse("content://documents/ab.txt");
		// The content resolver gets a stream for the URI, so the screen can read "Picked\n" from
		// it.
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("Picked\n".getBytes()));
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The returned result makes the list start the print screen, which the test then launches
		// itself.
		PrintTextActivity screen = (PrintTextActivity) start(shadowOf(list).getNextStartedActivity());
		assertEquals("Picked\n", screen.previewEditText.getText().toString());
		print(screen);
		assertTrue(Device.indexOf(device.received(), "Picked".getBytes()) >= 0);
	}

	/**
	 * The data-file counterpart of print: it clicks Print and waits for the connect thread.
	 */
	SendFileActivity send(SendFileActivity screen) throws InterruptedException {
		screen.findViewById(R.id.send_file_print_button).performClick();
		finish(screen.connectThread);
		return screen;
	}

	@Test
	public void sendFileListsTheSampleDataAndDeliversItsBytesUnchanged() throws Exception {
		SelectFileActivity list = list(7);
		// The list has two rows, and sample.prn comes first.
		assertEquals(2, list.rowItems.size());
		assertEquals("sample.prn", list.rowItems.get(0).getText1());
		send((SendFileActivity) tap(list, 0));
		byte[] data = Files.readAllBytes(new File(context.getFilesDir(), "CITIZEN/Data/sample.prn").toPath());
		// The file's bytes must arrive unchanged and exactly once.
		assertEquals(1, count(device.received(), data));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sendFileOfAnUnreadableFileSendsNothingAndAPrinterErrorShowsTheDialog() throws Exception {
		// The screen is built directly with a path that does not exist and an empty URI extra.
		Intent intent = new Intent(context, SendFileActivity.class).putExtra("_FILE_NAME", "/no/such.prn").putExtra("_KEY_URI", "");
		SendFileActivity screen = send(Robolectric.buildActivity(SendFileActivity.class, intent).setup().get());
		// The name label shows only the last path segment.
		assertEquals("such.prn", ((TextView) screen.findViewById(R.id.send_file_name_textView)).getText().toString());
		// An unreadable file leaves fileContent empty, and sending it raises no dialog.
		assertEquals(0, screen.fileContent.length);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With a real file and the cover open, the send does show the error.
		device.coverOpen = true;
		send((SendFileActivity) tap(list(7), 0));
		assertTrue(showsError(1005));
	}
}
