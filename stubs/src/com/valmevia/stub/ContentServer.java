/*
 * Stand-in content server (stubs/). The real content server cannot be reached here; this small
 * replacement answers the requests the app makes (discover, login, sync check / down / up, package
 * and reader file URLs, file downloads with Range, images, groups, licences, the sign-up page) from
 * its own data in stubs/data/content.txt, stubs/books, stubs/readers and stubs/images. It checks the
 * md5 password, issues and requires session ids, tells from last_sync whether anything changed,
 * keeps what sync up posts and sends it back. Licence codes are always refused: it stands in for a
 * licence check. Run alone: ContentServer [port] (see README).
 */
package com.valmevia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentServer extends AbstractHandler {

	/** Catalogue tables that only_auth=1 leaves out */
	private static final Set<String> PUBLIC_TABLES = new HashSet<String>(Arrays.asList("i2c_aux_languages", "i2c_s_areas",
			"i2c_s_aux_areas_x_language", "i2c_aux_school_levels", "i2c_school_levels", "i2c_aux_school_levels_x_language"));

	private final File root;
	private final Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, Integer> refusedDownloads = new HashMap<String, Integer>();
	private final File packages;
	private Server server;
	private boolean maintenance;
	private boolean slowDownloads;
	private boolean cutDownloads;
	private boolean ignoreRange;
	private int nextId = 1000;

	public ContentServer(File root) throws IOException {
		this.root = root;
		this.packages = Files.createTempDirectory("stub-packages").toFile();
		load(new File(root, "data/content.txt"));
	}

	/** Usage: ContentServer [port]; the app is pointed at it with -Dvalmevia.server=http://127.0.0.1:port/ */
	public static void main(String[] args) throws Exception {
		ContentServer stub = new ContentServer(new File("stubs"));
		stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("content server at " + stub.base());
		stub.server.join();
	}

	public void start(int port) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(this);
		server.start();
	}

	public void shutdown() throws Exception {
		server.stop();
	}

	public String base() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	// ---------------------------------------------------------------- what a test may change

	public synchronized void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	/** The next downloads of this package answer with the given status (401, 403, 500); 0 clears it */
	public synchronized void refuseDownloads(String packageIdentifier, int status) {
		refusedDownloads.put(packageIdentifier, status);
	}

	/** Book files then come slowly, as over a poor connection, so that a download can be paused midway */
	public synchronized void setSlowDownloads(boolean slow) {
		this.slowDownloads = slow;
	}

	/** Book files then end halfway, as when the connection drops */
	public synchronized void setCutDownloads(boolean cut) {
		this.cutDownloads = cut;
	}

	/** Book files then come whole, with 200, whatever range is asked, as from a server without ranges */
	public synchronized void setIgnoreRange(boolean ignore) {
		this.ignoreRange = ignore;
	}

	/** Changes one value of a row, as an editor on the server would */
	public synchronized void change(String table, String guid, String column, String value) {
		Map<String, String> row = find(table, guid);
		row.put(column, value);
		row.put("modified_at", now());
	}

	/** Deletes a row: it stays, with deleted_at, so that the next sync down tells the app */
	public synchronized void delete(String table, String guid) {
		Map<String, String> row = find(table, guid);
		row.put("deleted_at", now());
		row.put("modified_at", now());
	}

	/** A copy of the rows of a table */
	public synchronized List<Map<String, String>> rows(String table) {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : tables.get(table)) {copy.add(new LinkedHashMap<String, String>(row));}
		return copy;
	}

	// ---------------------------------------------------------------- data

	private void load(File file) throws IOException {
		String table = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {continue;}
			if (line.startsWith("[")) {
				table = line.substring(1, line.length() - 1);
				tables.put(table, new ArrayList<Map<String, String>>());
			} else if (!columns.containsKey(table)) {
				columns.put(table, Arrays.asList(line.split("\t", -1)));
			} else {
				String[] values = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < values.length; i++) {row.put(columns.get(table).get(i), values[i]);}
				tables.get(table).add(row);
			}
		}
	}

	/** A new row of the table, blank but for its server id and dates */
	private Map<String, String> newRow(String table) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (String column : columns.get(table)) {row.put(column, "");}
		row.put("s_id", String.valueOf(nextId++));
		row.put("created_at", now());
		row.put("modified_at", now());
		tables.get(table).add(row);
		return row;
	}

	private Map<String, String> find(String table, String guid) {
		for (Map<String, String> row : tables.get(table)) {
			if (guid.equals(row.get("guid"))) {return row;}
		}
		return null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static boolean defined(String value) {
		return value != null && !value.isEmpty() && !value.equals("null");
	}

	/** Groups the user owns or belongs to */
	private Set<String> groupsOf(String user) {
		Set<String> groups = new HashSet<String>();
		for (Map<String, String> group : tables.get("i2c_s_groups")) {
			if (user.equals(group.get("owner_guid"))) {groups.add(group.get("guid"));}
		}
		for (Map<String, String> member : tables.get("i2c_aux_users_x_group")) {
			if (user.equals(member.get("user_guid")) && !defined(member.get("deleted_at"))) {groups.add(member.get("group_guid"));}
		}
		return groups;
	}

	/** The user and the members of the groups the user owns, whose results a teacher sees */
	private Set<String> peopleOf(String user) {
		Set<String> people = new HashSet<String>();
		people.add(user);
		for (Map<String, String> member : tables.get("i2c_aux_users_x_group")) {
			Map<String, String> group = find("i2c_s_groups", member.get("group_guid"));
			if (group != null && user.equals(group.get("owner_guid"))) {people.add(member.get("user_guid"));}
		}
		return people;
	}

	private boolean visible(String table, Map<String, String> row, String user) {
		switch (table) {
			case "i2c_s_users":
				return user.equals(row.get("guid"));
			case "i2c_aux_packages_x_users":
				return user.equals(row.get("user_guid"));
			case "i2c_s_groups":
				return groupsOf(user).contains(row.get("guid"));
			case "i2c_aux_users_x_group":
				return groupsOf(user).contains(row.get("group_guid"));
			case "i2c_r_exercise_results":
			case "i2c_r_widgets":
				return peopleOf(user).contains(row.get("user_guid"));
			default:
				return true;
		}
	}

	/** "2012-09-18" or "2012-09-18 10:00:00" as a full date; lists (one date a book) give the earliest */
	private static String since(String value) {
		String earliest = null;
		for (String date : value.split(",")) {
			date = date.trim();
			if (date.length() == 10) {date += " 00:00:00";}
			if (earliest == null || date.compareTo(earliest) < 0) {earliest = date;}
		}
		return earliest;
	}

	/**
	 * The rows of the user's data changed since the dates of the request. With package_guid, the
	 * results and widgets of those books are compared with their own dates (last_sync, one a book);
	 * the other tables only go with general_last_sync.
	 */
	private Map<String, List<Map<String, String>>> changes(HttpServletRequest request, String user) {
		String general = request.getParameter("general_last_sync");
		String books = request.getParameter("package_guid");
		boolean onlyAuth = "1".equals(request.getParameter("only_auth"));
		boolean excludeDeleted = "1".equals(request.getParameter("exclude_deleted"));
		Map<String, String> bookDates = new HashMap<String, String>();
		if (books != null) {
			String[] guids = books.split(",");
			String[] dates = request.getParameter("last_sync").split(",");
			for (int i = 0; i < guids.length; i++) {bookDates.put(guids[i], since(dates[Math.min(i, dates.length - 1)]));}
		}
		String tablesSince = books == null ? since(request.getParameter("last_sync")) : general == null ? null : since(general);

		Map<String, List<Map<String, String>>> changed = new LinkedHashMap<String, List<Map<String, String>>>();
		for (String table : tables.keySet()) {
			if (onlyAuth && PUBLIC_TABLES.contains(table)) {continue;}
			boolean perBook = table.equals("i2c_r_exercise_results") || table.equals("i2c_r_widgets");
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : tables.get(table)) {
				String after = perBook && bookDates.containsKey(row.get("package_guid")) ? bookDates.get(row.get("package_guid")) : tablesSince;
				if (after == null || !visible(table, row, user) || (excludeDeleted && defined(row.get("deleted_at")))) {continue;}
				String modified = defined(row.get("modified_at")) ? row.get("modified_at") : row.get("created_at");
				// dates go by whole seconds: a change in the second of the last sync is sent again
				if (modified.compareTo(after) >= 0) {
					Map<String, String> sent = new LinkedHashMap<String, String>(row);
					sent.remove("password");
					rows.add(sent);
				}
			}
			if (!rows.isEmpty()) {changed.put(table, rows);}
		}
		return changed;
	}

	/** Keeps the rows that sync up posts; a row already held (same guid) is updated */
	private void keep(JsonObject data, String user) {
		for (Map.Entry<String, JsonElement> table : data.entrySet()) {
			List<String> known = columns.get(table.getKey());
			if (known == null) {continue;}
			for (String list : new String[]{"update", "create"}) {
				JsonArray rows = table.getValue().getAsJsonObject().getAsJsonArray(list);
				if (rows == null) {continue;}
				for (JsonElement element : rows) {
					Map<String, String> posted = new LinkedHashMap<String, String>();
					for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
						if (!known.contains(field.getKey()) || field.getKey().equals("password") || field.getKey().equals("s_id")) {continue;}
						JsonElement value = field.getValue();
						posted.put(field.getKey(), value.isJsonNull() ? "" : value.getAsJsonPrimitive().isBoolean()
								? (value.getAsBoolean() ? "1" : "0") : value.getAsString());
					}
					if (table.getKey().equals("i2c_s_users")) {
						posted.put("guid", user);
						JsonElement photo = element.getAsJsonObject().get("avatar_blob");
						if (photo != null && photo.isJsonPrimitive() && defined(photo.getAsString())) {
							// the new profile photo becomes the user's avatar
							posted.put("avatar", "user-" + find("i2c_s_users", user).get("s_id") + "-" + nextId++ + ".jpg");
							uploads.put(posted.get("avatar"), Base64.getMimeDecoder().decode(photo.getAsString()));
						}
					}
					Map<String, String> row = posted.containsKey("guid") ? find(table.getKey(), posted.get("guid")) : null;
					if (row == null) {
						if (table.getKey().equals("i2c_s_users")) {continue;}
						row = newRow(table.getKey());
					}
					row.putAll(posted);
					row.put("modified_at", now());
				}
			}
		}
	}

	// ---------------------------------------------------------------- requests

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		if (target.startsWith("/files/") || target.startsWith("/readers/")) {
			download(target, request, response);
			return;
		}
		synchronized (this) {
			if (target.equals("/discover-i2c.php")) {
				json(response, maintenance ? "{\"status\":\"fail\",\"message\":\"maintenance\"}" : "{\"status\":\"success\",\"url\":\"" + base() + "\"}");
			} else if (target.equals("/api/login")) {
				login(request, response);
			} else if (target.startsWith("/api/")) {
				String user = sessions.get(request.getHeader("X-i2c-session") != null ? request.getHeader("X-i2c-session") : String.valueOf(request.getParameter("session_id")));
				if (user == null) {
					response.setStatus(401);
					json(response, "{\"status\":\"fail\",\"data\":\"session\"}");
				} else {
					api(target.substring(5), request, response, user);
				}
			} else if (target.startsWith("/avatars/") || target.startsWith("/products/")) {
				image(response, target.substring(target.lastIndexOf('/') + 1));
			} else {
				page(target, response);
			}
		}
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		for (Map<String, String> user : tables.get("i2c_s_users")) {
			if (user.get("username").equals(request.getParameter("username")) && md5(user.get("password")).equals(request.getParameter("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user.get("guid"));
				json(response, "{\"status\":\"success\",\"data\":{\"user\":{\"session_id\":\"" + session + "\",\"school_name\":\""
						+ user.get("school_name") + "\"},\"api_i2c\":\"" + base() + "\"}}");
				return;
			}
		}
		json(response, "{\"status\":\"fail\",\"data\":\"Authentication error\"}");
	}

	private void api(String call, HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
		String[] parts = call.split("/");
		if (call.equals("sync") && request.getMethod().equals("POST")) {
			keep(JsonParser.parseString(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data"), user);
			json(response, "{\"status\":\"success\"}");
		} else if (call.equals("sync")) {
			Map<String, List<Map<String, String>>> changed = changes(request, user);
			if ("1".equals(request.getParameter("check"))) {
				json(response, "{\"status\":\"success\",\"data\":{\"download\":" + !changed.isEmpty() + "}}");
				return;
			}
			JsonObject download = new JsonObject();
			for (Map.Entry<String, List<Map<String, String>>> table : changed.entrySet()) {
				JsonArray rows = new JsonArray();
				for (Map<String, String> row : table.getValue()) {
					JsonObject sent = new JsonObject();
					for (Map.Entry<String, String> value : row.entrySet()) {sent.add(value.getKey(), new JsonPrimitive(value.getValue()));}
					rows.add(sent);
				}
				download.add(table.getKey(), rows);
			}
			JsonObject data = new JsonObject();
			data.addProperty("start_time", now());
			data.addProperty("time_elapsed", "0");
			data.add("download", download);
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(("{\"status\":\"success\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
			gzip.close();
			send(response, 200, "application/json", zipped.toByteArray());
		} else if (parts[0].equals("url_package_files") || parts[0].equals("url_reader_files")) {
			String folder = parts[0].equals("url_package_files") ? "files/" : "readers/";
			json(response, "{\"status\":\"success\",\"data\":{\"url\":\"" + base() + folder + parts[1] + "/" + parts[3] + "\"}}");
		} else if (parts[0].equals("widget_uploads")) {
			Map<String, String> widget = find("i2c_r_widgets", parts[1]);
			if (widget != null && defined(widget.get("file_blob"))) {
				send(response, 200, "application/octet-stream", Base64.getMimeDecoder().decode(widget.get("file_blob")));
			} else {
				image(response, widget == null ? "" : widget.get("file"));
			}
		} else if (call.equals("groups")) {
			createGroup(request, response, user);
		} else if (call.equals("users_group")) {
			joinGroup(request, response, user);
		} else if (call.equals("redeemed_codes")) {
			// Every code posted here is refused, whatever it is, and no licence row is ever added,
			// whereas a real licence check accepts a valid code.
			json(response, "{\"status\":\"fail\",\"data\":\"invalid code\"}");
		} else {
			response.setStatus(404);
			json(response, "{\"status\":\"fail\",\"data\":\"unknown call\"}");
		}
	}

	private void createGroup(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
		String name = request.getParameter("name");
		Map<String, String> owner = find("i2c_s_users", user);
		boolean taken = false;
		for (Map<String, String> group : tables.get("i2c_s_groups")) {
			taken |= user.equals(group.get("owner_guid")) && group.get("name").equals(name) && !defined(group.get("deleted_at"));
		}
		if (!defined(name) || taken) {
			json(response, "{\"status\":\"fail\",\"data\":\"" + (taken ? "duplicated name" : "empty name") + "\"}");
			return;
		}
		Map<String, String> group = newRow("i2c_s_groups");
		String id = group.get("s_id");
		group.put("guid", "g-" + UUID.randomUUID());
		group.put("name", name);
		group.put("code", "G" + id);
		group.put("members", "0");
		group.put("owner_id", owner.get("s_id"));
		group.put("owner_guid", user);
		group.put("owner_name", owner.get("name"));
		group.put("owner_surname", owner.get("surname"));
		group.put("owner_surname2", owner.get("surname2"));
		group.put("owner_avatar", owner.get("avatar"));
		if (defined(request.getParameter("avatar_blob"))) {
			group.put("avatar", "group-" + id + ".jpg");
			uploads.put(group.get("avatar"), Base64.getMimeDecoder().decode(request.getParameter("avatar_blob")));
		}
		json(response, "{\"status\":\"success\",\"data\":{\"code\":\"" + group.get("code") + "\"}}");
	}

	private void joinGroup(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
		for (Map<String, String> group : tables.get("i2c_s_groups")) {
			if (group.get("code").equals(request.getParameter("code")) && !defined(group.get("deleted_at"))) {
				if (!groupsOf(user).contains(group.get("guid"))) {
					Map<String, String> person = find("i2c_s_users", user);
					Map<String, String> member = newRow("i2c_aux_users_x_group");
					member.put("guid", "ug-" + UUID.randomUUID());
					member.put("user_id", person.get("s_id"));
					member.put("user_guid", user);
					member.put("group_id", group.get("s_id"));
					member.put("group_guid", group.get("guid"));
					member.put("user_name", person.get("name"));
					member.put("user_surname", person.get("surname"));
					member.put("user_surname2", person.get("surname2"));
					member.put("user_username", person.get("username"));
					member.put("user_avatar", person.get("avatar"));
					group.put("modified_at", now());
				}
				json(response, "{\"status\":\"success\",\"data\":{\"group\":\"" + group.get("guid") + "\"}}");
				return;
			}
		}
		json(response, "{\"status\":\"fail\",\"data\":\"wrong code\"}");
	}

	/** A book (files/<identifier>/<version>) or a reader (readers/<identifier>/<version>), wrapped on demand */
	private void download(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String[] parts = target.split("/");
		File source = new File(root, (parts[1].equals("files") ? "books/" : "readers/") + parts[2]);
		File wrapped = new File(packages, parts[1] + "-" + parts[2] + ".package");
		boolean slow;
		boolean cut;
		boolean whole;
		synchronized (this) {
			Integer refused = refusedDownloads.get(parts[2]);
			if (refused != null && refused != 0) {
				send(response, refused, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!source.isDirectory()) {
				send(response, 404, "text/plain", new byte[0]);
				return;
			}
			if (!wrapped.exists()) {PackageWriter.write(source, wrapped);}
			slow = slowDownloads;
			cut = cutDownloads;
			whole = ignoreRange;
		}
		byte[] content = Files.readAllBytes(wrapped.toPath());
		String range = request.getHeader("Range");
		// Only the first number of a bytes=N- header is read, so for bytes=N-M the end M is
		// ignored and everything from N to the end of the file is sent. Under HTTP ranges, a
		// server answering 206 sends just bytes N to M.
		int from = range != null && range.startsWith("bytes=") && !whole ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
		if (from > 0) {
			response.setHeader("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
			content = Arrays.copyOfRange(content, Math.min(from, content.length), content.length);
		}
		response.setStatus(from > 0 ? 206 : 200);
		response.setContentType("application/octet-stream");
		response.setContentLength(content.length);
		int end = cut ? content.length / 2 : content.length;
		for (int sent = 0; sent < end; sent += slow ? 64 : end) {
			response.getOutputStream().write(content, sent, Math.min(slow ? 64 : end, end - sent));
			if (slow) {
				response.getOutputStream().flush();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		if (cut) {
			// sent as it is: Jetty then drops the connection short of the Content-Length
			response.flushBuffer();
		}
	}

	private void image(HttpServletResponse response, String name) throws IOException {
		File file = new File(root, "images/" + name);
		if (uploads.containsKey(name)) {
			send(response, 200, "image/jpeg", uploads.get(name));
		} else if (defined(name) && file.isFile()) {
			send(response, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(response, 404, "text/plain", new byte[0]);
		}
	}

	/** The sign-up site: its page, and the apps and login pages the app sends the user back from */
	private void page(String target, HttpServletResponse response) throws IOException {
		// This page makes no account. Posting the form to apps.html only returns the fixed
		// confirmation and adds no row to i2c_s_users, so the new user cannot log in afterwards,
		// unlike on a real sign-up site.
		String body = target.equals("/apps.html") || target.equals("/login.html") ? "<p>Cuenta creada.</p>"
				: "<form method=\"post\" action=\"apps.html\"><input name=\"username\" type=\"email\"><input name=\"password\" type=\"password\">"
				+ "<button>Crear cuenta</button></form><a href=\"login.html\">Ya tengo cuenta</a>";
		send(response, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpServletResponse response, String json) throws IOException {
		send(response, response.getStatus(), "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpServletResponse response, int status, String type, byte[] body) throws IOException {
		response.setStatus(status);
		response.setContentType(type);
		response.setContentLength(body.length);
		response.getOutputStream().write(body);
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
