// Stand-in for the servers the app talks to (application_settings.xml, Endpoints/*): the fulfilment server
// (FulfillmentEdge, FulfillmentOrigin), the entitlement server (EntitlementOrigin), the direct entitlement sign-in
// (DirectEntitlement), the configuration service and the logging service. Formats: README, "Server XML format".
// Serves the folios of its content folder (each folder holding a Folio.xml), signs in the users of
// <content>/users.properties and holds no entitlement unless a test calls addEntitlement or addReceipt.
// Start: java stubs/fulfilment/FulfilmentServer.java stubs/fulfilment-content [port, default 8089]
package fulfilment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class FulfilmentServer {
	private static final Pattern FOLIO_PATH = Pattern.compile("(.*)/issues/([^/]+)/(.+)");
	private static final String[] ISSUE_ATTRIBUTES = { "targetDimensions", "magazineTitle", "folioNumber", "issueTitle",
			"description", "date", "coverDate", "lastUpdated", "isRightBinding", "formatVersion", "targetViewerVersion", "orientation" };
	private static final long ZIP_TIME = 1388534400000L;

	private final File _content;
	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final Map<String, Integer> _published = new HashMap<>();
	private final Map<String, String> _distributionTickets = new HashMap<>();
	private final Map<String, Session> _sessions = new HashMap<>();
	private final Map<String, String> _authTokens = new HashMap<>();
	private final Map<String, Map<String, String>> _entitlements = new HashMap<>();
	private final Map<String, String> _receipts = new HashMap<>();
	private final Map<String, String> _nonces = new HashMap<>();
	private final List<Map<String, String>> _clientEvents = new ArrayList<>();
	private final java.util.Set<String> _damaged = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private String _listing;
	private long _lastModified;

	/** An entitlement server ticket: the device it was registered for and the user signed in on it. */
	private static class Session {
		String deviceId, user, token;
	}

	private static class Folio {
		String id;
		File dir;
		Map<String, String> attrs;
		List<Map<String, String>> stacks = new ArrayList<>();
		int version;
	}

	private static class Part {
		String id, serverId, section;
		int index, version;
		File dir;
		Map<String, String> attrs;
		byte[] zip;
		long uncompressedSize;
	}

	public FulfilmentServer(File content, int port) throws IOException {
		_content = content;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
	}

	public static void main(String[] args) throws IOException {
		FulfilmentServer server = new FulfilmentServer(new File(args.length > 0 ? args[0] : "stubs/fulfilment-content"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		server.start();
		System.out.println("Serving " + server._content.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort());
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** For tests only: the user holds productId (type integrator). */
	public synchronized void addEntitlement(String user, String productId) {
		grant(user, productId, "integrator");
	}

	/** For tests only: a receipt the billing stand-in produced; registering it entitles its sender to productId. */
	public synchronized void addReceipt(String receipt, String productId) {
		_receipts.put(receipt, productId);
	}

	/** Publishes version (instead of the Folio.xml's serverVersion) of a folio; v<n> article folders become live. */
	public synchronized void publish(String folioId, int version) {
		_published.put(folioId, version);
	}

	/** For tests only: the article is served with its last byte changed, so it no longer matches the manifest's MD5. */
	public void damage(String serverId) {
		_damaged.add(serverId);
	}

	/** The parameters of each logClientEvent request received. */
	public synchronized List<Map<String, String>> getClientEvents() {
		return new ArrayList<>(_clientEvents);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, List<String>> p = new HashMap<>();
			decode(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				decode(new String(body, StandardCharsets.UTF_8), p);
			}
			synchronized (this) {
				route(ex, ex.getRequestURI().getPath(), p, body);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Map<String, List<String>> p, byte[] body) throws Exception {
		Matcher m;
		if (path.equals("/issues") || path.equals("/folios")) {
			issues(ex, p, path.equals("/folios") ? one(p, "productId") : null);
		} else if (path.equals("/verifyPurchaseAllowed")) {
			status(ex, isEmpty(one(p, "accountId")) ? 400 : 200, "INVALID_ACCOUNT");
		} else if (path.equals("/renewTicket")) {
			String user = _distributionTickets.remove(one(p, "ticket"));
			distributionTicket(ex, user, "INVALID_TICKET");
		} else if (path.equals("/signInWithCredentials")) {
			String user = one(p, "emailAddress");
			distributionTicket(ex, signIn(user, one(p, "password")) ? user : null, "INVALID_CREDENTIALS");
		} else if (path.equals("/SignInWithCredentials")) {
			directSignIn(ex, p, body);
		} else if (path.equals("/ticket")) {
			registerDevice(ex, p);
		} else if ((m = match("/accounts/[^/]+(/issues/([^/]+))?/receipt", path)) != null) {
			registerReceipt(ex, p, m.group(2));
		} else if (match("/accounts/[^/]+", path) != null) {
			entitlements(ex, p);
		} else if (path.equals("/user/logout") || match("/integrators/[^/]+/accounts/[^/]+/tickets", path) != null) {
			signInOrOut(ex, p, path.equals("/user/logout"));
		} else if (match("/1(/accounts/[^/]+)?", path) != null) {
			config(ex, p);
		} else if (path.endsWith("/logClientEvent")) {
			Map<String, String> event = new LinkedHashMap<>();
			p.forEach((k, v) -> event.put(k, v.get(0)));
			_clientEvents.add(event);
			status(ex, 200, null);
		} else if ((m = FOLIO_PATH.matcher(path)).matches() && folio(m.group(2)) != null) {
			folioRequest(ex, folio(m.group(2)), m.group(3), p);
		} else {
			status(ex, 404, "NOT_FOUND");
		}
	}

	// ---- distribution server

	private void issues(HttpExchange ex, Map<String, List<String>> p, String productId) throws Exception {
		if (isEmpty(one(p, "accountId")) && !_distributionTickets.containsKey(one(p, "ticket"))) {
			status(ex, 401, "INVALID_TICKET");
			return;
		}
		String dims = one(p, "targetDimension");
		StringBuilder all = new StringBuilder(), sb = new StringBuilder("<result status=\"SUCCESS\"><issues>");
		for (Folio f : folios()) {
			String issue = issue(f);
			all.append(issue);
			String state = f.attrs.getOrDefault("distributionState", "production");
			if ((productId == null || productId.equals(f.attrs.get("productId")))
					&& (!state.equals("disabled") || "true".equals(one(p, "includeDisabled")))
					&& (!state.equals("test") || "true".equals(one(p, "includeTest")))
					&& (one(p, "magazineTitle") == null || one(p, "magazineTitle").equals(f.attrs.get("magazineTitle")))
					&& (dims == null || dims.equals("all") || Arrays.stream(dims.split(",")).anyMatch(d -> sameDimensions(d, f.attrs.get("targetDimensions"))))) {
				sb.append(issue);
			}
		}
		if (productId == null) {
			if (!all.toString().equals(_listing)) {
				_listing = all.toString();
				_lastModified = Math.max(System.currentTimeMillis() / 1000 * 1000, _lastModified + 1000);
			}
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(_lastModified).atZone(ZoneOffset.UTC)));
			String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
			if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= _lastModified) {
				ex.sendResponseHeaders(304, -1);
				return;
			}
		}
		xml(ex, 200, sb.append("</issues></result>").toString());
	}

	private void folioRequest(HttpExchange ex, Folio f, String rest, Map<String, List<String>> p) throws Exception {
		Matcher m;
		if ((m = match("libraryPreview/(portrait|landscape)/\\d+", rest)) != null) {
			File image = new File(f.dir, "preview_" + m.group(1) + ".png");
			if (image.isFile()) {
				send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
			} else {
				status(ex, 404, "NOT_FOUND");
			}
		} else if ((m = match("catalog/v2/(\\d+)", rest)) != null && version(m.group(1), f) > 0) {
			boolean allowed = "true".equals(f.attrs.get("isFree")) ? "noChargeStore".equals(one(p, "broker"))
					: isEntitled(_sessions.get(one(p, "entitlementTicket")), f.attrs.get("productId"));
			if (!allowed) {
				status(ex, 403, "NOT_ENTITLED");
				return;
			}
			String nonce = UUID.randomUUID().toString();
			_nonces.put(nonce, f.id);
			xml(ex, 200, "<result status=\"SUCCESS\"><downloadCompleteNonce>" + nonce + "</downloadCompleteNonce>" + issue(f) + "</result>");
		} else if (rest.equals("issueDownloadComplete")) {
			status(ex, f.id.equals(_nonces.remove(one(p, "nonce"))) ? 200 : 400, "INVALID_NONCE");
		} else if ((m = match("(\\d+)/articles/metadata", rest)) != null && version(m.group(1), f) > 0) {
			StringBuilder sb = new StringBuilder("<result status=\"SUCCESS\"><articles>");
			for (Part part : parts(f, version(m.group(1), f))) {
				sb.append("<article id=\"").append(esc(part.id)).append("\">");
				for (String a : new String[] { "title", "description", "author", "kicker" }) {
					if (part.attrs.containsKey(a)) {
						element(sb, a, part.attrs.get(a));
					}
				}
				for (String a : new String[] { "hasPhoto", "hasVideo", "hasAudio", "hasSlideshow", "isAdvertisement", "hideFromToc" }) {
					element(sb, a, String.valueOf("true".equals(part.attrs.get(a))));
				}
				sb.append("</article>");
			}
			xml(ex, 200, sb.append("</articles></result>").toString());
		} else if ((m = match("manifest/(\\d+)", rest)) != null && version(m.group(1), f) > 0) {
			List<Part> parts = parts(f, version(m.group(1), f));
			Map<String, Integer> sections = new LinkedHashMap<>();
			StringBuilder articles = new StringBuilder();
			for (Part part : parts) {
				sections.merge(part.section, part.version, Math::max);
				articles.append(String.format("<article id=\"%s\" serverId=\"%s\" serverVersion=\"%d\" index=\"%d\" downloadSize=\"%d\" "
						+ "uncompressedSize=\"%d\" md5=\"%s\" section=\"%s\" downloadPriority=\"%s\"/>", esc(part.id), esc(part.serverId),
						part.version, part.index, part.zip.length, part.uncompressedSize, md5(part.zip), esc(part.section),
						part.index == 0 ? "high" : "medium"));
			}
			StringBuilder sb = new StringBuilder("<result status=\"SUCCESS\"><sections>");
			sections.forEach((name, v) -> sb.append("<section name=\"").append(esc(name)).append("\" serverVersion=\"").append(v).append("\"/>"));
			xml(ex, 200, sb.append("</sections><articles>").append(articles).append("</articles></result>").toString());
		} else if ((m = match("articles/([^/]+)/(\\d+)", rest)) != null) {
			download(ex, f, m.group(1), Integer.parseInt(m.group(2)));
		} else {
			status(ex, 404, "NOT_FOUND");
		}
	}

	/** The part's archive, from the offset of a "Range: bytes=N-" header (206) or whole (200). */
	private void download(HttpExchange ex, Folio f, String serverId, int version) throws Exception {
		for (Part part : parts(f, f.version)) {
			if (part.serverId.equals(serverId) && version >= 1 && version <= part.version && partDir(f, serverId, version) != null) {
				byte[] zip = zip(partDir(f, serverId, version), new long[1]);
				zip[zip.length - 1] ^= _damaged.contains(serverId) ? 1 : 0;
				String range = ex.getRequestHeaders().getFirst("Range");
				Matcher m = range == null ? null : match("bytes=(\\d+)-", range);
				if (m == null) {
					send(ex, 200, "application/zip", zip);
					return;
				}
				int from = Integer.parseInt(m.group(1));
				if (from >= zip.length) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
					send(ex, 416, "text/plain", new byte[0]);
					return;
				}
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
				send(ex, 206, "application/zip", Arrays.copyOfRange(zip, from, zip.length));
				return;
			}
		}
		status(ex, 404, "NOT_FOUND");
	}

	private String issue(Folio f) throws Exception {
		StringBuilder sb = new StringBuilder("<issue id=\"").append(esc(f.id)).append("\" productId=\"")
				.append(esc(f.attrs.getOrDefault("productId", ""))).append("\">");
		element(sb, "issueId", f.id);
		element(sb, "subpath", "");
		element(sb, "serverVersion", String.valueOf(f.version));
		for (String a : ISSUE_ATTRIBUTES) {
			if (f.attrs.containsKey(a)) {
				element(sb, a, f.attrs.get(a));
			}
		}
		element(sb, "isFree", String.valueOf("true".equals(f.attrs.get("isFree"))));
		element(sb, "distributionState", f.attrs.getOrDefault("distributionState", "production"));
		element(sb, "portraitPreviewVersion", new File(f.dir, "preview_portrait.png").isFile() ? "1" : "0");
		element(sb, "landscapePreviewVersion", new File(f.dir, "preview_landscape.png").isFile() ? "1" : "0");
		long size = 0;
		TreeSet<String> sections = new TreeSet<>();
		for (Part part : parts(f, f.version)) {
			size += part.zip.length;
			sections.add(part.section);
		}
		element(sb, "hasSections", String.valueOf(sections.size() > 1));
		element(sb, "downloadSize", String.valueOf(size));
		return sb.append("</issue>").toString();
	}

	private void distributionTicket(HttpExchange ex, String user, String errorCode) throws IOException {
		if (user == null) {
			status(ex, 401, errorCode);
			return;
		}
		String ticket = UUID.randomUUID().toString();
		_distributionTickets.put(ticket, user);
		xml(ex, 200, "<result status=\"SUCCESS\"><ticket>" + ticket + "</ticket></result>");
	}

	// ---- entitlement server and direct sign-in

	private void registerDevice(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		if (isEmpty(one(p, "deviceId"))) {
			entitlementError(ex, 400, "INVALID_ARGUMENTS");
			return;
		}
		Session session = one(p, "ticket") == null ? null : _sessions.remove(one(p, "ticket"));
		if (session == null) {
			session = new Session();
		}
		session.deviceId = one(p, "deviceId");
		String ticket = UUID.randomUUID().toString();
		_sessions.put(ticket, session);
		xml(ex, 200, ticketXml(ticket, session, ""));
	}

	/** The issue URL names the folio (issue) id; its receipt must be for that folio's product. */
	private void registerReceipt(HttpExchange ex, Map<String, List<String>> p, String issueId) throws Exception {
		Folio issue = issueId == null ? null : folio(issueId);
		String issueProductId = issueId == null ? null : issue == null ? "" : issue.attrs.getOrDefault("productId", "");
		Session session = _sessions.get(one(p, "ticket"));
		String productId = _receipts.get(one(p, "receipt"));
		if (session == null) {
			entitlementError(ex, 401, "INVALID_TICKET");
		} else if (productId == null || (issueProductId != null && !issueProductId.equals(productId))) {
			entitlementError(ex, 403, "INVALID_PURCHASE");
		} else {
			grant(session.user != null ? session.user : session.deviceId, productId, issueProductId != null ? "receipt" : "subscription");
			xml(ex, 200, ticketXml(one(p, "ticket"), session, ""));
		}
	}

	private void entitlements(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		Session session = _sessions.get(one(p, "ticket"));
		if (session == null) {
			entitlementError(ex, 401, "INVALID_TICKET");
			return;
		}
		List<String> productIds = p.get("productId");
		StringBuilder sb = new StringBuilder();
		if (session.token != null) {
			sb.append("<integrators><integrator authToken=\"").append(esc(session.token)).append("\"/></integrators>");
		}
		sb.append("<entitlements>");
		for (String holder : new String[] { session.deviceId, session.user }) {
			_entitlements.getOrDefault(holder, Map.of()).forEach((productId, type) -> {
				if (productIds == null || productIds.contains(productId)) {
					sb.append("<entitlement productId=\"").append(esc(productId)).append("\" type=\"").append(type).append("\"/>");
				}
			});
		}
		xml(ex, 200, ticketXml(one(p, "ticket"), session, sb.append("</entitlements>").toString()));
	}

	/** /user/logout, or the integrator ticket request that signs in the user of a direct sign-in token. */
	private void signInOrOut(HttpExchange ex, Map<String, List<String>> p, boolean logout) throws IOException {
		Session session = _sessions.get(one(p, "ticket"));
		String user = logout ? null : _authTokens.get(one(p, "authToken"));
		if (session == null) {
			entitlementError(ex, 401, "INVALID_TICKET");
		} else if (!logout && user == null) {
			entitlementError(ex, 401, "INVALID_CREDENTIALS");
		} else {
			session.user = user;
			session.token = logout ? null : one(p, "authToken");
			xml(ex, 200, ticketXml(one(p, "ticket"), session, ""));
		}
	}

	/** Version 1 sends the credentials in the query, version 2 as an XML body. */
	private void directSignIn(HttpExchange ex, Map<String, List<String>> p, byte[] body) throws Exception {
		String user = one(p, "emailAddress"), password = one(p, "password");
		if (body.length > 0) {
			Element credentials = parse(new ByteArrayInputStream(body));
			user = text(credentials, "emailAddress");
			password = text(credentials, "password");
		}
		if (!signIn(user, password)) {
			xml(ex, 401, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
			return;
		}
		String token = UUID.randomUUID().toString();
		_authTokens.put(token, user);
		xml(ex, 200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
	}

	private boolean signIn(String user, String password) throws IOException {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(new File(_content, "users.properties"))) {
			users.load(in);
		}
		return user != null && password != null && password.equals(users.getProperty(user));
	}

	private boolean isEntitled(Session session, String productId) {
		return session != null && (_entitlements.getOrDefault(session.deviceId, Map.of()).containsKey(productId)
				|| _entitlements.getOrDefault(session.user, Map.of()).containsKey(productId));
	}

	private void grant(String holder, String productId, String type) {
		_entitlements.computeIfAbsent(holder, h -> new LinkedHashMap<>()).put(productId, type);
	}

	private static String ticketXml(String ticket, Session session, String more) {
		return "<result><ticket>" + ticket + "</ticket><isLoggedIn>" + (session.user != null) + "</isLoggedIn>" + more + "</result>";
	}

	private static void entitlementError(HttpExchange ex, int status, String code) throws IOException {
		xml(ex, status, "<result httpResponseCode=\"" + status + "\" errorCode=\"" + code + "\"/>");
	}

	// ---- configuration service: every endpoint is this server

	private static void config(HttpExchange ex, Map<String, List<String>> p) throws IOException {
		if (!"viewer".equals(one(p, "role"))) {
			xml(ex, 400, "<result/>");
			return;
		}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		StringBuilder sb = new StringBuilder("<result><endpoints>");
		for (String name : new String[] { "edge", "origin", "entitlement", "logging", "external_signin" }) {
			element(sb, name, base);
		}
		element(sb, "external_signin_version", "1");
		xml(ex, 200, sb.append("</endpoints></result>").toString());
	}

	// ---- content folder

	private List<Folio> folios() throws Exception {
		List<Folio> folios = new ArrayList<>();
		File[] dirs = _content.listFiles(File::isDirectory);
		Arrays.sort(dirs);
		for (File dir : dirs) {
			if (new File(dir, "Folio.xml").isFile()) {
				Element root = parse(new FileInputStream(new File(dir, "Folio.xml")));
				Folio f = new Folio();
				f.dir = dir;
				f.attrs = attributes(root);
				f.id = f.attrs.getOrDefault("id", dir.getName());
				NodeList stacks = root.getElementsByTagName("stack");
				for (int i = 0; i < stacks.getLength(); i++) {
					f.stacks.add(attributes((Element) stacks.item(i)));
				}
				f.version = _published.getOrDefault(f.id, Integer.parseInt(f.attrs.getOrDefault("serverVersion", "1")));
				folios.add(f);
			}
		}
		return folios;
	}

	private Folio folio(String id) throws Exception {
		for (Folio f : folios()) {
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	/** The parts of folio version v; each article is at its latest version v or below (folder v<n>, or the article folder for 1). */
	private List<Part> parts(Folio f, int v) throws Exception {
		List<Part> parts = new ArrayList<>();
		for (Map<String, String> stack : f.stacks) {
			Part part = new Part();
			part.id = stack.get("id");
			part.serverId = stack.getOrDefault("subFolio", part.id);
			part.section = stack.getOrDefault("section", "main");
			part.index = parts.size();
			part.version = v;
			while (part.version > 1 && partDir(f, part.serverId, part.version) == null) {
				part.version--;
			}
			part.dir = partDir(f, part.serverId, part.version);
			long[] size = new long[1];
			part.zip = zip(part.dir, size);
			part.uncompressedSize = size[0];
			part.attrs = new HashMap<>(stack);
			NodeList own = parse(new FileInputStream(new File(part.dir, "Folio.xml"))).getElementsByTagName("stack");
			if (own.getLength() > 0) {
				part.attrs.putAll(attributes((Element) own.item(0)));
			}
			parts.add(part);
		}
		return parts;
	}

	private static File partDir(Folio f, String serverId, int version) {
		File dir = new File(f.dir, serverId);
		dir = version == 1 ? dir : new File(dir, "v" + version);
		return dir.isDirectory() ? dir : null;
	}

	/** A folio version from a request path: 1 up to the published version, else 0. */
	private static int version(String value, Folio f) {
		int v = Integer.parseInt(value);
		return v >= 1 && v <= f.version ? v : 0;
	}

	/** The folder zipped in name order with fixed times (same bytes every time), without the v<n> folders of later versions. */
	private static byte[] zip(File dir, long[] size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			add(zip, dir, "", size);
		}
		return out.toByteArray();
	}

	private static void add(ZipOutputStream zip, File dir, String prefix, long[] size) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				if (!prefix.isEmpty() || !file.getName().matches("v\\d+")) {
					add(zip, file, prefix + file.getName() + "/", size);
				}
				continue;
			}
			ZipEntry entry = new ZipEntry(prefix + file.getName());
			entry.setTime(ZIP_TIME);
			zip.putNextEntry(entry);
			byte[] bytes = Files.readAllBytes(file.toPath());
			zip.write(bytes);
			zip.closeEntry();
			size[0] += bytes.length;
		}
	}

	// ---- helpers

	private static Element parse(InputStream in) throws Exception {
		try (InputStream input = in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		}
	}

	private static Map<String, String> attributes(Element e) {
		Map<String, String> map = new HashMap<>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	private static String text(Element e, String name) {
		NodeList list = e.getElementsByTagName(name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static void decode(String query, Map<String, List<String>> p) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.computeIfAbsent(name, n -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String one(Map<String, List<String>> p, String name) {
		List<String> values = p.get(name);
		return values == null ? null : values.get(0);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	private static boolean sameDimensions(String a, String b) {
		return b != null && new TreeSet<>(Arrays.asList(a.trim().split("x"))).equals(new TreeSet<>(Arrays.asList(b.trim().split("x"))));
	}

	private static String md5(byte[] bytes) throws NoSuchAlgorithmException {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void element(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	/** A distribution status answer: SUCCESS for a 2xx status, else FAILURE with the error code. */
	private static void status(HttpExchange ex, int status, String errorCode) throws IOException {
		xml(ex, status, status < 300 ? "<result status=\"SUCCESS\"/>" : "<result status=\"FAILURE\" errorCode=\"" + errorCode + "\"/>");
	}

	private static void xml(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
