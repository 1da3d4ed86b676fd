/*
 * Stand-in for the content site (www.feedsite.example, www.humor-feeds.example,
 * www.feedhost.example): a small working HTTP server on the JDK's com.sun.net.httpserver, JDK only.
 * Every answer is computed from the store in DATA_DIR (content.json, users.json, comments.json,
 * template*.html) and from what earlier requests changed (sessions, registrations, comments, votes,
 * favorites, view counts live in memory; the files are never written).
 *
 * Alone:      java stubs/server/com/ralnozo/server/FeedServer.java PORT DATA_DIR
 * In-process: FeedServer s = FeedServer.start(0, Paths.get("stubs/server/data")); // 0 = any free port
 *             s.port(); s.baseUrl();   // "http://127.0.0.1:PORT/", the value for -Dfeeds.url
 *             s.stop();
 * Any host is accepted: the app rewrites the three hosts to the base, keeping path and query.
 *
 * Paths: /feeds/v2/homenew/ /feeds/articles/ /feeds/category/ /feeds/columnists/ /feeds/videos/
 * /feeds/viral/ /feeds/flashback/ /feeds/v2/random/ /feeds/personalexperiences/
 * /feeds/photoplasties/ (?id= one photoplasty's entries) /feeds/pictofacts/ (?id=) /feeds/v2/content/
 * /feeds/quickfixes/ /feeds/craptions/ /feeds/mobile_templates/ /comment/ /connect/ /connect/v2/
 * (actions below), /images/NAME.jpg (generated).
 *
 * Connect actions (?action=NAME, fields in the query or a form body; every answer has "result" and,
 * on failure, "error_message"; an unknown action is a 404): login (username, password: sessionid
 * and the user's fields), register (username, email, password, repassword, deviceid: sessionid,
 * or error_messages per field). With a session (Access-Token header or phpbb3_i4ndx_sid cookie):
 * validate and userinfo (the user's fields), addcomment (content_id, comment, parent_id), vote
 * (comment_id, vote 1 or -1: the new counts), getfavorites (page: data, pages), setfavorites and
 * deletefavorites (comma lists content_ids, content_types: count).
 */
package com.ralnozo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Loads the JSON store once into mutable in-memory lists and answers each HTTP request from them,
 * so registrations, comments, votes, favorites and view counts change those lists and show up in
 * later answers until the process ends. handle merges query and form-body parameters and picks a
 * handler by path prefix. Apart from generated images, it runs that handler while holding this
 * object's lock, so handlers never interleave on the shared lists and the sessions map. Handlers
 * return plain maps and lists, which the nested Json writer turns into the body, and handle tags
 * each body with an ETag hashed from its bytes. Feed entries are deep copies built by item, so
 * their added fields never reach the stored records, while viewed and entries increment the stored
 * views. Sessions map a random token to the very user map held in users, so favorites changed
 * through one session are seen by every session of that user.
 */
public class FeedServer {

	/**
	 * Prefix for the URLs the server generates: url_domain, author avatars and per-entry images.
	 */
	private static final String SITE = "http://www.feedsite.example/";
	/**
	 * Format of data.date_published in the store; a value that fails to parse is treated as
	 * LocalDate.MIN by date.
	 */
	private static final DateTimeFormatter PUB = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final List<String> HOME_TYPES =
			List.of("article", "blog", "video", "photoshop", "pictofact", "personalexperience", "customcontent");
	private static final int COMMENTS_PER_PAGE = 10;
	private static final int FAVORITES_PER_PAGE = 20;

	private final HttpServer server;
	private final Path dataDir;
	/**
	 * Records parsed from content.json; they are mutated in place (views), so later answers
	 * reflect earlier requests.
	 */
	private final List<Map<String, Object>> items = new ArrayList<>();
	private final List<Map<String, Object>> users = new ArrayList<>();
	private final List<Map<String, Object>> comments = new ArrayList<>();
	private final List<String> profanity = new ArrayList<>();
	private final Map<String, Map<String, Object>> sessions = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Random random = new Random();
	/**
	 * Kept one above the highest stored comment id so that added comments get fresh ids.
	 */
	private int nextCommentId = 1;

	// ---- in-process API ------------------------------------------------------------------------

