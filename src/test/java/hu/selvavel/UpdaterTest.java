/*
 * Runs Updater jobs one at a time against PortalStub and ReportStub and checks what each left
 * behind: the broadcast result, rows in DatabaseHelper's tables, the last notification and the
 * report folders under stub.reports. Both stubs start before each test and stop after it. The ids
 * and count helpers read the database back.
 */
package hu.selvavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PortalStub;
import stubs.ReportStub;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	Application app;
	DatabaseHelper db;

	@Before
	public void startStubs() throws Exception {
		PortalStub.start();
		ReportStub.start();
		app = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getHelper(app);
	}

	@After
	public void stopStubs() {
		// portalDownIsNioError stops the portal itself, and stop checks for null, so the second
		// stop here does nothing.
		PortalStub.stop();
		ReportStub.stop();
	}

	/** Runs one Updater job as the host runs a started service; answers the result it broadcast. */
	int run(String function, Object... extras) {
		Intent intent = new Intent(app, Updater.class).putExtra("function", function);
		// extras alternates names and values, as in run("doTag", "tag", 22L, "mode", "next10"); an
		// odd count fails on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			// The boxed type picks the putExtra overload, so 104L goes in as a long and
			// first_run's 1 as an int. Anything that is not a Long, Integer or ArrayList is cast
			// to String, so any other type throws ClassCastException.
			if (value instanceof Long) intent.putExtra((String) extras[i], (Long) value);
			else if (value instanceof Integer) intent.putExtra((String) extras[i], (Integer) value);
			else if (value instanceof ArrayList) intent.putStringArrayListExtra((String) extras[i], (ArrayList<String>) value);
			else intent.putExtra((String) extras[i], (String) value);
		}
		// handleIntent does the service's work on this thread, so the job has finished when it
		// returns.
		Robolectric.buildIntentService(Updater.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast counts; if the job sent none, get(-1) throws.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Updater.BROADCAST_ACTION, last.getAction());
		return last.getIntExtra("result", 99);
	}

	/**
	 * Reads column 0 of every row in cursor order, so tests can compare order as well as contents,
	 * and closes the cursor.
	 */
	List<Long> ids(Cursor c) {
		List<Long> ids = new ArrayList<>();
		while (c.moveToNext()) ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	long count(String sql) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	@Test
	public void mainPageInItsOrderThenOlderNewArticles() {
		assertEquals(Updater.OK, run("doMainPageRefresh", "heading", "primary"));
		// The primary list keeps the order of the server's list rather than a date order.
		assertEquals(Arrays.asList(101L, 108L, 104L, 110L, 113L), ids(db.getArticles("primary")));
		// The same refresh fills the Friss cikkek list with one page of 10, PortalStub's PAGE
		// size.
		assertEquals(10, ids(db.getArticles("Friss cikkek")).size());
		assertEquals(Updater.OK, run("doMainPageRefresh", "heading", "primary", "mode", "next10"));
		// A total of 14 after mode next10 means the second page added 4.
		assertEquals(14, ids(db.getArticles("Friss cikkek")).size());
	}

	@Test
	public void firstRunLoadsTheNextPageToo() {
		// With first_run set, a single job leaves the same 14 that two jobs leave in the test
		// above.
		assertEquals(Updater.OK, run("doMainPageRefresh", "heading", "primary", "first_run", 1));
		assertEquals(14, ids(db.getArticles("Friss cikkek")).size());
	}

	@Test
	public void headingListByDateThenWhole() {
		// Article 104 is stored first, so the dated Sport list shows how a refresh treats an
		// article already held.
		assertEquals(Updater.OK, run("updateArticle", "articleid", 104L));
		assertEquals(Updater.OK, run("doMainPageRefresh", "heading", "Sport", "grap", "2026-12-10"));
		assertEquals(Arrays.asList(106L, 110L, 113L, 104L), ids(db.getArticles("Sport")));
		assertEquals(Updater.OK, run("doMainPageRefresh", "heading", "Sport"));
		assertEquals(Arrays.asList(104L, 105L, 106L, 110L, 113L), ids(db.getArticles("Sport")));
	}

	@Test
	public void updateArticleStoresItAllAndSkipsWhileUnchanged() {
		assertEquals(Updater.OK, run("updateArticle", "articleid", 101L));
		DatabaseHelper.Article a = db.new Article(101);
		assertEquals("Havazás érkezik az ország nagy részére", a.title);
		assertEquals("Belföld", a.headingName);
		// The stub sends adultContent as the string "false"; it must be stored as 0.
		assertEquals(1, a.adultContent == 0 ? 1 : 0);
		assertTrue(a.body.contains("{GALLERY_[501]}"));
		assertEquals("Időjárás", a.tags.get(21));
		assertEquals(Arrays.asList(103L, 102L), new ArrayList<>(a.relatedArticles.keySet()));
		assertEquals("Mínusz tíz fok is lehet hajnalban", a.relatedArticles.get(103L));
		assertEquals(102L, a.preArticle);
		// PortalStub leaves postArticle out for the newest article of its heading, and the missing
		// field is stored as 0.
		assertEquals(0L, a.postArticle);
		assertEquals(2, ids(db.getComments(101)).size());
		assertEquals(1, count("SELECT COUNT(*) FROM gallery WHERE _id = 501 AND article_id = 101"));

		// The comments are removed only locally. A second fetch of the unchanged article must not
		// bring them back, which shows that the job skipped storing it.
		db.removeComments(101);
		assertEquals(Updater.OK, run("updateArticle", "articleid", 101L));
		assertEquals(0, ids(db.getComments(101)).size());
	}

	@Test
	public void anArticleTheServerFailedIsFetchedAgain() throws Exception {
		String data = System.getProperty("stub.data");
		// PortalStub reads stub.data again on every request. An empty object therefore makes
		// article.php fail at once: getJSONArray throws and the stub answers 404.
		File empty = File.createTempFile("portal", ".json");
		Files.write(empty.toPath(), "{}".getBytes("UTF-8"));
		System.setProperty("stub.data", empty.getPath());
		try {
			assertEquals(Updater.JSON_ERROR, run("updateArticle", "articleid", 101L));
		} finally {
			System.setProperty("stub.data", data);
		}
		// The failed fetch must leave nothing that makes this one be skipped as unchanged.
		assertEquals(Updater.OK, run("updateArticle", "articleid", 101L));
		assertEquals("Havazás érkezik az ország nagy részére", db.new Article(101).title);
	}

	@Test
	public void anotherArticlesFetchKeepsTheseComments() {
		assertEquals(Updater.OK, run("updateArticle", "articleid", 101L));
		assertEquals(Updater.OK, run("updateArticle", "articleid", 103L));
		assertEquals(2, ids(db.getComments(101)).size());
	}

	@Test
	public void aLabelListKeepsTheMainPage() {
		assertEquals(Updater.OK, run("doMainPageRefresh", "heading", "primary"));
		assertEquals(Updater.OK, run("doTag", "tag", 21L));
		// The label list is stored apart from the main page, which keeps its 5 rows.
		assertEquals(5, ids(db.getArticles("primary")).size());
	}

	@Test
	public void tagListAndItsOlderPage() {
		assertEquals(Updater.OK, run("doTag", "tag", 22L));
		assertEquals(Arrays.asList(104L, 105L, 113L), ids(db.getTagArticles(22)));
		assertEquals(Updater.OK, run("doTag", "tag", 22L, "mode", "next10"));
		// Tag 22 has fewer than a page of articles, so next10 adds none.
		assertEquals(3, ids(db.getTagArticles(22)).size());
	}

	@Test
	public void searchFindsTitleLeadAndBody() {
		assertEquals(Updater.OK, run("doSearch", "heading", "search", "search", "tíz fok"));
		// The stub matches the lower-cased keyword anywhere in title, lead or body; here only 103
		// matches.
		assertEquals(1, count("SELECT COUNT(*) FROM search WHERE _id = 103"));
		assertEquals(1, count("SELECT COUNT(*) FROM search"));
		// A raw '&' would split the stub's query and leave an empty keyword that matches every
		// article, so the single hit shows the keyword was encoded. It also shows that a new
		// search replaces the old rows.
		assertEquals(Updater.OK, run("doSearch", "heading", "search", "search", "& Júlia"));
		assertEquals(Arrays.asList(107L), ids(db.getReadableDatabase().rawQuery("SELECT _id FROM search", null)));
	}

	@Test
	public void galleryCategoriesGalleriesAndPictures() {
		assertEquals(Updater.OK, run("doGalleryCategoryRefresh"));
		assertEquals(2, count("SELECT COUNT(*) FROM gallery_category"));
		assertEquals(Updater.OK, run("doGalleryRefresh"));
		assertEquals(3, count("SELECT COUNT(*) FROM gallery_type_gallery WHERE type_id = 1"));
		assertEquals(Updater.OK, run("doGalleryRefresh", "gallery_id", 1L));
		assertEquals(2, db.getPosGCategory(1));
		assertEquals(Updater.OK, run("refreshGalleryItem", "gallery_id", 502L));
		assertEquals(Arrays.asList(9003L, 9004L, 9005L), ids(db.getPictures(502)));
	}

	String lastNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
	}

	/**
	 * Searches each folder under stub.reports for a report.json containing the title. The random
	 * UUID titles keep one test's report apart from the others there.
	 */
	File reportFolder(String title) throws Exception {
		for (File dir : new File(System.getProperty("stub.reports")).listFiles()) {
			File report = new File(dir, "report.json");
			if (report.exists() && new String(Files.readAllBytes(report.toPath()), "UTF-8").contains(title)) return dir;
		}
		throw new AssertionError("no report " + title);
	}

	@Test
	public void reportWithoutFiles() throws Exception {
		String title = UUID.randomUUID().toString();
		assertEquals(Updater.OK, run("uploadArticle", "reporterName", "Olvasó", "reporter_email", "olvaso@example.org",
				"report_title", title, "report_body", "Tűz van a főtéren."));
		assertEquals("Sikeresen elküldve.", lastNotification());
		assertTrue(new String(Files.readAllBytes(new File(reportFolder(title), "report.json").toPath()), "UTF-8").contains("Tűz van a főtéren."));
	}

	@Test
	public void reportFilesArriveWhole() throws Exception {
		byte[] big = new byte[250000];
		new Random(1).nextBytes(big);
		File one = File.createTempFile("photo", ".jpg");
		File two = File.createTempFile("note", ".txt");
		Files.write(one.toPath(), big);
		Files.write(two.toPath(), "kicsi".getBytes("UTF-8"));
		String title = UUID.randomUUID().toString();
		assertEquals(Updater.OK, run("uploadArticle", "reporterName", "Olvasó", "reporter_email", "o@example.org", "report_title", title,
				"report_body", "Képek", "image", new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))));
		assertEquals("Sikeresen elküldve.", lastNotification());
		File dir = reportFolder(title);
		// Files are named by their place in the image list and keep their extension, and each must
		// arrive byte for byte.
		assertArrayEquals(big, Files.readAllBytes(new File(dir, "1.jpg").toPath()));
		assertEquals("kicsi", new String(Files.readAllBytes(new File(dir, "2.txt").toPath()), "UTF-8"));
	}

	@Test
	public void reportTheServerRefuses() {
		// The file does not exist; only the failure notification is checked, not the result.
		run("uploadArticle", "reporterName", "Olvasó", "reporter_email", "o@example.org", "report_title", "Hiány",
				"report_body", "Nincs kép", "image", new ArrayList<>(Arrays.asList("/nincs/ilyen.jpg")));
		assertEquals("A tudósítás elküldése sikertelen. Kérjük, próbálja meg újra.", lastNotification());
	}

	@Test
	public void portalDownIsNioError() {
		PortalStub.stop();
		// With the portal stopped the request cannot connect, which Updater reports as NIO_ERROR.
		assertEquals(Updater.NIO_ERROR, run("doMainPageRefresh", "heading", "primary"));
	}

	@Test
	public void malformedAnswerIsJsonError() {
		assertEquals(Updater.JSON_ERROR, run("doMainPageRefresh", "heading", "Nincs ilyen rovat"));
	}
}
