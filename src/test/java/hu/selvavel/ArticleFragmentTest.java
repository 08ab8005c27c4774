/*
 * Robolectric tests of the article screen, run against PortalStub. Each test starts the stub and
 * builds MainActivity, then calls ServiceHost.runServices so the start-up Updater request is
 * carried out before any check. After each tap or navigation, shown() drains the main looper and
 * pending fragment transactions. Another runServices lets the fragment now shown fetch its data.
 * The cases cover rendering, settings kept between articles, bookmarks, sharing, back navigation,
 * links in the page, the age gate and full screen.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {
	MainActivity activity;

	@Before
	public void startApp() throws Exception {
		PortalStub.start();
		// Started before the activity, because MainFragment sends its refresh request as soon as
		// it is created.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceHost.runServices();
	}

	@After
	public void stopStub() {
		PortalStub.stop();
	}

	Fragment shown() {
		// Idling delivers posted work such as broadcasts and commits, and
		// executePendingTransactions then finishes any commit, so the fragment found is the one
		// now on screen.
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens an article as the app's links do, then lets Updater fetch it. */
	ArticleFragment open(long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("articleId", id);
		ArticleFragment fragment = new ArticleFragment();
		fragment.setArguments(bundle);
		// Uses replace with addToBackStack, as MainFragment does on a tap, so Back returns to the
		// previous fragment.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		shown();
		// Runs after the fragment is shown, since its Updater request is sent when it is created.
		ServiceHost.runServices();
		return fragment;
	}

	static String page(ArticleFragment fragment) {
		// The last HTML handed to loadDataWithBaseURL on the article's WebView; with none loaded
		// yet this throws NullPointerException.
		return shadowOf(fragment.body).getLastLoadDataWithBaseURL().data;
	}

	static int icon(View view, int id) {
		// The resource id the ImageView's drawable came from, used to tell which icon is showing.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheArticleTappedOnTheMainPage() {
		MainFragment main = (MainFragment) shown();
		assertEquals(5, main.list.getCount());
		shadowOf(main.list).performItemClick(0);
		ArticleFragment fragment = (ArticleFragment) shown();
		// Nothing is rendered before Updater has fetched the article's detail.
		assertNull(shadowOf(fragment.body).getLastLoadDataWithBaseURL());
		ServiceHost.runServices();
		String html = page(fragment);
		assertTrue(html.contains("<h1>Havazás érkezik az ország nagy részére</h1>"));
		assertTrue(html.contains("Hétvégére akár tíz centi hó is eshet."));
		assertTrue(html.contains("<p>A meteorológusok szerint hétvégén erősödik a havazás.</p><p>Képek:"));
		assertFalse(html.contains("<object"));
		assertTrue(html.contains("<span class=\"date\">2026.12.14 08:30</span> <span class=\"author\">Kiss Anna</span>"));
		assertTrue(html.contains("<a href=\"[TAG_21_TAGNAME_Időjárás]\">Időjárás</a>"));
		assertTrue(html.contains("<a href=\"[ARTICLE_103]\">Mínusz tíz fok is lehet hajnalban</a>"));
		assertTrue(html.contains("<b>1.</b> <b>Péter</b> 2026-12-14 09:10"));
		// Comment text arrives escaped: angle brackets, ampersands and quotes become entities.
		assertTrue(html.contains("<p>Végre &lt;b&gt;hó&lt;/b&gt; &amp; &quot;szánkózás&quot; jöhet!</p>"));
		// 15px is the default font size, before any fontSize tap.
		assertTrue(html.contains("body { font-size: 15px; }\nh1 {"));
		assertEquals("Belföld", fragment.actionBarTitle.getText().toString());
		assertEquals(View.GONE, fragment.progress1.getVisibility());
	}

	@Test
	public void screenViewGoesToAnalytics() {
		open(101);
		// The screen view is checked through the analytics library's log output.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("&cd=Cikkoldal"));
	}

	@Test
	public void fontSizeAndNightModeAreKeptForTheNextArticle() {
		ArticleFragment fragment = open(101);
		fragment.view.findViewById(R.id.fontSize).performClick();
		fragment.view.findViewById(R.id.nightmode).performClick();
		// One fontSize tap switches to 20px and to the minus icon; one nightmode tap gives the
		// dark background, and 1 is saved under "night_mode" in the "olvaso" preferences.
		assertEquals(R.drawable.minus, icon(fragment.view, R.id.fontSize));
		assertEquals(R.drawable.night_mode_on, icon(fragment.view, R.id.nightmode));
		assertTrue(page(fragment).contains("body { font-size: 20px; }"));
		assertTrue(page(fragment).contains("background-color: #121212"));
		assertEquals(1, activity.getSharedPreferences("olvaso", Context.MODE_PRIVATE).getInt("night_mode", 0));

		ArticleFragment next = open(102);
		// A new ArticleFragment starts from the saved settings, so both show without any tap.
		assertEquals(R.drawable.minus, icon(next.view, R.id.fontSize));
		assertTrue(page(next).contains("background-color: #121212"));
		next.view.findViewById(R.id.nightmode).performClick();
		assertEquals(R.drawable.night_mode, icon(next.view, R.id.nightmode));
		assertTrue(page(next).contains("background-color: #FFFFFF"));
	}

	@Test
	public void bookmarkToggles() {
		// Runs AsyncTasks inline, so the bookmark work has finished by the time the looper is
		// idled and the toast is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ArticleFragment fragment = open(101);
		fragment.bookmarkButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cikk elmentve", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bookmarked, icon(fragment.view, R.id.bookmark));
		// The stored flag is read back through the inner Article class, which needs a helper
		// instance.
		assertEquals(1, DatabaseHelper.getHelper(activity).new Article(101).favorite);
		fragment.bookmarkButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cikk törölve az elmentettek közül", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.notbookmarked, icon(fragment.view, R.id.bookmark));
	}

	/** Taps the share icon of the action bar's custom view; answers the ACTION_SEND offered. */
	Intent share() {
		// The share icon sits in the action bar's custom view, not in the fragment layout; the
		// chooser carries the ACTION_SEND under EXTRA_INTENT.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.share_icon).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Megosztás", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareOffersTheArticleLink() {
		shadowOf(((MainFragment) shown()).list).performItemClick(0);
		// The share icon stays hidden until the article's detail has been fetched.
		assertEquals(View.GONE, ((ArticleFragment) shown()).view.findViewById(R.id.share_icon).getVisibility());
		ServiceHost.runServices();
		Intent send = share();
		assertEquals("http://news.example/cikk/101", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("news.example: Havazás érkezik az ország nagy részére", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backFromARelatedArticleRestoresTheActionBar() {
		ArticleFragment fragment = open(101);
		// Links in the page go through the WebViewClient; an [ARTICLE_n] link opens that article
		// on the back stack.
		shadowOf(fragment.body).getWebViewClient().shouldOverrideUrlLoading(fragment.body, "http://m.news.example/[ARTICLE_103]");
		shown();
		ServiceHost.runServices();
		// Back must restore the first article's action bar title and share link, not those of the
		// related article.
		activity.onBackPressed();
		assertEquals(fragment, shown());
		TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.news_text);
		assertEquals("Belföld", title.getText().toString());
		assertEquals("http://news.example/cikk/101", share().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void previousOpensAndNoNewerToasts() {
		ArticleFragment fragment = open(101);
		// Article 101 has no newer article, so next only shows a toast, while previous opens 102.
		fragment.view.findViewById(R.id.nextArticle).performClick();
		assertEquals("Nincs újabb cikk.", ShadowToast.getTextOfLatestToast());
		fragment.view.findViewById(R.id.prevArticle).performClick();
		assertEquals(102, shown().getArguments().getLong("articleId"));
	}

	@Test
	public void adultGateUnder18() {
		ArticleFragment fragment = open(108);
		// Article 108 is adult content: the gate shows while the body and buttons are hidden.
		assertEquals(View.VISIBLE, fragment.adult.getVisibility());
		assertEquals(View.GONE, fragment.body.getVisibility());
		assertEquals(View.GONE, fragment.buttons.getVisibility());
		fragment.view.findViewById(R.id.im17).performClick();
		// Answering im17 leaves the article and returns to the main list.
		assertTrue(shown() instanceof MainFragment);

		fragment = open(108);
		fragment.view.findViewById(R.id.im18).performClick();
		assertEquals(18, PreferenceManager.getDefaultSharedPreferences(activity).getInt("age", 0));
		// After im18 stores age 18, an Updater OK broadcast makes the fragment show the article.
		activity.sendBroadcast(new Intent(Updater.BROADCAST_ACTION).putExtra("result", Updater.OK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, fragment.adult.getVisibility());
		assertEquals(View.VISIBLE, fragment.body.getVisibility());
		assertEquals(View.VISIBLE, fragment.buttons.getVisibility());
	}

	@Test
	public void longPressTogglesFullScreen() {
		ArticleFragment fragment = open(101);
		View toolbar = fragment.view.findViewById(R.id.InnerRelativeLayout);
		View.OnLongClickListener longPress = shadowOf(fragment.body).getOnLongClickListener();
		// The same listener hides and restores the toolbar and action bar; the looper is idled
		// before the second check so any posted work has run.
		longPress.onLongClick(fragment.body);
		assertEquals(View.GONE, toolbar.getVisibility());
		assertFalse(activity.getSupportActionBar().isShowing());
		longPress.onLongClick(fragment.body);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void linksInThePage() {
		ArticleFragment fragment = open(101);
		WebView body = fragment.body;
		WebViewClient client = shadowOf(body).getWebViewClient();

		// Links come percent-encoded: %7B, %5B, %5D and %7D stand for {, [, ] and }, so this is
		// {GALLERY_[501]}.
		client.shouldOverrideUrlLoading(body, "http://m.news.example/%7BGALLERY_%5B501%5D%7D");
		PictureListPagerFragment gallery = (PictureListPagerFragment) shown();
		ServiceHost.runServices();
		assertEquals(2, gallery.pager.getAdapter().getCount());

		// A TAG link opens a label list with the decoded label name as tagName.
		client.shouldOverrideUrlLoading(body, "http://m.news.example/%5BTAG_22_TAGNAME_Labdar%C3%BAg%C3%A1s%5D");
		MainFragment tag = (MainFragment) shown();
		ServiceHost.runServices();
		assertEquals("Labdarúgás", tag.getArguments().getString("tagName"));
		assertEquals(3, tag.list.getCount());

		client.shouldOverrideUrlLoading(body, "http://m.news.example/[ARTICLE_103]");
		assertEquals(103, shown().getArguments().getLong("articleId"));
		// Both the [ARTICLE_n] and {ARTICLE_[n]} forms open an article.
		client.shouldOverrideUrlLoading(body, "http://m.news.example/%7BARTICLE_%5B102%5D%7D");
		assertEquals(102, shown().getArguments().getLong("articleId"));

		client.shouldOverrideUrlLoading(body, "http://m.news.example/%7BHEADING_%5BBelf%C3%B6ld%5D%7D");
		assertEquals("Belföld", shown().getArguments().getString("heading"));

		// This address is loaded in the page's own WebView rather than handed out.
		client.shouldOverrideUrlLoading(body, "https://www.facebook.com/news.example");
		assertEquals("https://www.facebook.com/news.example", shadowOf(body).getLastLoadedUrl());

		// Any other address is handed to another app through an ACTION_VIEW intent.
		client.shouldOverrideUrlLoading(body, "https://weather.example/elorejelzes");
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://weather.example/elorejelzes", out.getDataString());
	}
}
