/*
 * Keeps the app's local SQLite store of articles, headings, labels, related links, comments,
 * galleries, pictures, search hits and namedays, and gives the rest of the app one shared helper
 * over it. Writes go through small private helpers. values builds a ContentValues from alternating
 * names and values, insert applies a chosen conflict rule, and upsert creates a bare row by _id
 * and then updates only the named columns. Reads of one value go through queryString and
 * queryLong, and lists come back as raw Cursors that callers must close. The inner Article class,
 * built as helper.new Article(id), loads one article with its heading, labels and neighbours in
 * its constructor.
 */
package hu.selvavel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases instead of
	 * onCreate, so a schema change needs matching statements there.
	 */
	private static final String DATABASE_NAME = "selvavel.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by every caller and replaced only when getHelper sees a different application
	 * context; reads and writes of it happen under getHelper's class lock.
	 */
	private static DatabaseHelper instance = null;
	private final Context context;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/** The one helper of the application. */
	public static synchronized DatabaseHelper getHelper(Context context) {
		// Going through getApplicationContext lets an Activity or Fragment pass itself without the
		// helper keeping that screen alive, and the comparison below then normally matches, so the
		// first helper is reused.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) instance = new DatabaseHelper(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, so tables added here reach new
		// installs only.
		db.execSQL("CREATE TABLE article (_id INTEGER PRIMARY KEY, time INTEGER, lead TEXT, picture550 TEXT, picture150 TEXT, "
				+ "title TEXT, activeFrom TEXT, adultContent INTEGER DEFAULT 0, author TEXT, body TEXT, SEOlink TEXT, "
				+ "newHeadingArticleHTML TEXT, newHomeArticleHTML TEXT, headingHTML TEXT, favorite INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE heading (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, type INTEGER)");
		// heading_article keys on the heading's name, not its _id, which is why getPosHeading
		// joins heading by name; the pair key allows one ord per article and heading.
		db.execSQL("CREATE TABLE heading_article (article_id INTEGER, heading TEXT, ord INTEGER, PRIMARY KEY (article_id, heading))");
		db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY, title TEXT)");
		db.execSQL("CREATE TABLE label_article (article_id INTEGER, label_id INTEGER, ord INTEGER, PRIMARY KEY (article_id, label_id))");
		// type is part of the key, so the same other article can be stored once per type for one
		// article.
		db.execSQL("CREATE TABLE related (article_id INTEGER, other_id INTEGER, type INTEGER, PRIMARY KEY (article_id, other_id, type))");
		// The only AUTOINCREMENT table: comments get their ids here, so a comment list is replaced
		// by removeComments followed by fresh inserts.
		db.execSQL("CREATE TABLE comment (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT, posttime TEXT, user TEXT, ord INTEGER, article_id INTEGER)");
		db.execSQL("CREATE TABLE gallery (_id INTEGER PRIMARY KEY, picture TEXT, photographer TEXT, seoLink TEXT, title TEXT, article_id INTEGER)");
		db.execSQL("CREATE TABLE gallery_category (_id INTEGER PRIMARY KEY, name TEXT, image TEXT)");
		db.execSQL("CREATE TABLE gallery_category_gallery (gallery_id INTEGER, category_id INTEGER, ord INTEGER, PRIMARY KEY (gallery_id, category_id))");
		db.execSQL("CREATE TABLE gallery_type_gallery (gallery_id INTEGER, type_id INTEGER, ord INTEGER, PRIMARY KEY (gallery_id, type_id))");
		db.execSQL("CREATE TABLE picture (_id INTEGER PRIMARY KEY, gallery_id INTEGER, description TEXT, ord INTEGER, photographer TEXT, url TEXT, title TEXT)");
		db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY, title TEXT, lead TEXT, picture TEXT, time TEXT, SEOlink TEXT, adultContent INTEGER)");
		db.execSQL("CREATE TABLE nameday (names TEXT)");
		// Updater files the new articles under this heading
		db.execSQL("INSERT INTO heading (_id, name, type) VALUES (9999999, 'Friss cikkek', 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Reads the arguments as column, value, column, value. Any Number, Integer ids and flags
	 * included, is stored as a long; anything else is cast to String, so null stores SQL NULL and
	 * another type throws ClassCastException. An odd count throws ArrayIndexOutOfBoundsException.
	 * Example: values("_id", 5, "title", "x") gives _id=5L and title="x".
	 */
	private static ContentValues values(Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof Number) values.put((String) columnsAndValues[i], ((Number) value).longValue());
			else values.put((String) columnsAndValues[i], (String) value);
		}
		return values;
	}

	/**
	 * A null argument becomes the text "null" through String.valueOf, not SQL NULL, so it matches
	 * no NULL column.
	 */
	private static String[] strings(Object... args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) strings[i] = String.valueOf(args[i]);
		return strings;
	}

	/**
	 * The row id or -1 returned by insertWithOnConflict is dropped, so callers cannot tell an
	 * ignored duplicate from a new row.
	 */
	private void insert(String table, int conflict, Object... columnsAndValues) {
		getWritableDatabase().insertWithOnConflict(table, null, values(columnsAndValues), conflict);
	}

	/** Adds the row when it is missing, then sets only the given columns, so that the others stay. */
	private void upsert(String table, long id, Object... columnsAndValues) {
		// The IGNORE insert only makes sure a row with this _id exists; the update then touches
		// the listed columns alone. A REPLACE would delete and re-insert the whole row, so the
		// list and detail forms of insertArticle would wipe each other's columns, along with
		// favorite and seen.
		insert(table, SQLiteDatabase.CONFLICT_IGNORE, "_id", id);
		getWritableDatabase().update(table, values(columnsAndValues), "_id = ?", strings(id));
	}

	/**
	 * Gives the first column of the first row, or an empty string when there is no row or that
	 * value is NULL; MIN over no rows yields one NULL row and so also ends as an empty string.
	 */
	private String queryString(String sql, Object... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, strings(args));
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/**
	 * An empty result becomes 0, so a missing row and a stored 0 look alike; getHeadingId gives 0
	 * for an unknown name, and non-numeric text throws NumberFormatException.
	 */
	private long queryLong(String sql, Object... args) {
		String s = queryString(sql, args);
		return s.length() == 0 ? 0 : Long.parseLong(s);
	}

	private void delete(String table, String where, Object... args) {
		getWritableDatabase().delete(table, where, strings(args));
	}

	// articles

	/**
	 * The list form: stores the list fields and files the article under the heading. The list carries no
	 * adult flag nor main-page flags worth keeping, only the order in which the list gives it.
	 */
	public void insertArticle(long id, String time, int adultContent, int order, int onMainPage, int mainPageFlag,
			String lead, String picture550, String picture150, String title, String heading) {
		upsert("article", id, "time", time, "lead", lead, "picture550", picture550, "picture150", picture150, "title", title);
		// REPLACE overwrites ord when the same article comes again in the same heading's list, so
		// its latest position wins.
		insert("heading_article", SQLiteDatabase.CONFLICT_REPLACE, "article_id", id, "heading", heading, "ord", order);
	}

	/** The detail form. */
	public void insertArticle(long id, String activeFrom, int adultContent, String author, String body, String lead,
			String title, String SEOlink, String newHeadingArticleHTML, String newHomeArticleHTML, String headingHTML) {
		// Leaves time, pictures, favorite and seen as they are; adultContent is written only by
		// this form.
		upsert("article", id, "activeFrom", activeFrom, "adultContent", adultContent, "author", author, "body", body,
				"lead", lead, "title", title, "SEOlink", SEOlink, "newHeadingArticleHTML", newHeadingArticleHTML,
				"newHomeArticleHTML", newHomeArticleHTML, "headingHTML", headingHTML);
	}

	/** Adds the article only when none is held. */
	public void insertArticle(long id, String title) {
		// IGNORE leaves any row already held untouched, title included.
		insert("article", SQLiteDatabase.CONFLICT_IGNORE, "_id", id, "title", title);
	}

	/** Clears the old main page; the next "primary" list replaces it. */
	public void updateMainPage() {
		delete("heading_article", "heading = ?", "primary");
	}

	public void setSeen(long id) {
		getWritableDatabase().execSQL("UPDATE article SET seen = 1 WHERE _id = ?", new Object[] { id });
	}

	public int toggleFavorite(long id) {
		// 1 - favorite flips 0 to 1 and 1 to 0 inside SQL; the read-back gives 0 for an unknown
		// id, because queryLong maps no row to 0.
		getWritableDatabase().execSQL("UPDATE article SET favorite = 1 - favorite WHERE _id = ?", new Object[] { id });
		return (int) queryLong("SELECT favorite FROM article WHERE _id = ?", id);
	}

	public Cursor getArticles(String heading) {
		// Sorted by the list's ord, then newest time; rows from updateHeadingVsArticles carry ord
		// -1 and so come before ord 0. The _id column is what cursor adapters report as a row id.
		return getReadableDatabase().rawQuery("SELECT a._id, a.title FROM article a JOIN heading_article h ON h.article_id = a._id "
				+ "WHERE h.heading = ? ORDER BY h.ord, a.time DESC", strings(heading));
	}

	public Cursor getTagArticles(long labelId) {
		return getReadableDatabase().rawQuery("SELECT a._id, a.title FROM article a JOIN label_article l ON l.article_id = a._id "
				+ "WHERE l.label_id = ? ORDER BY a.time DESC", strings(labelId));
	}

	// headings

	public void insertHeading(long id, String name, int type) {
		// REPLACE on _id; since name is UNIQUE, a new id with a name already held also deletes the
		// old row.
		insert("heading", SQLiteDatabase.CONFLICT_REPLACE, "_id", id, "name", name, "type", type);
	}

	public long getHeadingId(String name) {
		return queryLong("SELECT _id FROM heading WHERE name = ?", name);
	}

	public void updateHeadingVsArticles(long articleId, String headingName) {
		// IGNORE keeps the ord of a pair already filed, so an article already in the list is not
		// moved to the top.
		insert("heading_article", SQLiteDatabase.CONFLICT_IGNORE, "article_id", articleId, "heading", headingName, "ord", -1);
	}

	/** The time of the oldest article held under the heading. */
	public String getPosHeading(long headingId) {
		// Gives an empty string for an unknown heading id or one with no articles.
		return queryString("SELECT MIN(a.time) FROM article a JOIN heading_article h ON h.article_id = a._id "
				+ "JOIN heading d ON d.name = h.heading WHERE d._id = ?", headingId);
	}

	/** The time of the oldest article held under the label. */
	public String getPosTag(long labelId) {
		return queryString("SELECT MIN(a.time) FROM article a JOIN label_article l ON l.article_id = a._id WHERE l.label_id = ?", labelId);
	}

	// labels, related articles, comments

	public void insertLabel(long id, String title) {
		insert("label", SQLiteDatabase.CONFLICT_REPLACE, "_id", id, "title", title);
	}

	public void insertLabelVsArticles(long articleId, long labelId, int order) {
		insert("label_article", SQLiteDatabase.CONFLICT_IGNORE, "article_id", articleId, "label_id", labelId, "ord", order);
	}

	/** type 0: related, 1: previous, 2: next article */
	public void insertRelatedArticle(long articleId, long otherId, int type) {
		insert("related", SQLiteDatabase.CONFLICT_IGNORE, "article_id", articleId, "other_id", otherId, "type", type);
	}

	public void insertComment(long articleId, String body, int order, String posttime, String user) {
		// CONFLICT_NONE adds a row with a fresh _id on every call, so the same comment sent twice
		// is stored twice.
		insert("comment", SQLiteDatabase.CONFLICT_NONE, "article_id", articleId, "body", body, "ord", order, "posttime", posttime, "user", user);
	}

	public void removeComments(long articleId) {
		delete("comment", "article_id = ?", articleId);
	}

	/** Columns 1-4: body, posttime, user, order. */
	public Cursor getComments(long articleId) {
		return getReadableDatabase().rawQuery("SELECT _id, body, posttime, user, ord FROM comment WHERE article_id = ? ORDER BY ord",
				strings(articleId));
	}

	// galleries and pictures

	public void insertGallery(long id, String picture, String photographer, String seoLink, String title) {
		upsert("gallery", id, "picture", picture, "photographer", photographer, "seoLink", seoLink, "title", title);
	}

	public void insertGallery(long id, String picture, String photographer, String seoLink, String title, long articleId) {
		upsert("gallery", id, "picture", picture, "photographer", photographer, "seoLink", seoLink, "title", title, "article_id", articleId);
	}

	public void insertGalleryCategory(long id, String name, String image) {
		insert("gallery_category", SQLiteDatabase.CONFLICT_REPLACE, "_id", id, "name", name, "image", image);
	}

	public void insertGCVSG(long galleryId, long categoryId, int order) {
		insert("gallery_category_gallery", SQLiteDatabase.CONFLICT_IGNORE, "gallery_id", galleryId, "category_id", categoryId, "ord", order);
	}

	public void insertGalleryTypesVsGalleries(long galleryId, long typeId, int order) {
		insert("gallery_type_gallery", SQLiteDatabase.CONFLICT_IGNORE, "gallery_id", galleryId, "type_id", typeId, "ord", order);
	}

	/** How many galleries of the category are held. */
	public int getPosGCategory(long categoryId) {
		// Counts link rows; with the pair key each gallery counts once per category.
		return (int) queryLong("SELECT COUNT(*) FROM gallery_category_gallery WHERE category_id = ?", categoryId);
	}

	public void insertPicture(long id, long galleryId, String description, int order, String photographer, String url, String title) {
		// REPLACE rewrites the whole row, gallery_id included.
		insert("picture", SQLiteDatabase.CONFLICT_REPLACE, "_id", id, "gallery_id", galleryId, "description", description,
				"ord", order, "photographer", photographer, "url", url, "title", title);
	}

	public void removePictures() {
		// A null where clause deletes the pictures of every gallery.
		delete("picture", null);
	}

	public Cursor getPictures(long galleryId) {
		return getReadableDatabase().rawQuery("SELECT _id, title, description, url FROM picture WHERE gallery_id = ? ORDER BY ord",
				strings(galleryId));
	}

	// search and namedays

	public void insertSearch(long id, String title, String lead, String picture, String time, String SEOlink, int adultContent) {
		insert("search", SQLiteDatabase.CONFLICT_REPLACE, "_id", id, "title", title, "lead", lead, "picture", picture,
				"time", time, "SEOlink", SEOlink, "adultContent", adultContent);
	}

	public void flushSearch() {
		delete("search", null);
	}

	public void insertNameday(String names) {
		insert("nameday", SQLiteDatabase.CONFLICT_NONE, "names", names);
	}

	public void flushNameday() {
		delete("nameday", null);
	}

	/** One article as held, with its heading, labels, related, previous and next articles. */
	public class Article {
		/**
		 * Stays -1 when no article row has the id; the column fields then stay null or 0 while the
		 * heading, label and related queries still run.
		 */
		public long _id = -1;
		public String title, lead, body, author, SEOlink, activeFrom, activeFromTS;
		public String headingName = "", headingHTML, newHeadingArticleHTML, newHomeArticleHTML;
		public int adultContent, favorite;
		public long preArticle, postArticle;
		public Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
		public Map<Long, String> relatedArticles = new LinkedHashMap<Long, String>();

		public Article(long id) {
			SQLiteDatabase db = getReadableDatabase();
			String[] args = strings(id);
			// strftime('%s', ...) gives seconds since the epoch as text, or NULL when SQLite
			// cannot parse activeFrom as a date.
			Cursor c = db.rawQuery("SELECT _id, title, lead, body, author, SEOlink, activeFrom, strftime('%s', activeFrom), "
					+ "adultContent, favorite, headingHTML, newHeadingArticleHTML, newHomeArticleHTML FROM article WHERE _id = ?", args);
			if (c.moveToFirst()) {
				_id = c.getLong(0);
				title = c.getString(1);
				lead = c.getString(2);
				body = c.getString(3);
				author = c.getString(4);
				SEOlink = c.getString(5);
				activeFrom = c.getString(6);
				activeFromTS = c.getString(7);
				adultContent = c.getInt(8);
				favorite = c.getInt(9);
				headingHTML = c.getString(10);
				newHeadingArticleHTML = c.getString(11);
				newHomeArticleHTML = c.getString(12);
			}
			c.close();
			// a heading of its own goes before the lists the article is filed in
			headingName = queryString("SELECT heading FROM heading_article WHERE article_id = ? "
					+ "ORDER BY heading IN ('primary', 'Friss cikkek', 'label'), rowid", id);
			c = db.rawQuery("SELECT l._id, l.title FROM label l JOIN label_article x ON x.label_id = l._id WHERE x.article_id = ? ORDER BY x.ord", args);
			while (c.moveToNext()) tags.put(c.getInt(0), c.getString(1));
			c.close();
			// LEFT JOIN keeps links whose other article is not held, with a null title. Types 1
			// and 2 fill preArticle and postArticle, a later row overwriting an earlier one; any
			// other type goes to relatedArticles, whose LinkedHashMap keeps rowid order.
			c = db.rawQuery("SELECT r.other_id, a.title, r.type FROM related r LEFT JOIN article a ON a._id = r.other_id WHERE r.article_id = ? ORDER BY r.rowid", args);
			while (c.moveToNext()) {
				if (c.getInt(2) == 1) preArticle = c.getLong(0);
				else if (c.getInt(2) == 2) postArticle = c.getLong(0);
				else relatedArticles.put(c.getLong(0), c.getString(1));
			}
			c.close();
		}
	}
}
