/*
 * Stub of the readers' report upload server (https://m.report-portal.example/upload/), a small working
 * replacement for a server that can't be had here. It listens on https port 443 with the key the build
 * makes; the JVM's host file stubs/hosts points the name at its own loopback address. Each report and its
 * files are written under the folder of the system property stub.reports (target/reports), one folder
 * per session, so that a person can look at them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class ReportStub {
	private static HttpsServer server;
	/** session id: the file sizes declared at its start */
	private static final Map<String, long[]> sessions = new ConcurrentHashMap<>();

	public static synchronized void start() throws Exception {
		if (server != null) return;
		server = PortalStub.https("m.report-portal.example");
		server.createContext("/upload/", ReportStub::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The folder that holds the report and files of a session. */
	private static File folder(String session) {
		return new File(System.getProperty("stub.reports", "target/reports"), session);
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = PortalStub.query(ex.getRequestURI().getRawQuery());
		try {
			if ("1".equals(q.get("start"))) PortalStub.send(ex, 200, start(q));
			else if ("1".equals(q.get("do_upload"))) PortalStub.send(ex, 200, upload(ex));
			else PortalStub.send(ex, 400, "ERROR: unknown call");
		} catch (Exception e) {
			PortalStub.send(ex, 200, "ERROR: " + e);
		}
	}

	/** Opens a session for filenums files whose sizes, each above zero, are filesizes. */
	private static String start(Map<String, String> q) {
		int count = Integer.parseInt(q.get("filenums"));
		String given = q.getOrDefault("filesizes", "");
		String[] parts = given.isEmpty() ? new String[0] : given.split(",");
		long[] sizes = new long[parts.length];
		for (int i = 0; i < parts.length; i++) sizes[i] = Long.parseLong(parts[i].trim());
		for (long size : sizes) if (size <= 0) return "ERROR: empty file";
		if (sizes.length != count) return "ERROR: " + count + " files but " + sizes.length + " sizes";
		String session = UUID.randomUUID().toString();
		sessions.put(session, sizes);
		folder(session).mkdirs();
		return session;
	}

	/** Keeps the report and appends the part to its file. */
	private static String upload(HttpExchange ex) throws Exception {
		Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new UploadContext() {
			public String getCharacterEncoding() { return "UTF-8"; }
			public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
			public int getContentLength() { return (int) contentLength(); }
			public long contentLength() { return Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length")); }
			public InputStream getInputStream() { return ex.getRequestBody(); }
		});
		Map<String, FileItem> fields = new HashMap<>();
		for (Map.Entry<String, List<FileItem>> item : items.entrySet()) fields.put(item.getKey(), item.getValue().get(0));
		String session = fields.get("SESSIONID").getString("UTF-8");
		long[] sizes = sessions.get(session);
		if (sizes == null) return "ERROR: unknown session";
		File dir = folder(session);
		Files.write(new File(dir, "report.json").toPath(), fields.get("FORMDATA").get());
		int fileNo = Integer.parseInt(fields.get("FILE_NO").getString());
		if (fileNo == 0) return "OK";
		File file = new File(dir, new File(fields.get("FILE_NAME").getString("UTF-8")).getName());
		try (OutputStream out = new FileOutputStream(file, !"1".equals(fields.get("PART_NO").getString()))) {
			out.write(fields.get("FILE").get());
		}
		return "OK";
	}
}
