/*
 * Stub of the news portal's JSON API (https://m.news-portal.example/mobilapi/v1.1/), a small working
 * replacement for a server that can't be had here. Every answer is computed from the portal's content
 * in one data file (system property stub.data: stubs/portal.json). It listens on port 443 with the key
 * for m.news-portal.example that the build makes; the JVM's host file stubs/hosts points that name here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalStub {
	static final String IMG = "https://m.news-portal.example/img/";
	static final int PAGE = 10;
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = https("m.news-portal.example");
		server.createContext("/mobilapi/v1.1/", PortalStub::handle);
		server.start();
	}

	/** An https server on port 443 of the host's address, with the key that the build makes for both stub hosts. */
	static HttpsServer https(String host) throws Exception {
		char[] password = System.getProperty("stub.keystore.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return https;
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The query's parameters, decoded ('+' as a space). */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			send(ex, 200, answer(path.substring(path.lastIndexOf('/') + 1), query(ex.getRequestURI().getRawQuery())));
		} catch (NoSuchElementException | IllegalArgumentException | JSONException e) {
			send(ex, 404, "Not found: " + e.getMessage());
		}
	}

	static String answer(String endpoint, Map<String, String> q) throws IOException, JSONException {
		File file = new File(System.getProperty("stub.data"));
		if (!"2".equals(q.get("site_id"))) throw new IllegalArgumentException("site_id");
		if ("true".equals(q.get("getTime"))) return Long.toString(file.lastModified() / 1000);
		JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		switch (endpoint) {
			case "articlelist.php": return articleList(data, q).toString();
			case "article.php": return article(data, Long.parseLong(q.get("id"))).toString();
			case "search.php": return search(data, q.get("keyword").toLowerCase()).toString();
			case "gallerytype.php": return galleryTypes(data).toString();
			case "gallerylist.php": return galleryList(data, q).toString();
			case "gallery.php": return gallery(data, Long.parseLong(q.get("id"))).toString();
			default: throw new NoSuchElementException(endpoint);
		}
	}

	static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}

	static JSONObject byId(JSONArray array, long id) throws JSONException {
		for (JSONObject o : list(array)) if (o.getLong("id") == id) return o;
		throw new NoSuchElementException("id " + id);
	}

	static boolean holds(JSONArray ids, long id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) if (ids.getLong(i) == id) return true;
		return false;
	}

	/** All articles, newest first. */
	static List<JSONObject> articles(JSONObject data) throws JSONException {
		List<JSONObject> articles = list(data.getJSONArray("articles"));
		articles.sort(Comparator.comparing((JSONObject a) -> a.optString("activeFrom")).reversed());
		return articles;
	}

	static long time(JSONObject article) {
		return LocalDateTime.parse(article.optString("activeFrom").replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
	}

	/** pos is a time (Unix seconds) or a date. */
	static boolean olderThan(JSONObject article, String pos) {
		if (pos.matches("\\d+")) return time(article) < Long.parseLong(pos);
		return article.optString("activeFrom").compareTo(pos) < 0;
	}

	static JSONArray tags(JSONObject data, JSONObject article) throws JSONException {
		JSONArray tags = new JSONArray();
		JSONArray ids = article.getJSONArray("labels");
		for (int i = 0; i < ids.length(); i++) {
			tags.put(new JSONObject().put("id", ids.getLong(i)).put("title", byId(data.getJSONArray("labels"), ids.getLong(i)).getString("title")));
		}
		return tags;
	}

	static JSONArray galleries(JSONObject data, JSONObject article) throws JSONException {
		JSONArray galleries = new JSONArray();
		JSONArray ids = article.getJSONArray("galleries");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject g = byId(data.getJSONArray("galleries"), ids.getLong(i));
			galleries.put(new JSONObject().put("id", g.getLong("id")).put("imageURL_550", IMG + "gallery_" + g.getLong("id") + "_550.jpg")
					.put("title", g.getString("title")));
		}
		return galleries;
	}

	static String seoLink(JSONObject article) throws JSONException {
		return "/cikk/" + article.getLong("id");
	}

	static String link(JSONObject article) throws JSONException {
		return "<a href=\"{ARTICLE_[" + article.getLong("id") + "]}\">" + article.getString("title") + "</a>";
	}

	static JSONObject articleList(JSONObject data, Map<String, String> q) throws JSONException {
		String type = String.valueOf(q.get("type"));
		List<JSONObject> chosen = new ArrayList<>();
		if (type.equals("primary")) {
			JSONArray ids = data.getJSONArray("primary");
			for (int i = 0; i < ids.length(); i++) chosen.add(byId(data.getJSONArray("articles"), ids.getLong(i)));
		} else if (type.equals("new_articles")) {
			chosen.addAll(articles(data));
		} else if (type.equals("heading") || type.equals("label")) {
			long id = Long.parseLong(q.get("typeID"));
			byId(data.getJSONArray(type.equals("heading") ? "headings" : "labels"), id);
			for (JSONObject a : articles(data)) {
				if (type.equals("heading") ? a.getLong("heading") == id : holds(a.getJSONArray("labels"), id)) chosen.add(a);
			}
		} else {
			throw new NoSuchElementException("type " + type);
		}
		String pos = q.get("pos");
		if (pos != null && pos.length() > 0) chosen.removeIf(a -> !olderThan(a, pos));
		JSONArray items = new JSONArray();
		JSONArray galleries = new JSONArray();
		for (JSONObject a : chosen.subList(0, Math.min(PAGE, chosen.size()))) {
			items.put(new JSONObject().put("id", a.getLong("id")).put("time", time(a)).put("lead", a.getString("lead"))
					.put("pictureUrl_550", IMG + a.getLong("id") + "_550.jpg").put("pictureUrl_150", IMG + a.getLong("id") + "_150.jpg")
					.put("title", a.getString("title")).put("tags", tags(data, a)));
			JSONArray of = galleries(data, a);
			for (int i = 0; i < of.length(); i++) galleries.put(of.get(i));
		}
		long next = chosen.size() > PAGE ? chosen.get(PAGE).getLong("id") : 0;
		String today = LocalDate.now().toString().substring(5);
		return new JSONObject().put("meta", new JSONObject().put("next_article_id", next)).put("articles", items)
				.put("galleries", galleries).put("namedays", data.getJSONObject("namedays").optString(today, ""));
	}

	static JSONObject article(JSONObject data, long id) throws JSONException {
		JSONObject a = byId(data.getJSONArray("articles"), id);
		JSONObject heading = byId(data.getJSONArray("headings"), a.getLong("heading"));
		List<JSONObject> ofHeading = new ArrayList<>();
		for (JSONObject o : articles(data)) if (o.getLong("heading") == a.getLong("heading")) ofHeading.add(o);
		int at = ofHeading.indexOf(a);
		String newest = "";
		for (JSONObject o : ofHeading) if (o != a && newest.isEmpty()) newest = link(o);
		String home = "";
		JSONArray primary = data.getJSONArray("primary");
		for (int i = 0; i < primary.length() && home.isEmpty(); i++) {
			if (primary.getLong(i) != id) home = link(byId(data.getJSONArray("articles"), primary.getLong(i)));
		}
		JSONArray comments = new JSONArray();
		List<JSONObject> given = list(a.getJSONArray("comments"));
		for (int i = 0; i < given.size(); i++) {
			comments.put(new JSONObject(given.get(i).toString()).put("order", i + 1));
		}
		JSONArray related = new JSONArray();
		JSONArray ids = a.getJSONArray("related");
		for (int i = 0; i < ids.length(); i++) {
			related.put(new JSONObject().put("id", ids.getLong(i)).put("title", byId(data.getJSONArray("articles"), ids.getLong(i)).getString("title")));
		}
		String name = heading.getString("name");
		JSONObject out = new JSONObject().put("id", id).put("activeFrom", a.getString("activeFrom"))
				.put("adultContent", String.valueOf(a.getBoolean("adult"))).put("author", a.getString("author"))
				.put("body", a.getString("body")).put("lead", a.getString("lead")).put("title", a.getString("title"))
				.put("SEOlink", seoLink(a)).put("newHeadingArticleHTML", newest).put("newHomeArticleHTML", home)
				.put("headingHTML", "<a href=\"{HEADING_[" + name + "]}\">" + name + "</a>")
				.put("heading", new JSONObject().put("id", heading.getLong("id")).put("name", name))
				.put("comments", comments).put("tags", tags(data, a)).put("galleries", galleries(data, a)).put("relatedArticles", related);
		if (at + 1 < ofHeading.size()) out.put("preArticle", new JSONObject().put("id", ofHeading.get(at + 1).getLong("id")));
		if (at > 0) out.put("postArticle", new JSONObject().put("id", ofHeading.get(at - 1).getLong("id")));
		return out;
	}

	static JSONObject search(JSONObject data, String keyword) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject a : articles(data)) {
			String text = (a.getString("title") + " " + a.getString("lead") + " " + a.getString("body")).toLowerCase();
			if (!text.contains(keyword)) continue;
			found.put(new JSONObject().put("id", a.getLong("id")).put("title", a.getString("title")).put("lead", a.getString("lead"))
					.put("time", time(a)).put("pictureUrl_150", IMG + a.getLong("id") + "_150.jpg").put("SEOlink", seoLink(a))
					.put("adultContent", String.valueOf(a.getBoolean("adult"))));
		}
		return new JSONObject().put("search", found);
	}

	static JSONArray galleryTypes(JSONObject data) throws JSONException {
		JSONArray types = new JSONArray();
		for (JSONObject t : list(data.getJSONArray("galleryTypes"))) {
			types.put(new JSONObject().put("id", t.getLong("id")).put("name", t.getString("name")).put("image", IMG + "gallerytype_" + t.getLong("id") + ".jpg"));
		}
		return types;
	}

	/** All galleries, or those of one type, skipping pos and 10 at most. */
	static JSONArray galleryList(JSONObject data, Map<String, String> q) throws JSONException {
		List<JSONObject> chosen = list(data.getJSONArray("galleries"));
		if (q.containsKey("id")) {
			long type = Long.parseLong(q.get("id"));
			byId(data.getJSONArray("galleryTypes"), type);
			chosen.removeIf(g -> g.optLong("type") != type);
			int skip = Math.min(chosen.size(), Integer.parseInt(q.getOrDefault("pos", "0")));
			chosen = chosen.subList(skip, Math.min(chosen.size(), skip + PAGE));
		}
		JSONArray out = new JSONArray();
		for (JSONObject g : chosen) {
			out.put(new JSONObject().put("id", g.getLong("id")).put("galleryMainPictureUrl_150", IMG + "gallery_" + g.getLong("id") + "_150.jpg")
					.put("photographer", g.getString("photographer")).put("seoLink", "/galeria/" + g.getLong("id")).put("title", g.getString("title")));
		}
		return out;
	}

	static JSONObject gallery(JSONObject data, long id) throws JSONException {
		JSONArray pictures = new JSONArray();
		for (JSONObject p : list(byId(data.getJSONArray("galleries"), id).getJSONArray("pictures"))) {
			pictures.put(new JSONObject().put("id", p.getLong("id")).put("description", p.getString("description"))
					.put("pictureUrl_900", IMG + "picture_" + p.getLong("id") + "_900.jpg").put("title", p.getString("title")));
		}
		return new JSONObject().put("gallery", pictures);
	}
}
