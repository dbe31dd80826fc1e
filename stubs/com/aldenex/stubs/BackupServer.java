/*
 * A stand-in for the backup server, which can't be had. It is for the tests and the start
 * example only, and it listens on 127.0.0.1 only.
 */
package com.aldenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

/**
 * Answers the client's HTTP + XML requests: log in, change password, contacts backup (slow
 * sync from the client, two-way sync), restore (slow sync from the server, then pages), finalize,
 * check for update, and the help text. State lives in memory for the life of the object.
 */
public class BackupServer {

	/** The port the app's configuration names. */
	public static final int PORT = 18731;

	private static final String HOST = "127.0.0.1";
	private static final String XML_TYPE = "text/xml; charset=utf-8";
	private static final String TEXT_TYPE = "text/plain; charset=utf-8";
	private static final String ACK = "<SyncResponse><ack><status>ok</status></ack></SyncResponse>";
	private static final String NO_CONTACTS = "<SyncResponse><Contacts/></SyncResponse>";
	private static final int DEFAULT_PAGE_SIZE = 30;

	/** A user's password and whether it has expired. */
	private static final class Account {
		String password;
		boolean expired;
	}

	/** What one auth code is bound to, and where its sync stands. */
	private static final class Session {
		final String user;
		final int pageSize;
		/** Contacts of a slow sync from the client, until its last chunk arrives. */
		Map<String, String> pending;
		/** Contacts to send back page by page after a slow sync from the server, else null. */
		List<String[]> outgoing;

		Session(String user, int pageSize) {
			this.user = user;
			this.pageSize = pageSize;
		}
	}

	private final String m_currentVersion;
	private final Map<String, Account> m_accounts = new HashMap<String, Account>();
	private final Map<String, Map<String, String>> m_contacts = new HashMap<String, Map<String, String>>();
	private final Map<String, Session> m_sessions = new HashMap<String, Session>();
	private final SecureRandom m_random = new SecureRandom();
	private HttpServer m_server;
	private ExecutorService m_executor;

	/**
	 * @param currentVersion the version CheckForUpdate compares the client's AppVersion with
	 */
	public BackupServer(String currentVersion) {
		m_currentVersion = currentVersion;
	}

	/**
	 * Adds (or replaces) an account. The user name is matched without regard to case.
	 * @return this
	 */
	public synchronized BackupServer addAccount(String username, String password, boolean passwordExpired) {
		Account account = new Account();
		account.password = password;
		account.expired = passwordExpired;
		m_accounts.put(username.toLowerCase(), account);
		return this;
	}