	public static FeedServer start(int port, Path dataDir) throws IOException {
		// The server is already bound and running when this returns; port 0 lets the OS choose a
		// free port, which port() reports.
		return new FeedServer(port, dataDir);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Uses the loopback address because the constructor binds only to 127.0.0.1.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		// args[0] (the port) is required; the data directory falls back to the relative default
		// path.
		FeedServer s = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("FeedServer on " + s.baseUrl() + " serving " + s.dataDir.toAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private FeedServer(int port, Path dataDir) throws IOException {
		this.dataDir = dataDir;
		// A missing or non-array "items" key yields an empty list through list(), so the server
		// starts with no content rather than failing.
		for (Object o : list(read("content.json").get("items"))) items.add((Map<String, Object>) o);
		for (Object o : list(read("users.json").get("users"))) users.add((Map<String, Object>) o);
		Map<String, Object> c = read("comments.json");
		for (Object o : list(c.get("comments"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			comments.add(m);
			// Example: stored ids "1", "7" and "3" leave nextCommentId at 8; an id that is not an
			// integer throws and aborts construction.
			nextCommentId = Math.max(nextCommentId, Integer.parseInt(str(m.get("id"))) + 1);
		}
		for (Object o : list(c.get("profanity"))) profanity.add(str(o));
		// Backlog 0 means the system default; binding to loopback keeps the server reachable only
		// from this machine.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private Map<String, Object> read(String name) throws IOException {
		// A missing file raises IOException out of the constructor; a top-level value that is not
		// an object becomes an empty map.
		return obj(Json.parse(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8)));
	}

	// ---- dispatch ------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			// The raw query is split and decoded by params, so encoded '&' or '=' inside values
			// survive.
			Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Body values are appended after query values, so one() returns the query's value
				// when a key appears in both places.
				params(body).forEach((k, v) -> q.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
			}
			if (path.startsWith("/images/")) {
				// Images are answered before the lock is taken and without an ETag; substring(8)
				// drops "/images/".
				send(ex, 200, "image/jpeg", image(path.substring(8)));
				return;
			}
			Object answer;
			int status = 200;
			// Every handler below reads or changes the shared lists and sessions, so they run one
			// request at a time.
			synchronized (this) {
				String token = ex.getRequestHeaders().getFirst("Access-Token");
				// A missing, empty or literal "null" Access-Token header falls back to the session
				// id in the cookie.
				if (token == null || token.isEmpty() || "null".equals(token)) token = cookieSid(ex.getRequestHeaders().getFirst("Cookie"));
				Map<String, Object> user = token == null ? null : sessions.get(token);
				if (path.startsWith("/connect/")) {
					Map<String, Object> r = connect(one(q, "action"), q, user);
					// connect returns null only for an unknown action, which becomes a 404 with a
					// failure result.
					if (r == null) {
						status = 404;
						r = result(false, "Unknown action.");
					}
					answer = r;
				} else if (path.startsWith("/comment/")) {
					answer = comments(q, user);
				} else if (path.startsWith("/feeds/mobile_templates/")) {
					answer = template(one(q, "major"), one(q, "minor"));
					if (answer == null) {
						status = 404;
						answer = result(false, "No template for that version.");
					}
				} else if (path.startsWith("/feeds/")) {
					// substring(7) drops "/feeds/", leaving keys such as "v2/homenew/"; feed
					// matches them exactly, so a path without the trailing slash gives a 404.
					answer = feed(path.substring(7), q);
					if (answer == null) {
						status = 404;
						answer = result(false, "Unknown feed.");
					}
				} else {
					status = 404;
					answer = result(false, "Not found.");
				}
			}
			byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
			// Revalidated on every use (Volley keeps the copy, which CKFeedUpdater compares); an
			// unchanged answer is a 304.
			String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
			ex.getResponseHeaders().set("ETag", etag);
			// Only successful answers can be revalidated; a 304 is sent with no body (length -1).
			if (status == 200 && etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				ex.getResponseHeaders().set("Cache-Control", "max-age=0");
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
			send(ex, status, "application/json; charset=utf-8", body);
		} catch (RuntimeException e) {
			// Any runtime failure in parsing, decoding or handling becomes a 400 with the
			// exception text; IOException still propagates.
			send(ex, 400, "application/json; charset=utf-8",
					Json.write(result(false, "Bad request: " + e)).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// JSON answers must be revalidated each time, while generated images may be cached for a
		// day.
		ex.getResponseHeaders().set("Cache-Control", type.startsWith("application/json") ? "max-age=0" : "max-age=86400");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String cookieSid(String cookie) {
		if (cookie == null) return null;
		// Takes the cookie value up to the next ';' or whitespace; no matching cookie gives null,
		// so the request has no session.
		Matcher m = Pattern.compile("phpbb3_i4ndx_sid=([^;\\s]+)").matcher(cookie);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Example: "a=1&a=2&b" gives a:["1","2"] and b:[""]; empty pairs from "&&" are skipped, and
	 * keys keep their first-seen order.
	 */
	private static Map<String, List<String>> params(String raw) {
		Map<String, List<String>> p = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return p;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
			p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return p;
	}

	private static String dec(String s) {
		// '+' decodes to a space; a malformed percent escape throws IllegalArgumentException,
		// which handle answers with a 400.
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String one(Map<String, List<String>> q, String key) {
		List<String> v = q.get(key);
		// Never returns null: an absent key gives "", which callers treat as "not given".
		return v == null || v.isEmpty() ? "" : v.get(0);
	}

	/**
	 * Anything that is not an integer after trimming, including "", yields def.
	 */
	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	// ---- feeds ---------------------------------------------------------------------------------

	private Map<String, Object> feed(String name, Map<String, List<String>> q) {
		String id = one(q, "id");
		// Page size comes from num, else from limit, else 15: "?limit=8" gives 8, and
		// "?num=5&limit=8" gives 5.
		int size = num(one(q, "num"), num(one(q, "limit"), 15));
		// Feed pages are 1-based, and values below 1 are raised to 1.
		int page = Math.max(1, num(one(q, "page"), 1));
		boolean full = "true".equals(one(q, "full"));
		boolean rec = "true".equals(one(q, "recommended"));
		Stream<Map<String, Object>> s = items.stream();
		switch (name) {
			case "v2/homenew/":
				s = s.filter(i -> HOME_TYPES.contains(type(i)));
				break;
			case "articles/":
				s = s.filter(i -> type(i).equals("article") || type(i).equals("blog"));
				break;
			case "category/": {
				// content_type[] may be repeated to pass several types; without it, the home types
				// are used.
				List<String> types = q.getOrDefault("content_type[]", HOME_TYPES);
				// The category id is compared with the stored category values as a string, so it
				// matches only categories stored as that exact string.
				s = s.filter(i -> types.contains(type(i)) && list(data(i).get("categories")).contains(id));
				break;
			}
			case "columnists/": {
				String uid = one(q, "user_id");
				// An empty user_id lists every blog.
				s = s.filter(i -> type(i).equals("blog") && (uid.isEmpty() || authorIds(i).contains(uid)));
				break;
			}
			case "videos/":
				s = s.filter(i -> type(i).equals("video"));
				break;
			case "viral/":
				// str() turns a stored 1, "1" or 1.0 into "1", so each of them marks an item as
				// viral.
				s = s.filter(i -> HOME_TYPES.contains(type(i)) && "1".equals(str(i.get("viral"))));
				break;
			case "flashback/": {
				// Keeps items published on or before today minus daysback (default 365); page is
				// forced to 1, so only the newest such page is ever served.
				LocalDate before = LocalDate.now().minusDays(num(one(q, "daysback"), 365));
				s = s.filter(i -> HOME_TYPES.contains(type(i)) && !type(i).equals("customcontent")
						&& !date(i).isAfter(before));
				page = 1;
				break;
			}
			case "personalexperiences/":
				s = s.filter(i -> type(i).equals("personalexperience"));
				break;
			case "quickfixes/":
				s = s.filter(i -> type(i).equals("quickfix"));
				break;
			case "craptions/":
				s = s.filter(i -> type(i).equals("craption"));
				// Every craption comes back on one page whatever num or limit says.
				size = Integer.MAX_VALUE;
				break;
			case "photoplasties/":
			case "pictofacts/": {
				String t = name.equals("pictofacts/") ? "pictofact" : "photoshop";
				// With an id, the answer is that one item's entries; an unknown id gives an empty
				// list.
				if (!id.isEmpty()) return entries(find(id, t), rec);
				s = s.filter(i -> type(i).equals(t));
				break;
			}
			case "v2/content/": {
				Map<String, Object> item = find(one(q, "content_id"), null);
				// Matches the id across all types; with no match the json list is empty but page
				// and total stay 1.
				return wrap(item == null ? List.of() : List.of(viewed(item, rec)), 1, 1);
			}
			case "v2/random/": {
				List<Map<String, Object>> pool = items.stream()
						.filter(i -> List.of("article", "blog", "personalexperience").contains(type(i)))
						.collect(Collectors.toList());
				// An empty pool makes nextInt(0) throw, which handle answers with a 400.
				return wrap(List.of(viewed(pool.get(random.nextInt(pool.size())), rec)), 1, 1);
			}
			default:
				return null;
		}
		// Newest first; Stream.sorted is stable, so items with equal dates keep their file order.
		List<Map<String, Object>> all = s.sorted(Comparator.comparing(this::date).reversed()).collect(Collectors.toList());
		// The long arithmetic avoids int overflow when size is Integer.MAX_VALUE (craptions) and
		// page is above 1. Example: page 3, size 15 and 40 matches give from 30 and a 10-item
		// page.
		int from = (int) Math.min((long) (page - 1) * size, all.size());
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> i : all.subList(from, (int) Math.min((long) from + size, all.size()))) {
			// Only the first item on the page carries recommendations.
			out.add(item(i, full, rec && out.isEmpty()));
			// The count comes from the stored record because item() removes entries from its copy.
			if (name.equals("photoplasties/")) out.get(out.size() - 1).put("slide_count", String.valueOf(list(i.get("entries")).size()));
		}
		// Craptions marks the page itself (the one on screen), so its feed leaves current_page out.
		if (!out.isEmpty() && !name.equals("craptions/")) out.get(0).put("current_page", String.valueOf(page));
		// total counts every match, not just those on this page.
		return wrap(out, page, all.size());
	}

	private static Map<String, Object> wrap(List<Map<String, Object>> json, int page, int total) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("page", page);
		r.put("total", total);
		r.put("json", json);
		return r;
	}

	/**
	 * Increments the stored views before copying, so the answer already shows the new count.
	 */
	private Map<String, Object> viewed(Map<String, Object> stored, boolean rec) {
		stored.put("views", String.valueOf(num(str(stored.get("views")), 0) + 1));
		return item(stored, true, rec);
	}

	/** The feed form of a stored item: a copy with the fields computed from the store added. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> item(Map<String, Object> stored, boolean full, boolean rec) {
		// A write/parse round trip deep-copies the record, so the fields added below never touch
		// the store; numbers come back as Long or Double.
		Map<String, Object> i = (Map<String, Object>) Json.parse(Json.write(stored));
		i.remove("entries");
		Map<String, Object> d = data(i);
		String id = str(i.get("content_id"));
		String thumb = str(d.get("thumbnail"));
		d.put("url_domain", url(i));
		Map<String, Object> sizes = new LinkedHashMap<>();
		for (String k : List.of("650x316", "650x297", "610x127", "321x315")) {
			// Example: "x.jpg" becomes "x-650x316.jpg"; a thumbnail without ".jpg" leaves every
			// size equal to it.
			sizes.put(k, thumb.replace(".jpg", "-" + k + ".jpg"));
		}
		d.put("thumbnail_different_sizes", sizes);
		// Counts top-level comments and replies alike, but only those whose content_id is stored
		// as this same string.
		d.put("comment_count", String.valueOf(comments.stream().filter(c -> id.equals(c.get("content_id"))).count()));
		for (Object a : list(d.get("authors"))) {
			Map<String, Object> am = obj(a);
			// Changes only the copied author maps, adding an avatar URL built from each user_id.
			am.put("avatars", Map.of("45", SITE + "images/avatar-" + am.get("user_id") + ".jpg"));
		}
		i.put("media", Map.of("image", Map.of("featured_321x315", Map.of("location", sizes.get("321x315")))));
		// Without full=true the article body is left out of the feed entry.
		if (!full) d.remove("content");
		if (rec) i.put("recommended", recommended(stored));
		return i;
	}

	private static String url(Map<String, Object> i) {
		// Example: title "Hello, World!" for article 12 gives the slug "hello-world" and the path
		// "article_12_hello-world.html".
		String slug = str(i.get("title")).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		return SITE + type(i) + "_" + i.get("content_id") + "_" + slug + ".html";
	}

	/** Up to four other items, those sharing a category first, then the newest. */
	private List<Object> recommended(Map<String, Object> of) {
		List<Object> cats = list(data(of).get("categories"));
		List<Object> r = new ArrayList<>();
		// Excludes the item itself (by identity) and custom content. The first sort key is false
		// for items sharing a category, so those come first, and newer items come first within
		// each group.
		items.stream()
				.filter(i -> i != of && HOME_TYPES.contains(type(i)) && !type(i).equals("customcontent"))
				.sorted(Comparator.comparing((Map<String, Object> i) ->
						list(data(i).get("categories")).stream().noneMatch(cats::contains)).thenComparing(this::date, Comparator.reverseOrder()))
				.limit(4)
				.forEach(i -> {
					Map<String, Object> d = new LinkedHashMap<>();
					d.put("id", str(i.get("content_id")));
					d.put("content_type", type(i));
					d.put("title", str(i.get("title")));
					d.put("url_domain", url(i));
					d.put("views", str(i.get("views")));
					d.put("date_published", str(data(i).get("date_published")));
					d.put("media", Map.of("image", Map.of("thumb", Map.of("location", str(data(i).get("thumbnail"))))));
					r.add(Map.of("data", d));
				});
		return r;
	}

	/** A photoplasty or pictofact by id: one feed item per entry, the winning entry first. */
	private Map<String, Object> entries(Map<String, Object> stored, boolean rec) {
		List<Map<String, Object>> out = new ArrayList<>();
		if (stored != null) {
			// The stored views count rises once per request, not once per entry.
			stored.put("views", String.valueOf(num(str(stored.get("views")), 0) + 1));
			List<Object> entries = list(stored.get("entries"));
			for (int n = 0; n < entries.size(); n++) {
				Map<String, Object> e = obj(entries.get(n));
				// Each entry starts from its own fresh copy, so the changes below stay with that
				// entry.
				Map<String, Object> i = item(stored, true, rec && n == 0);
				Map<String, Object> d = data(i);
				// Example: entry 2 of photoshop item 5 gets ".../images/p5-2.jpg", which the
				// /images/ handler renders on demand.
				String img = SITE + "images/" + type(stored).charAt(0) + stored.get("content_id") + "-" + (n + 1) + ".jpg";
				d.put("thumbnail", img);
				d.put("media", Map.of("url", img));
				// The first slide shows the item's summary and the others show their entry
				// caption.
				d.put("summary", n == 0 ? str(data(stored).get("summary")) : str(e.get("caption")));
				d.put("caption", str(e.get("caption")));
				d.put("authors", List.of(Map.of("author_name", str(e.get("author")))));
				out.add(i);
			}
			if (!out.isEmpty()) {
				// current_page and slide_count are set on the first entry only.
				out.get(0).put("current_page", "1");
				out.get(0).put("slide_count", String.valueOf(out.size()));
			}
		}
		return wrap(out, 1, out.size());
	}

	/**
	 * A null type matches any type; the first match in file order wins.
	 */
	private Map<String, Object> find(String id, String type) {
		for (Map<String, Object> i : items) {
			if (id.equals(str(i.get("content_id"))) && (type == null || type.equals(type(i)))) return i;
		}
		return null;
	}

	private static String type(Map<String, Object> i) {
		return str(i.get("content_type"));
	}

	private static Map<String, Object> data(Map<String, Object> i) {
		return obj(i.get("data"));
	}

	private static List<String> authorIds(Map<String, Object> i) {
		return list(data(i).get("authors")).stream().map(a -> str(obj(a).get("user_id"))).collect(Collectors.toList());
	}

	private LocalDate date(Map<String, Object> i) {
		try {
			return LocalDate.parse(str(data(i).get("date_published")), PUB);
		} catch (RuntimeException e) {
			// Missing or unparsable dates sort after all others in newest-first order and always
			// pass the flashback cutoff.
			return LocalDate.MIN;
		}
	}

	// ---- template ------------------------------------------------------------------------------

	private Map<String, Object> template(String major, String minor) {
		// An empty major version defaults to "3"; an empty minor means the highest minor found for
		// that major.
		if (major.isEmpty()) major = "3";
		Map<String, Object> best = null;
		try (Stream<Path> files = Files.list(dataDir)) {
			// Files are read in name order, so among files with the same version the first by name
			// is kept.
			for (Path p : files.filter(f -> f.getFileName().toString().matches("template.*\\.html")).sorted()
					.collect(Collectors.toList())) {
				String html = Files.readString(p, StandardCharsets.UTF_8);
				Matcher v = Pattern.compile("name=\"template-version\" content=\"(\\d+)\\.(\\d+)\"").matcher(html);
				if (!v.find() || !v.group(1).equals(major)) continue;
				if (!minor.isEmpty() && !v.group(2).equals(minor)) continue;
				// A file replaces the current choice only if its minor version is strictly higher.
				// Example: files at 3.1 and 3.4 with no minor given yield 3.4.
				if (best != null && num(v.group(2), 0) <= num(str(best.get("minor_version")), 0)) continue;
				List<Object> loops = new ArrayList<>();
				Matcher l = Pattern.compile("<!--loop:(\\w+)-->(.*?)<!--/loop-->", Pattern.DOTALL).matcher(html);
				StringBuffer sb = new StringBuffer();
				while (l.find()) {
					loops.add(Map.of("name", l.group(1), "template", l.group(2)));
					// Each loop block is cut out of the page, replaced with {loop:NAME} and
					// returned separately under loopables.
					l.appendReplacement(sb, Matcher.quoteReplacement("{loop:" + l.group(1) + "}"));
				}
				l.appendTail(sb);
				best = new LinkedHashMap<>();
				best.put("template", sb.toString());
				best.put("major_version", v.group(1));
				best.put("minor_version", v.group(2));
				best.put("loopables", loops);
			}
		} catch (IOException e) {
			// Turned into a runtime exception so handle answers it with a 400.
			throw new IllegalStateException(e);
		}
		return best == null ? null : Map.of("json", best);
	}

	// ---- comments ------------------------------------------------------------------------------

	private Map<String, Object> comments(Map<String, List<String>> q, Map<String, Object> user) {
		// Both checks throw, so a request without action=get and format=json receives a 400.
		if (!"get".equals(one(q, "action"))) throw new IllegalArgumentException("action must be get");
		if (!"json".equals(one(q, "format"))) throw new IllegalArgumentException("format must be json");
		String cid = one(q, "content_id"), order = one(q, "order_by"), lastId = one(q, "last_id");
		int page = Math.max(0, num(one(q, "page"), 0));
		// Listed words are masked unless the request passes profanity=true.
		boolean clean = !"true".equals(one(q, "profanity"));
		List<Map<String, Object>> top = comments.stream()
				.filter(c -> cid.equals(c.get("content_id")))
				.filter(c -> order.equals("user") ? user != null && user.get("user_id").equals(c.get("user_id"))
						: str(c.get("parent_id")).isEmpty())
				.collect(Collectors.toList());
		Comparator<Map<String, Object>> newest = Comparator.comparing(c -> str(c.get("date_created")));
		// The votes order puts the highest score first, with newer comments first among equal
		// scores; every other order is newest first. STAMP strings sort chronologically as plain
		// text.
		top.sort(order.equals("votes")
				? Comparator.comparing((Map<String, Object> c) -> score(c)).thenComparing(newest).reversed()
				: newest.reversed());
		int rows = 0;
		// total counts top-level comments plus their replies across all pages, not just the rows
		// returned.
		for (Map<String, Object> c : top) rows += 1 + children(c).size();
		// Comment pages are 0-based, unlike feed pages. Example: page 2 starts at 20, but with a
		// last_id found at index 14 it starts at 15; an unknown last_id keeps page*10.
		int from = page * COMMENTS_PER_PAGE;
		if (page > 0 && !lastId.isEmpty()) {
			for (int k = 0; k < top.size(); k++) if (lastId.equals(top.get(k).get("id"))) from = k + 1;
		}
		from = Math.min(from, top.size());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> c : top.subList(from, Math.min(from + COMMENTS_PER_PAGE, top.size()))) {
			Map<String, Object> m = comment(c, clean);
			List<Object> kids = new ArrayList<>();
			// Replies are attached in full to each top-level comment and are not paged.
			for (Map<String, Object> k : children(c)) kids.add(comment(k, clean));
			m.put("children", kids);
			out.add(m);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("total", String.valueOf(rows));
		r.put("page", page);
		r.put("comments", out);
		return r;
	}

	private List<Map<String, Object>> children(Map<String, Object> parent) {
		// Replies are ordered oldest first; ids are compared as the stored objects.
		return comments.stream().filter(c -> parent.get("id").equals(c.get("parent_id")))
				.sorted(Comparator.comparing(c -> str(c.get("date_created")))).collect(Collectors.toList());
	}

	private static int score(Map<String, Object> c) {
		// Example: 3 ups and 1 down give a score of 2.
		return list(c.get("ups")).size() - list(c.get("downs")).size();
	}

	private Map<String, Object> comment(Map<String, Object> c, boolean clean) {
		Map<String, Object> u = userBy("user_id", str(c.get("user_id")));
		String text = str(c.get("comment"));
		if (clean) {
			for (String w : profanity) {
				// Whole words only, case-insensitively, each replaced by as many asterisks as it
				// has letters, so a listed four-letter word becomes "****".
				text = text.replaceAll("(?i)\\b" + Pattern.quote(w) + "\\b", Matcher.quoteReplacement("*".repeat(w.length())));
			}
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", str(c.get("id")));
		Map<String, Object> item = find(str(c.get("content_id")), null);
		m.put("content_id", str(c.get("content_id")));
		m.put("content_type", item == null ? "" : type(item));
		m.put("parent_id", str(c.get("parent_id")));
		m.put("comment", text);
		m.put("date_created", str(c.get("date_created")));
		// A comment whose user no longer exists shows an empty name and avatar.
		m.put("user", Map.of("user_name", u == null ? "" : str(u.get("username")), "avatar", u == null ? "" : str(u.get("avatar"))));
		m.put("votes", Map.of("ups", String.valueOf(list(c.get("ups")).size()),
				"downs", String.valueOf(list(c.get("downs")).size()), "score", String.valueOf(score(c))));
		return m;
	}

	// ---- connect (accounts) --------------------------------------------------------------------

	private Map<String, Object> connect(String action, Map<String, List<String>> q, Map<String, Object> user) {
		switch (action) {
			case "login": {
				// The username match ignores case, but the password must match exactly.
				Map<String, Object> u = userBy("username", one(q, "username"));
				if (u == null || !str(u.get("password")).equals(one(q, "password"))) {
					return result(false, "Invalid username or password.");
				}
				Map<String, Object> r = userAnswer(u);
				// Each login adds a new session; earlier sessions for the user stay valid.
				r.put("sessionid", session(u));
				return r;
			}
			case "register":
				return register(q);
			case "validate": {
				if (user == null) return result(false, "Invalid session.");
				Map<String, Object> r = userAnswer(user);
				// validate leaves out the email address that userinfo returns.
				r.remove("email");
				return r;
			}
			case "userinfo":
				return user == null ? result(false, "You must be logged in.") : userAnswer(user);
		}
		// Any action besides these and the four above is unknown and gives null, which handle
		// turns into a 404.
		if (!List.of("addcomment", "vote", "getfavorites", "setfavorites", "deletefavorites").contains(action)) return null;
		if (user == null) return result(false, "You must be logged in.");
		switch (action) {
			case "addcomment": {
				String text = one(q, "comment").trim(), parent = one(q, "parent_id");
				// A literal "null" parent id means a top-level comment.
				if ("null".equals(parent)) parent = "";
				if (text.isEmpty()) return result(false, "Comment is empty.");
				if (find(one(q, "content_id"), null) == null) return result(false, "Unknown content.");
				if (!parent.isEmpty()) {
					String p = parent;
					Map<String, Object> pc = comments.stream().filter(c -> p.equals(c.get("id"))).findFirst().orElse(null);
					if (pc == null) return result(false, "Unknown comment.");
					// Example: replying to comment 9, whose parent is 4, stores the reply under 4.
					if (!str(pc.get("parent_id")).isEmpty()) parent = str(pc.get("parent_id")); // replies stay one level deep
				}
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("id", String.valueOf(nextCommentId++));
				c.put("content_id", one(q, "content_id"));
				c.put("parent_id", parent);
				c.put("user_id", user.get("user_id"));
				c.put("comment", text);
				// Stored in STAMP format so the text sort used for comment order stays
				// chronological.
				c.put("date_created", LocalDateTime.now().format(STAMP));
				c.put("ups", new ArrayList<>());
				c.put("downs", new ArrayList<>());
				comments.add(c);
				Map<String, Object> r = result(true, null);
				r.put("comment_id", c.get("id"));
				return r;
			}
			case "vote": {
				String id = one(q, "comment_id"), v = one(q, "vote");
				Map<String, Object> c = comments.stream().filter(x -> id.equals(x.get("id"))).findFirst().orElse(null);
				if (c == null) return result(false, "Unknown comment.");
				if (!v.equals("1") && !v.equals("-1")) return result(false, "A vote is 1 or -1.");
				List<Object> same = list(c.get(v.equals("1") ? "ups" : "downs"));
				List<Object> other = list(c.get(v.equals("1") ? "downs" : "ups"));
				Object uid = user.get("user_id");
				// Repeating the same vote is refused; switching removes the user from the opposite
				// list first. Example: a down voter who sends 1 moves from downs to ups.
				if (same.contains(uid)) return result(false, "You have already voted on this comment.");
				other.remove(uid);
				same.add(uid);
				Map<String, Object> r = result(true, null);
				r.put("votes_up", String.valueOf(list(c.get("ups")).size()));
				r.put("votes_down", String.valueOf(list(c.get("downs")).size()));
				return r;
			}
			case "getfavorites": {
				List<Object> favs = list(user.get("favorites"));
				int page = Math.max(1, num(one(q, "page"), 1));
				// Ceiling division with at least one page: 45 favorites give 3 pages, and 0
				// favorites give 1.
				int pages = Math.max(1, (favs.size() + FAVORITES_PER_PAGE - 1) / FAVORITES_PER_PAGE);
				List<Object> data = new ArrayList<>();
				// A page past the end yields an empty data list.
				int from = Math.min((page - 1) * FAVORITES_PER_PAGE, favs.size());
				for (Object f : favs.subList(from, Math.min(from + FAVORITES_PER_PAGE, favs.size()))) {
					Map<String, Object> stored = find(str(obj(f).get("content_id")), null);
					// Favorites whose content no longer exists are skipped, so a page can hold
					// fewer than 20 entries.
					if (stored == null) continue;
					Map<String, Object> i = item(stored, false, false);
					i.put("thumb", str(data(i).get("thumbnail")));
					i.put("author", data(i).get("authors"));
					// Only a date is stored, so noon is used as the time of day.
					i.put("published_date", date(stored).atTime(12, 0).format(STAMP));
					data.add(i);
				}
				Map<String, Object> r = result(true, null);
				r.put("page", page);
				r.put("pages", pages);
				r.put("data", data);
				return r;
			}
			default: { // setfavorites, deletefavorites
				// This is the user's own list, so changes persist for all of that user's sessions;
				// ids and types are paired by position in the comma lists.
				List<Object> favs = list(user.get("favorites"));
				String[] ids = one(q, "content_ids").split(",");
				String[] types = one(q, "content_types").split(",");
				for (int k = 0; k < ids.length; k++) {
					String id = ids[k].trim();
					if (id.isEmpty()) continue;
					boolean has = favs.stream().anyMatch(f -> id.equals(obj(f).get("content_id")));
					if (action.equals("deletefavorites")) {
						// Deleting removes every favorite with that id; adding skips ids already
						// present and ids with no stored content.
						favs.removeIf(f -> id.equals(obj(f).get("content_id")));
					} else if (!has && find(id, null) != null) {
						Map<String, Object> f = new LinkedHashMap<>();
						// A missing or empty type at this position falls back to the content's
						// stored type.
						f.put("content_type", k < types.length && !types[k].isEmpty() ? types[k] : type(find(id, null)));
						f.put("content_id", id);
						favs.add(f);
					}
				}
				Map<String, Object> r = result(true, null);
				r.put("count", String.valueOf(favs.size()));
				return r;
			}
		}
	}

	private Map<String, Object> register(Map<String, List<String>> q) {
		String name = one(q, "username").trim(), email = one(q, "email").trim(), pw = one(q, "password");
		// Every failing field is collected, so one answer reports all problems at once.
		Map<String, Object> errors = new LinkedHashMap<>();
		if (one(q, "deviceid").isEmpty()) errors.put("deviceid", "Missing device id.");
		if (name.isEmpty()) errors.put("username", "Invalid username.");
		else if (userBy("username", name) != null) errors.put("username", "That username is already taken.");
		if (pw.isEmpty()) errors.put("password", "Invalid password.");
		if (!pw.equals(one(q, "repassword"))) errors.put("repassword", "Passwords do not match.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "Invalid email address.");
		else if (userBy("email", email) != null) errors.put("email", "That email address is already used.");
		if (!errors.isEmpty()) {
			Map<String, Object> r = result(false, null);
			r.put("error_messages", errors);
			return r;
		}
		Map<String, Object> u = new LinkedHashMap<>();
		// One above the highest numeric id, with non-numeric ids counted as 0. Example: ids 1, 2
		// and 5 give 6.
		u.put("user_id", String.valueOf(users.stream().mapToInt(x -> num(str(x.get("user_id")), 0)).max().orElse(0) + 1));
		u.put("username", name);
		u.put("password", pw);
		u.put("email", email);
		u.put("avatar", "");
		// Stores the two newsletter flags as one concatenated string.
		u.put("newsletters", one(q, "dailyNewsletter") + one(q, "weeklyNewsletter"));
		u.put("favorites", new ArrayList<>());
		users.add(u);
		Map<String, Object> r = result(true, null);
		// Registering also logs the user in by creating a session.
		r.put("sessionid", session(u));
		r.put("user_id", u.get("user_id"));
		r.put("username", name);
		return r;
	}

	private String session(Map<String, Object> u) {
		// A random 32-hex-digit token mapped to the live user record.
		String ssid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(ssid, u);
		return ssid;
	}

	private Map<String, Object> userBy(String key, String value) {
		for (Map<String, Object> u : users) {
			// Case-insensitive; the first matching user in list order wins.
			if (str(u.get(key)).equalsIgnoreCase(value)) return u;
		}
		return null;
	}

	private static Map<String, Object> userAnswer(Map<String, Object> u) {
		Map<String, Object> r = result(true, null);
		for (String k : List.of("user_id", "username", "avatar", "email")) r.put(k, str(u.get(k)));
		return r;
	}

	private static Map<String, Object> result(boolean ok, String error) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", ok);
		// The error_message key is left out when error is null.
		if (error != null) r.put("error_message", error);
		return r;
	}

	// ---- images --------------------------------------------------------------------------------

	private byte[] image(String name) throws IOException {
		// Images are cached by name, so each name is rendered only once.
		byte[] b = images.get(name);
		if (b == null) {
			// Set before any AWT use so rendering works without a display.
			System.setProperty("java.awt.headless", "true");
			BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// The hue comes from the low 8 bits of the name's hash, so a given name always gets
			// the same flat colour on a 160x90 JPEG.
			g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
			g.fillRect(0, 0, 160, 90);
			g.dispose();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", os);
			b = os.toByteArray();
			images.put(name, b);
		}
		return b;
	}

	// ---- JSON ----------------------------------------------------------------------------------

	private static String str(Object o) {
		// Whole doubles print without a fraction (3.0 gives "3", 2.5 gives "2.5"), so numbers
		// parsed from JSON compare as plain ids; null gives "".
		return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object o) {
		// Anything that is not a map gives a new empty map that is attached to nothing, so writes
		// to it are lost.
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		// Like obj, a value that is not a list gives a detached empty list.
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	/** A small JSON reader (objects become LinkedHashMap, arrays ArrayList, numbers Long/Double) and writer. */
	static final class Json {
		private final String s;
		/**
		 * Cursor into s, advanced by every read method.
		 */
		private int p;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			// Text left over after the value, other than whitespace, is rejected.
			if (j.skip() != text.length()) throw new IllegalArgumentException("bad JSON at " + j.p);
			return v;
		}

		private int skip() {
			while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
			return p;
		}

		/**
		 * Consumes the next character that is not whitespace; it must be one of the allowed
		 * characters.
		 */
		private char next(String allowed) {
			skip();
			char c = s.charAt(p++);
			if (allowed.indexOf(c) < 0) throw new IllegalArgumentException("bad JSON at " + p);
			return c;
		}

		private Object value() {
			char c = s.charAt(skip());
			if (c == '{' || c == '[') {
				p++;
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				char end = c == '{' ? '}' : ']';
				// An empty container is closed right away; otherwise elements are read until the
				// separator is not a comma.
				if (s.charAt(skip()) == end) p++;
				else do {
					if (c == '[') l.add(value());
					else {
						skip();
						String k = string();
						next(":");
						m.put(k, value());
					}
				} while (next(",}]") == ',');
				return c == '{' ? m : l;
			}
			if (c == '"') return string();
			// Literals are matched by prefix at the cursor; null returns a Java null.
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, p)) {
					p += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int st = p;
			while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
			String n = s.substring(st, p);
			// Example: "12" gives Long 12, while "1.5" and "1e3" give Doubles (1000.0 for the
			// latter, which str prints as "1000").
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			next("\"");
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(p++)) != '"'; ) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(p++);
				int k = "nrtbf".indexOf(e);
				if (e == 'u') {
					b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
					p += 4;
				} else b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
			}
			return b.toString();
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		private static void write(Object v, StringBuilder b) {
			if (v instanceof Map || v instanceof List) {
				boolean map = v instanceof Map, first = true;
				b.append(map ? '{' : '[');
				for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
					if (!first) b.append(',');
					first = false;
					if (map) {
						// Keys are always written as JSON strings via String.valueOf.
						write(String.valueOf(((Map.Entry<?, ?>) o).getKey()), b);
						b.append(':');
						o = ((Map.Entry<?, ?>) o).getValue();
					}
					write(o, b);
				}
				b.append(map ? '}' : ']');
			} else if (v == null || v instanceof Number || v instanceof Boolean) {
				// null, numbers and booleans are written as their Java text.
				b.append(v);
			} else {
				b.append('"');
				for (char c : v.toString().toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			}
		}
	}
}
