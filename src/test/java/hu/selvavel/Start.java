package hu.selvavel;

import static org.robolectric.Shadows.shadowOf;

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
			ListView list = ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).list;
			System.out.println("== " + title(activity, R.id.report_text));
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("- " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
			}
			shadowOf(list).performItemClick(0);
			shadowOf(Looper.getMainLooper()).idle();
			ServiceHost.runServices();
			ArticleFragment article = (ArticleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			System.out.println("== " + title(activity, R.id.news_text));
			String html = shadowOf(article.body).getLastLoadDataWithBaseURL().data;
			System.out.println(html.replaceAll("<style.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		} finally {
			PortalStub.stop();
			ReportStub.stop();
		}
	}

	static String title(MainActivity activity, int id) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
	}
}
