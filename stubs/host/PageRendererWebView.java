// Stand-in: the host's page renderer behind android.webkit.WebView (see README), a Robolectric
// shadow set for every run in robolectric.properties. It lays out like a plain View, anew when its
// layout params change, and draws the last page loaded plainly: white, then the page's text (head
// and tags dropped) one source line per line, black and not wrapped, 16 px times the text zoom on
// lines 1.5 times as high, with an 8 px margin. It reads file:///android_asset/ pages from the app's
// assets, other file: pages from disk and text/html data given to loadData/loadDataWithBaseURL; it
// fetches nothing, so any other page, or one it cannot read, is an empty white page.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class PageRendererWebView extends ShadowWebView {
	private static final float MARGIN = 8;

	@RealObject
	private WebView real;
	private String page = "";

	/** View's own measuring, framing and layout params, which WebView hands to its engine. */
	@ForType(View.class)
	interface PlainView {
		@Direct
		void onMeasure(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);

		@Direct
		void setLayoutParams(ViewGroup.LayoutParams params);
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
	protected void setLayoutParams(ViewGroup.LayoutParams params) {
		reflector(PlainView.class, real).setLayoutParams(params);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		page = "";
		if (!"file".equals(uri.getScheme()) || path == null) {
			return;
		}
		try (InputStream in = path.startsWith("/android_asset/")
				? real.getContext().getAssets().open(path.substring("/android_asset/".length()))
				: new FileInputStream(path)) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// unreadable: an empty page
		}
	}

	@Implementation
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		// The encoding is ignored, so base64 data is drawn as its encoded text, while a real
		// WebView decodes it first.
		page = html(data, mimeType);
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		page = html(data, mimeType);
	}

	/** Data without a type is HTML, as for WebView; data of any other type draws nothing. */
	private static String html(String data, String mimeType) {
		return mimeType == null || mimeType.startsWith("text/html") ? data : "";
	}

	/** The page's text lines: head and tags dropped, blank lines skipped. */
	private List<String> lines() {
		List<String> lines = new ArrayList<>();
		// Script and style text is drawn, and references such as &amp; stay as written, unlike a
		// real WebView.
		for (String line : page.replaceAll("(?is)<head\\b.*?</head>|<[^>]*>", "").split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		return lines;
	}

	private float fontSize() {
		return 16f * real.getSettings().getTextZoom() / 100;
	}

	@Implementation
	protected int getContentHeight() {
		return Math.round(2 * MARGIN + lines().size() * 1.5f * fontSize());
	}

	@Implementation
	protected float getScale() {
		return real.getResources().getDisplayMetrics().density;
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		float scale = getScale();
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(false);
		paint.setTextSize(fontSize() * scale);
		List<String> lines = lines();
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawText(lines.get(i), MARGIN * scale, (MARGIN + (1.5f * i + 1.15f) * fontSize()) * scale, paint);
		}
	}
}
