// Stands in for the vendor's user server, contact backup server and account info page, for the
// start and the tests only. One small HTTP server on 127.0.0.1; accounts and backups live in memory.
package com.jallaren.stubs;

import com.jallaren.antivirus.codec.SHA1Util;
import com.jallaren.antivirus.codec.Security;
import com.jallaren.antivirus.common.Value;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.helpers.DefaultHandler;

public final class VendorServer {
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final Pattern UPLOAD_RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)");
	private static final Pattern DOWNLOAD_RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

	private record Backup(byte[] file, int count, LocalDateTime time, boolean auto) {}

	private static final class Account {
		String passwordHash;
		Backup backup;
	}

	private static final class Upload {
		final String user;
		final boolean auto;
		final BitSet received = new BitSet();
		byte[] data;
		Upload(String user, boolean auto) { this.user = user; this.auto = auto; }
	}

	/** Answers a request: null means 404, an exception 500. */
	private interface Route {
		byte[] answer(HttpExchange ex, byte[] body) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, Backup> downloads = new HashMap<>();
	private final List<String> transfers = new ArrayList<>();
	private int nextId;
	private volatile boolean transfersFail;

	private VendorServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		route("/uc/service/http", this::userServer);
		route("/BOSS_ComCon/app.htm", this::contactServer);
		route("/BOSS_ComCon/getBackUpInfo.htm", this::accountInfo);
		route("/upload/", this::upload);
		route("/download/", this::download);
		server.start();
	}

	public static VendorServer start() {
		try {
			return new VendorServer();
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the vendor server stand-in", e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void pointValueUrls() {
		Value.UserServerURL = url() + "/uc/service/http";
		Value.ContactServerURL = url() + "/BOSS_ComCon/app.htm";
		Value.ContactAccountInfoURL = url() + "/BOSS_ComCon/getBackUpInfo.htm?userName=";
	}

	public synchronized void reset() {
		accounts.clear();
		uploads.clear();
		downloads.clear();
		transfers.clear();
	}

	/** While on, upload and download URLs answer HTTP 500. */
	public void setTransfersFail(boolean fail) {
		transfersFail = fail;
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored SHA-1 hex of the user's password, or null for no such user. */
	public synchronized String passwordHash(String user) {
		Account a = accounts.get(user);
		return a == null ? null : a.passwordHash;
	}

	/** Number of vCards in the user's current backup, or -1 when there is none. */
	public synchronized int backupCount(String user) {
		Backup b = backupOf(user);
		return b == null ? -1 : b.count();
	}

	/** The user's current backup file as uploaded (encrypted zip), or null. */
	public synchronized byte[] backupFile(String user) {
		Backup b = backupOf(user);
		return b == null ? null : b.file().clone();
	}

	/** Each upload and download request so far, as its method and Range header. */
	public synchronized List<String> transfers() {
		return new ArrayList<>(transfers);
	}

	public synchronized boolean lastBackupWasAuto(String user) {
		Backup b = backupOf(user);
		return b != null && b.auto();
	}

	private Backup backupOf(String user) {
		Account a = accounts.get(user);
		return a == null ? null : a.backup;
	}

	private void route(String path, Route route) {
		server.createContext(path, ex -> {
			try (ex) {
				byte[] body = ex.getRequestBody().readAllBytes();
				byte[] reply = null;
				int status;
				try {
					synchronized (this) {
						reply = route.answer(ex, body);
					}
					status = reply == null ? 404 : ex.getResponseHeaders().containsKey("Content-Range") ? 206 : 200;
				} catch (Exception e) {
					status = 500;
				}
				boolean empty = reply == null || reply.length == 0;
				ex.sendResponseHeaders(status, empty ? -1 : reply.length);
				if (!empty) ex.getResponseBody().write(reply);
			}
		});
	}

	private byte[] userServer(HttpExchange ex, byte[] body) {
		String command = "";
		String code;
		try {
			Document doc = parse(body);
			command = text(doc, "Command");
			Map<String, String> p = new HashMap<>();
			NodeList props = doc.getElementsByTagName("Property");
			for (int i = 0; i < props.getLength(); i++) {
				Element e = (Element) props.item(i);
				p.put(e.getAttribute("name"), e.getTextContent().trim());
			}
			code = userCommand(command, p.getOrDefault("username", ""), p.getOrDefault("password", ""),
					p.getOrDefault("newPassword", ""));
		} catch (Exception e) {
			code = "-1";
		}
		return (XML_HEAD + "<Response><Command>" + command + "</Command><Code>" + code
				+ "</Code></Response>").getBytes(StandardCharsets.UTF_8);
	}

	private String userCommand(String command, String user, String password, String newPassword) {
		if (user.isEmpty()) return "-1";
		Account a = accounts.get(user);
		if (command.equals("1")) {
			if (password.isEmpty()) return "-1";
			if (a != null) return "-2";
			accounts.put(user, a = new Account());
			a.passwordHash = password;
			return "0";
		}
		if (!command.matches("[2-5]")) return "-1";
		if (a == null) return "-2";
		if (command.equals("2")) return a.passwordHash.equals(password) ? "0" : "-3";
		if (command.equals("3")) {
			if (!a.passwordHash.equals(password)) return "-3";
			if (newPassword.isEmpty()) return "-1";
			a.passwordHash = newPassword;
		}
		return "0";
	}

	private byte[] contactServer(HttpExchange ex, byte[] body) {
		String reply;
		try {
			Document doc = parse(Security.decrypt(body));
			String command = text(doc, "Command");
			String user = text(doc, "Username");
			Account a = accounts.get(user);
			if (a == null) {
				reply = refusal(1, "This account does not exist.");
			} else if (!a.passwordHash.equals(SHA1Util.hex_sha1(text(doc, "Password")))) {
				reply = refusal(2, "The password of this account is wrong.");
			} else if (command.equals("901")) {
				String id = String.valueOf(++nextId);
				uploads.put(id, new Upload(user, text(doc, "IsAutoBackup").equals("Y")));
				reply = "<Command>901</Command><UploadUrl>" + url() + "/upload/" + id + "</UploadUrl>";
			} else if (!command.equals("902")) {
				reply = refusal(4, "The server does not know this request.");
			} else if (a.backup == null) {
				reply = refusal(3, "There is no backup on the server for this account.");
			} else {
				String id = String.valueOf(++nextId);
				downloads.put(id, a.backup);
				reply = "<Command>902</Command><DownloadUrl>" + url() + "/download/" + id
						+ "</DownloadUrl><VCardFileLength>" + a.backup.file().length + "</VCardFileLength>";
			}
		} catch (Exception e) {
			reply = refusal(5, "The server could not read the request.");
		}
		return encrypted(reply);
	}

	private static String refusal(int code, String message) {
		return "<Command>909</Command><ErrorCode>" + code + "</ErrorCode><MessageCount>1</MessageCount>"
				+ "<Message1>" + message + "</Message1>";
	}

	private static byte[] encrypted(String inner) {
		return Security.encrypt((XML_HEAD + "<Response>" + inner + "</Response>").getBytes(StandardCharsets.UTF_8));
	}

	private byte[] upload(HttpExchange ex, byte[] body) throws IOException {
		if (transfersFail) throw new IOException("transfers are switched to fail");
		transfers.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Range"));
		String id = lastSegment(ex);
		Upload u = uploads.get(id);
		if (u == null) return null;
		Matcher m = UPLOAD_RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
		boolean ok = m.matches();
		if (ok) {
			int start = Integer.parseInt(m.group(1));
			int end = Integer.parseInt(m.group(2));
			int total = Integer.parseInt(m.group(3));
			if (u.data == null) u.data = new byte[total];
			ok = total == u.data.length && start <= end && end < total && body.length == end - start + 1;
			if (ok) {
				System.arraycopy(body, 0, u.data, start, body.length);
				u.received.set(start, end + 1);
			}
		}
		boolean complete = u.data != null && u.received.cardinality() == u.data.length;
		if (complete) {
			uploads.remove(id);
			Integer count = countVCards(u.data);
			if (count == null) return encrypted(refusal(6, "The uploaded backup file could not be read."));
			accounts.get(u.user).backup = new Backup(u.data, count, LocalDateTime.now().withNano(0), u.auto);
		}
		return encrypted("<Command>903</Command><ThisTimeStatus>" + (ok ? 1 : 0) + "</ThisTimeStatus>"
				+ "<TotalStatus>" + (complete ? 1 : 0) + "</TotalStatus>");
	}

	/** vCards in the first entry of the decrypted zip, or null when it cannot be read. */
	private static Integer countVCards(byte[] file) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Security.decrypt(file)))) {
			if (zip.getNextEntry() == null) return null;
			return (int) new String(zip.readAllBytes(), StandardCharsets.UTF_8).lines()
					.filter(line -> line.trim().equalsIgnoreCase("BEGIN:VCARD")).count();
		} catch (IOException e) {
			return null;
		}
	}

	private byte[] download(HttpExchange ex, byte[] body) throws IOException {
		if (transfersFail) throw new IOException("transfers are switched to fail");
		transfers.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Range"));
		Backup b = downloads.get(lastSegment(ex));
		Matcher m = DOWNLOAD_RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
		if (b == null || !m.matches()) return null;
		int start = Integer.parseInt(m.group(1));
		int end = Math.min(Integer.parseInt(m.group(2)), b.file().length - 1);
		if (start > end) return null;
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + b.file().length);
		return Arrays.copyOfRange(b.file(), start, end + 1);
	}

	private byte[] accountInfo(HttpExchange ex, byte[] body) {
		String user = "";
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("userName=")) user = pair.substring("userName=".length());
		}
		Account a = accounts.get(user);
		String answer = user.isEmpty() ? "-1" : a == null ? "-2" : a.backup == null ? "-3"
				: TIME.format(a.backup.time()) + "#" + a.backup.count();
		return answer.getBytes(StandardCharsets.UTF_8);
	}

	private static String lastSegment(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = f.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new ByteArrayInputStream(xml));
	}

	private static String text(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}
}
