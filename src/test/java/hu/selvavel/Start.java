package hu.selvavel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PortalStub;
import stubs.ReportStub;

/**
 * Starts the app as a user would, against the stub servers, and prints what the screen shows. Not a test:
 * the normal test run leaves it out; run it with mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		PortalStub.start();
		ReportStub.start();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ServiceHost.runServices();
			ListView list = mainPage(activity);
			shadowOf(list).performItemClick(0);
			ArticleFragment article = (ArticleFragment) shown(activity);
			ServiceHost.runServices();
			articleScreen(activity, article);
			// a related article, then back; a label's list, then back to the article and to the main page
			shadowOf(article.body).getWebViewClient().shouldOverrideUrlLoading(article.body, "http://m.news.example/[ARTICLE_103]");
			shown(activity);
			ServiceHost.runServices();
			activity.onBackPressed();
			shown(activity);
			articleScreen(activity, article);
			shadowOf(article.body).getWebViewClient().shouldOverrideUrlLoading(article.body, "http://m.news.example/[TAG_21_TAGNAME_Id%C5%91j%C3%A1r%C3%A1s]");
			shown(activity);
			ServiceHost.runServices();
			activity.onBackPressed();
			shown(activity);
			articleScreen(activity, article);
			activity.onBackPressed();
			shown(activity);
			mainPage(activity);
		} finally {
			PortalStub.stop();
			ReportStub.stop();
		}
	}

	static android.support.v4.app.Fragment shown(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static ListView mainPage(MainActivity activity) {
		ListView list = ((MainFragment) shown(activity)).list;
		System.out.println("== " + title(activity, R.id.report_text));
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("- " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
		return list;
	}

	/** Prints the action bar's title, the text of the page and the link that the action bar's share icon offers. */
	static void articleScreen(MainActivity activity, ArticleFragment article) {
		System.out.println("== " + title(activity, R.id.news_text));
		String html = shadowOf(article.body).getLastLoadDataWithBaseURL().data;
		System.out.println(html.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		activity.getSupportActionBar().getCustomView().findViewById(R.id.share_icon).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("share: " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));
	}

	static String title(MainActivity activity, int id) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
	}
}
