/*
 * Puts a WebViewFragment with a title and one content argument into MainActivity's content frame.
 * It then checks that the action bar shows the title, and checks what the fragment's WebView
 * loaded: an assertFile asset as data, or a webFile address as a URL.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
	ShadowWebView show(String title, String key, String value) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString(key, value);
		WebViewFragment fragment = new WebViewFragment();
		fragment.setArguments(bundle);
		// commit only queues the transaction; idling the main looper runs it, so the view exists
		// below.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.report_text)).getText().toString());
		return shadowOf((WebView) fragment.getView().findViewById(R.id.webview));
	}

	@Test
	public void showsAnAssetPageWithItsTitle() {
		ShadowWebView web = show("Impresszum", "assertFile", "ArticleDayCSS.css");
		// The asset's text is loaded as data under a fixed base URL, not from an asset URL.
		assertEquals("http://akarmi.valami", web.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(web.getLastLoadDataWithBaseURL().data.startsWith("body { background-color: #FFFFFF; color: #111111; }\na {"));
	}

	@Test
	public void otherwiseLoadsTheWebAddress() {
		ShadowWebView web = show("Tudósítás", "webFile", "https://m.news-portal.example/tudositas");
		assertEquals("https://m.news-portal.example/tudositas", web.getLastLoadedUrl());
	}

}