	/**
	 * Binds 127.0.0.1:PORT and starts serving.
	 * @return this
	 */
	public BackupServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		m_executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backup-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(m_executor);
		server.start();
		m_server = server;
		return this;
	}

	/** Stops at once and frees the port. */
	public void stop() {
		if (m_server != null) {
			m_server.stop(0);
			m_server = null;
		}
		if (m_executor != null) {
			m_executor.shutdownNow();
			m_executor = null;
		}
	}

	/**
	 * The user's stored contacts, device ID to vCard, in insertion order. This is the live map;
	 * hold its lock while iterating it. An empty one is made when the user has none yet.
	 */
	public synchronized Map<String, String> contacts(String username) {
		String key = username.toLowerCase();
		Map<String, String> map = m_contacts.get(key);
		if (map == null) {
			map = Collections.synchronizedMap(new LinkedHashMap<String, String>());
			m_contacts.put(key, map);
		}
		return map;
	}

	/** Handles one exchange: the help text, or a protocol command. */
	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/Help/help.txt") || path.startsWith("/Help/")) {
				byte[] help = readAll(BackupServer.class.getResourceAsStream("help.txt"));
				send(exchange, 200, TEXT_TYPE, help);
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			List<String[]> entries = body.length > 0 ? parseContacts(body) : new ArrayList<String[]>();
			String answer = answer(command(path), query(exchange.getRequestURI().getRawQuery()), entries);
			if (answer == null) {
				send(exchange, 404, TEXT_TYPE, new byte[0]);
			} else {
				send(exchange, 200, XML_TYPE, ("<Cellebrite>" + answer + "</Cellebrite>").getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(exchange, 500, TEXT_TYPE, String.valueOf(e).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	/**
	 * Answers one command.
	 * @return the element to put in Cellebrite, or null for an unknown command
	 */
	private synchronized String answer(String command, Map<String, String> q, List<String[]> entries) {
		if (command.equals("Init")) {
			return login(q);
		}
		if (command.equals("ChangePassword")) {
			return changePassword(q);
		}
		if (!Arrays.asList("SlowSync", "TwoWaySync", "FetchContentPage", "FinalizeSync", "CheckForUpdate").contains(command)) {
			return null;
		}
		Session session = m_sessions.get(q.get("AuthCode"));
		if (session == null) {
			return error(2000, "Your session has ended. Please log in again.");
		}
		if (command.equals("SlowSync")) {
			return slowSync(session, q, entries);
		}
		if (command.equals("TwoWaySync")) {
			session.pending = null;
			session.outgoing = null;
			apply(contacts(session.user), entries);
			return ACK;
		}
		if (command.equals("FetchContentPage")) {
			return page(session, q);
		}
		if (command.equals("FinalizeSync")) {
			session.pending = null;
			session.outgoing = null;
			return "<SyncResponse><finalize/></SyncResponse>";
		}
		if (m_currentVersion.equals(q.get("AppVersion"))) {
			return "<CheckForUpdate>Your version is up to date.</CheckForUpdate>";
		}
		return "<CheckForUpdate><Link>http://" + HOST + ":" + PORT + "/Download/app.apk</Link></CheckForUpdate>";
	}

	/** Init: checks the user name and password and hands out a new auth code. */
	private String login(Map<String, String> q) {
		String username = q.get("Username");
		if (username == null) {
			return error(3000, "Your phone number could not be identified. Please log in with your user name and password.");
		}
		Account account = check(username, q.get("Password"));
		if (account == null) {
			return error(1000, "Wrong user name or password.");
		}
		if (account.expired) {
			return error(6000, "Your password has expired. Please choose a new one.");
		}
		byte[] bytes = new byte[16];
		m_random.nextBytes(bytes);
		StringBuilder code = new StringBuilder();
		for (byte b : bytes) {
			code.append(String.format("%02x", b & 0xff));
		}
		m_sessions.put(code.toString(), new Session(username.toLowerCase(), pageSize(q.get("ContactPageSize"))));
		return "<AuthCode>" + code + "</AuthCode>";
	}

	/** ChangePassword: sets the new password when the old one is right. */
	private String changePassword(Map<String, String> q) {
		Account account = check(q.get("Username"), q.get("OldPassword"));
		String newPassword = q.get("NewPassword");
		if (account == null || newPassword == null) {
			return error(1000, "Wrong user name or password.");
		}
		account.password = newPassword;
		account.expired = false;
		return error(6004, "Your password has been changed.");
	}

	/** @return the account when the user exists and the password matches (both without case), else null */
	private Account check(String username, String password) {
		if (username == null || password == null) {
			return null;
		}
		Account account = m_accounts.get(username.toLowerCase());
		if (account == null || !account.password.toLowerCase().equals(password.toLowerCase())) {
			return null;
		}
		return account;
	}

	/** SlowSync: collects a backup chunk by chunk, or readies the stored contacts for a restore. */
	private String slowSync(Session session, Map<String, String> q, List<String[]> entries) {
		Map<String, String> stored = contacts(session.user);
		if ("FromServer".equalsIgnoreCase(q.get("SyncDirection"))) {
			session.pending = null;
			session.outgoing = new ArrayList<String[]>();
			synchronized (stored) {
				for (Map.Entry<String, String> e : stored.entrySet()) {
					session.outgoing.add(new String[] { e.getKey(), e.getValue() });
				}
			}
			return ACK;
		}
		session.outgoing = null;
		if ("true".equalsIgnoreCase(q.get("IsFirst")) || session.pending == null) {
			session.pending = new LinkedHashMap<String, String>();
		}
		apply(session.pending, entries);
		if ("true".equalsIgnoreCase(q.get("IsLast"))) {
			synchronized (stored) {
				stored.clear();
				stored.putAll(session.pending);
			}
			session.pending = null;
		}
		return ACK;
	}

	/** Applies entries {deviceID, action, vCard}: new and modify put the vCard, delete removes. */
	private static void apply(Map<String, String> target, List<String[]> entries) {
		for (String[] entry : entries) {
			if ("delete".equalsIgnoreCase(entry[1])) {
				target.remove(entry[0]);
			} else if ("new".equalsIgnoreCase(entry[1]) || "modify".equalsIgnoreCase(entry[1])) {
				target.put(entry[0], entry[2] == null ? "" : entry[2]);
			}
		}
	}

	/** FetchContentPage: the requested page of a restore, or no contacts. */
	private String page(Session session, Map<String, String> q) {
		List<String[]> all = session.outgoing;
		int number = q.containsKey("PageNumber") ? Integer.parseInt(q.get("PageNumber")) : 1;
		int from = (number - 1) * session.pageSize;
		if (all == null || number < 1 || from >= all.size()) {
			return NO_CONTACTS;
		}
		int to = Math.min(all.size(), from + session.pageSize);
		StringBuilder sb = new StringBuilder("<SyncResponse><Contacts>");
		sb.append("<IsFirst>").append(number == 1).append("</IsFirst>");
		sb.append("<IsLast>").append(to == all.size()).append("</IsLast>");
		if (number == 1) {
			sb.append("<NumberOfChanges>").append(all.size()).append("</NumberOfChanges>");
		}
		for (int i = from; i < to; i++) {
			String[] c = all.get(i);
			sb.append("<Contact action=\"new\" deviceID=\"").append(escape(c[0])).append("\" memoryType=\"0\">");
			// a "]]>" inside the vCard is split over two CDATA sections
			sb.append("<![CDATA[").append(c[1].replace("]]>", "]]]]><![CDATA[>")).append("]]></Contact>");
		}
		return sb.append("</Contacts></SyncResponse>").toString();
	}

	private static String error(int code, String text) {
		return "<Error code=\"" + code + "\">" + escape(text) + "</Error>";
	}

	private static int pageSize(String value) {
		try {
			return Math.max(1, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return DEFAULT_PAGE_SIZE;
		}
	}

	/** @return the last segment of the path: "Init" for ".../Action/Init/" */
	private static String command(String path) {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** Splits the raw query on '&' and '='; the values are taken as given. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), pair.substring(eq + 1));
				} else if (pair.length() > 0) {
					q.put(pair, "");
				}
			}
		}
		return q;
	}

	/**
	 * Reads the Contact entries of Cellebrite/SyncRequest/Contacts.
	 * @return {deviceID, action, vCard or null} for each
	 */
	private static List<String[]> parseContacts(byte[] body) throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream(body), "UTF-8");
		Document doc = new Document();
		doc.parse(parser);
		List<String[]> entries = new ArrayList<String[]>();
		Element contacts = child(child(doc.getRootElement(), "SyncRequest"), "Contacts");
		if (contacts == null) {
			return entries;
		}
		for (int i = 0; i < contacts.getChildCount(); i++) {
			Element c = contacts.getElement(i);
			if (c == null || !"Contact".equals(c.getName())) {
				continue;
			}
			StringBuilder vCard = null;
			for (int j = 0; j < c.getChildCount(); j++) {
				if (c.isText(j)) {
					vCard = (vCard == null) ? new StringBuilder() : vCard;
					vCard.append(c.getText(j));
				}
			}
			entries.add(new String[] { c.getAttributeValue(null, "deviceID"), c.getAttributeValue(null, "action"),
					vCard == null ? null : vCard.toString() });
		}
		return entries;
	}

	/** @return the first child element of parent with that name, or null */
	private static Element child(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		int index = parent.indexOf(null, name, 0);
		return index < 0 ? null : parent.getElement(index);
	}

	/** Escapes text and attribute values. */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Sends the answer with Content-Type and Content-Length. */
	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}
}
