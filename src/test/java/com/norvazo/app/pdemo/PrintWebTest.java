package com.norvazo.app.pdemo;

import static com.norvazo.app.pdemo.ScreenHelper.finish;
import static com.norvazo.app.pdemo.ScreenHelper.menu;
import static com.norvazo.app.pdemo.ScreenHelper.saveAndLoadWiFi;
import static com.norvazo.app.pdemo.ScreenHelper.showsError;
import static com.norvazo.app.pdemo.ScreenHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.norvazo.app.assist.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The web page print screen against the stand-in printer; pages are the app's own assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1000dp-mdpi", shadows = PrintWebTest.RenderedPage.class)
public class PrintWebTest extends WithStandInPrinter {
	/** Robolectric's WebView lays out no page: this one is sized like a plain View and has a page pageHeight px high. */
	@Implements(WebView.class)
	public static class RenderedPage extends ShadowWebView {
		static int pageHeight;

		@RealObject
		private WebView real;

		@ForType(View.class)
		interface PlainView {
			@Direct
			void onMeasure(int width, int height);

			@Direct
			boolean setFrame(int left, int top, int right, int bottom);
		}

		@Implementation
		protected void onMeasure(int width, int height) {
			reflector(PlainView.class, real).onMeasure(width, height);
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return reflector(PlainView.class, real).setFrame(left, top, right, bottom);
		}

		@Implementation
		protected int getContentHeight() {
			return pageHeight;
		}

		@Implementation
		protected float getScale() {
			return 1f;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void saveWiFi() {
		RenderedPage.pageHeight = 600;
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
		// 800 x 600 page, paper 576 dots: cut to 576 x 600 or scaled to 576 x 432, as GS v 0 rasters 72 bytes wide
		assertTrue(print(web, 0).contains("\u001dv0\u0000H\u0000X\u0002"));
		device.clearReceived();
		assertTrue(print(web, 1).contains("\u001dv0\u0000H\u0000\u00b0\u0001"));
	}

	@Test
	public void aPageTallerThanARasterPrintsInColumns() throws Exception {
		RenderedPage.pageHeight = 2400;
		PrintWebActivity web = open();
		// GS v 0 takes at most 2303 rows: ESC * 33, 576 dots wide, in 100 bands of 24 dots
		assertEquals(101, print(web, 0).split("\u001b\\*!@\u0002", -1).length);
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
		assertEquals(576, web.webView.getLayoutParams().width);
		shadowOf(web).clickMenuItem(4);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.webView.getLayoutParams().width);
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
}
