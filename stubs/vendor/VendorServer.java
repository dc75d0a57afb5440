/*
 * A stand-in for the vendor's servers (user centre, mobile proxy, WeChat relay) plus a visitor
 * side for runs and tests, served over HTTPS with the build's self-signed certificate
 * (target/vendor-tls.p12). Data comes from vendor.properties; all state is kept in memory.
 */
package vendor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.ixvelio.kf.utils.CyptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VendorServer {

	/** The literal ChatActivity signs WeChat messages with. */
	private static final String SIGNATURETOKEY = "YOUR_SIGNATURE_KEY";
	/** The keys vget answers, in Visitor.parse order. */
	private static final String[] VGET = { "name", "telephonenumber", "visitorid", "websiteid", "identity", "ischat",
			"mobilephone", "faxnumber", "qq", "msn", "email", "address", "company", "remarks", "wangwang", "visitpage",
			"pagename", "visitorip", "referece", "keyword", "state", "area1", "comtimes", "vistimes", "intime" };
	private static final Set<String> INTS = Set.of("visitorid", "websiteid", "identity", "ischat", "state",
			"comtimes", "vistimes", "intime", "companyid");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	record Clerk(String password, int uid, int id, int company, String name, String username, String nickname,
			int state) {
	}

	static class Sess {
		final int uid;
		boolean replaced;
		final List<Object> queue = new ArrayList<>();

		Sess(int uid) {
			this.uid = uid;
		}
	}

	/** An error answer {"err":code,"msg":…}. */
	static class Err extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Err(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final Properties props;
	private final Map<String, Clerk> accounts = new HashMap<>();
	private final Map<Integer, Clerk> clerks = new HashMap<>();
	private final Map<Integer, Map<String, Object>> visitors = new HashMap<>();
	private final Map<Integer, List<String>> inboxes = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, Sess> sessions = new HashMap<>();
	private final Map<Integer, String> current = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int commandId;

	/**
	 * Starts the server on 127.0.0.1:443 once per JVM, and has this JVM's clients trust its
	 * certificate; returns quietly if the port is taken.
	 */
	public static void start() {
		// A System property, since each Robolectric sandbox has its own copy of this class.
		if (System.getProperties().putIfAbsent("vendor.server.started", "true") != null)
			return;
		try {
			SSLContext tls = tls();
			SSLContext.setDefault(tls);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			VendorServer vendor = new VendorServer(load());
			server.createContext("/", vendor::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "vendor-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread inherits daemon status from the thread that starts it.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			// Another server already answers on port 443.
		} catch (IOException | InterruptedException | GeneralSecurityException e) {
			System.getProperties().remove("vendor.server.started");
			throw new IllegalStateException(e);
		}
	}

	/** TLS with the key pair that the build makes, whose certificate is also the one trusted. */
	private static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] password = "vendor-stub".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/vendor-tls.p12")) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}

	private static Properties load() throws IOException {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream("stubs/vendor.properties"), UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private VendorServer(Properties p) {
		props = p;
		for (String a : p.getProperty("clerks").split(",")) {
			String k = "clerk." + a.trim() + ".";
			Clerk c = new Clerk(p.getProperty(k + "password"), integer(p, k + "uid"), integer(p, k + "clerkid"),
					integer(p, k + "companyid"), p.getProperty(k + "name"), p.getProperty(k + "username"),
					p.getProperty(k + "nickname"), integer(p, k + "state"));
			accounts.put(a.trim(), c);
			clerks.put(c.uid(), c);
		}
		for (String id : p.getProperty("visitors").split(",")) {
			Map<String, Object> v = new HashMap<>();
			for (String key : INTS)
				v.put(key, integer(p, "visitor." + id.trim() + "." + key));
			for (String key : VGET)
				v.putIfAbsent(key, p.getProperty("visitor." + id.trim() + "." + key, ""));
			v.put("visitorid", Integer.parseInt(id.trim()));
			visitors.put(Integer.parseInt(id.trim()), v);
			inboxes.put(Integer.parseInt(id.trim()), new ArrayList<>());
		}
	}

	private static int integer(Properties p, String key) {
		String s = p.getProperty(key, "").trim();
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private void handle(HttpExchange ex) throws IOException {
		Object reply;
		try {
			Map<String, String> f = "GET".equals(ex.getRequestMethod()) ? query(ex.getRequestURI().getRawQuery())
					: form(ex);
			// System property stub.fail names a mobile-proxy command that answers as a server that is down.
			if (f.containsKey("c") && f.get("c").equals(System.getProperty("stub.fail"))) {
				ex.sendResponseHeaders(503, -1);
				ex.close();
				return;
			}
			synchronized (this) {
				reply = switch (ex.getRequestURI().getPath()) {
				case "/api/api.action.php" -> userCentre(f);
				case "/mobileclient/index.php" -> mobile(f);
				case "/kf/wechat/client.php" -> wechat(f);
				case "/visitor" -> visitorSide(f);
				default -> throw new Err(4, "unknown path");
				};
			}
		} catch (Err e) {
			reply = answer("err", e.code, "msg", e.getMessage());
		} catch (RuntimeException e) {
			reply = answer("err", 4, "msg", "server error: " + e);
		}
		boolean text = reply instanceof String;
		byte[] out = (text ? (String) reply : json(reply)).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", (text ? "text/plain" : "application/json") + "; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	// ---- user centre

	private String userCentre(Map<String, String> f) {
		String xml;
		try {
			String action = decode(f, "myaction"), user = decode(f, "qyusername"), pwd = decode(f, "qypassword");
			Clerk c = accounts.get(user);
			if (!CyptoUtils.getDataSign("myaction" + action + "qypassword" + pwd + "qyusername" + user)
					.equals(f.get("sign")))
				xml = failure("bad signature");
			else if (!"login".equals(action))
				xml = failure("unknown action");
			else if (c == null)
				xml = failure("unknown account");
			else if (!CyptoUtils.MD5(c.password()).equals(pwd))
				xml = failure("wrong password");
			else {
				String token = randomId();
				tokens.put(token, c.uid());
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><qycn><errorInfo no=\"1\" message=\"ok\"/><login tokenkey=\""
						+ escape(token) + "\" uid=\"" + c.uid() + "\" cid=\"" + c.company() + "\" uactived=\"1\"/></qycn>";
			}
		} catch (RuntimeException e) {
			xml = failure("bad request");
		}
		return CyptoUtils.authentication(xml, true, "");
	}

	private static String decode(Map<String, String> f, String name) {
		return CyptoUtils.authentication(need(f, name), false, "");
	}

	private static String failure(String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><qycn><errorInfo no=\"0\" message=\"" + escape(message)
				+ "\"/></qycn>";
	}

	// ---- mobile proxy

	private Object mobile(Map<String, String> f) {
		switch (f.getOrDefault("c", "")) {
		case "login": {
			Clerk c = byToken(f, true);
			String sid = randomId(), old = current.put(c.uid(), sid);
			if (old != null && sessions.containsKey(old))
				sessions.get(old).replaced = true;
			sessions.put(sid, new Sess(c.uid()));
			return answer("err", 0, "sessionid", sid, "servertime", now());
		}
		case "cget": {
			Clerk c = byToken(f, true);
			return answer("err", 0, "id", c.id(), "userid", c.uid(), "name", c.name(), "username", c.username(),
					"nickname", c.nickname(), "state", c.state());
		}
		case "pulse": {
			Sess s = session(f);
			List<Object> message = new ArrayList<>(s.queue);
			s.queue.clear();
			return answer("err", 0, "message", message);
		}
		case "vget": {
			Map<String, Object> v = visitor(f, byToken(f, false));
			Map<String, Object> out = answer("err", 0);
			for (String key : VGET)
				out.put(key, v.get(key));
			return out;
		}
		case "valter": {
			Map<String, Object> v = visitor(f, byToken(f, true));
			if (f.containsKey("identity"))
				v.put("identity", number(f, "identity"));
			for (String key : new String[] { "name", "mobilephone", "qq", "email", "remarks" })
				if (f.containsKey(key))
					v.put(key, f.get(key));
			return answer("err", 0);
		}
		case "valterstate": {
			Clerk c = byToken(f, true);
			if (number(f, "clerkid") != c.id())
				throw new Err(4, "clerk id does not match the user");
			visitor(f, c).put("state", number(f, "state"));
			return answer("err", 0);
		}
		case "msg": {
			Sess s = session(f);
			Map<String, Object> v = visitor(f, clerks.get(s.uid));
			int visitorid = number(f, "visitorid");
			if (number(f, "code") != s.uid * 2 + visitorid / 1000 + 2791235)
				throw new Err(4, "bad code");
			inboxes.get(visitorid).add("msg\t" + need(f, "content"));
			return answer("err", 0);
		}
		case "signout": {
			Sess s = session(f);
			byToken(f, true);
			sessions.remove(f.get("sessionid"));
			current.remove(s.uid, f.get("sessionid"));
			tokens.remove(f.get("token"));
			return answer("err", 0);
		}
		case "version": {
			String code = System.getProperty("stub.version");
			if (code != null)
				return answer("err", 0, "version", Integer.parseInt(code.trim()), "versionName",
						System.getProperty("stub.versionName", "9.9.9"), "updateurl",
						props.getProperty("version.updateurl"), "updateLog", props.getProperty("version.updatelog"));
			return answer("err", 0, "version", integer(props, "version.code"), "versionName",
					props.getProperty("version.name"), "updateurl", props.getProperty("version.updateurl"), "updateLog",
					props.getProperty("version.updatelog"));
		}
		default:
			throw new Err(4, "unknown command");
		}
	}

	/** The clerk of the token; with user, the token must belong to field userid. */
	private Clerk byToken(Map<String, String> f, boolean user) {
		Integer uid = tokens.get(f.get("token"));
		if (uid == null || user && uid != number(f, "userid"))
			throw new Err(1, "bad token");
		return clerks.get(uid);
	}

	private Sess session(Map<String, String> f) {
		Sess s = sessions.get(f.get("sessionid"));
		if (s == null || s.uid != number(f, "userid"))
			throw new Err(2, "bad session");
		if (s.replaced)
			throw new Err(3, "signed in elsewhere");
		return s;
	}

	/** Field visitorid, which must be a visitor of the clerk's company. */
	private Map<String, Object> visitor(Map<String, String> f, Clerk c) {
		Map<String, Object> v = visitors.get(number(f, "visitorid"));
		if (v == null)
			throw new Err(4, "unknown visitor");
		if ((int) v.get("companyid") != c.company())
			throw new Err(4, "visitor of another company");
		return v;
	}

	// ---- WeChat relay

	private Object wechat(Map<String, String> f) {
		int clerkid = number(f, "clerkid"), companyid = number(f, "companyid");
		int visitorid = number(f, "visitorid"), websiteid = number(f, "websiteid");
		String content = need(f, "msgcontent");
		if (!CyptoUtils.MD5((clerkid + companyid) + SIGNATURETOKEY + visitorid + websiteid).equals(f.get("signature")))
			throw new Err(1, "bad signature");
		Map<String, Object> v = visitors.get(visitorid);
		if (v == null || (int) v.get("companyid") != companyid || (int) v.get("ischat") != 6)
			throw new Err(4, "not a WeChat visitor of this company");
		inboxes.get(visitorid).add("wechat\t" + content);
		return answer("err", 0);
	}

	// ---- visitor side

	private Object visitorSide(Map<String, String> q) {
		int id = number(q, "id");
		Map<String, Object> v = visitors.get(id);
		if (v == null)
			throw new Err(4, "unknown visitor");
		switch (q.getOrDefault("do", "")) {
		case "open":
			v.put("state", 1);
			v.put("intime", now());
			queue(v, "SESSOPEN", "");
			break;
		case "say":
			queue(v, "TEXTMSG", "<m t=\"" + escape(need(q, "text")) + "\"/>");
			break;
		case "close":
			queue(v, "SESSCLOS", "");
			break;
		case "inbox":
			StringBuilder sb = new StringBuilder();
			for (String line : inboxes.get(id))
				sb.append(line.replaceAll("\r\n|[\r\n]", " ")).append('\n');
			return sb.toString();
		default:
			throw new Err(4, "unknown do");
		}
		return answer("err", 0);
	}

	/** Queues a command from visitor v for every current session of its company's clerks. */
	private void queue(Map<String, Object> v, String name, String content) {
		for (String sid : current.values()) {
			Sess s = sessions.get(sid);
			if (s != null && clerks.get(s.uid).company() == (int) v.get("companyid"))
				s.queue.add(answer("commandName", name, "commandTime", now(), "content", content, "id", ++commandId,
						"receiverId", s.uid, "senderId", v.get("visitorid"), "type", "1"));
		}
	}

	// ---- helpers

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data"))
			return query(new String(body, UTF_8));
		// Parts: "--boundary", headers naming the field, a blank line, the UTF-8 value.
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Map<String, String> f = new HashMap<>();
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int blank = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(part);
			if (blank < 0 || !m.find() || m.start() > blank)
				continue;
			String value = part.substring(blank + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			f.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
		}
		return f;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> f = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty())
					f.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		return f;
	}

	private static String need(Map<String, String> f, String name) {
		String v = f.get(name);
		if (v == null)
			throw new Err(4, "missing field " + name);
		return v;
	}

	private static int number(Map<String, String> f, String name) {
		try {
			return Integer.parseInt(need(f, name).trim());
		} catch (NumberFormatException e) {
			throw new Err(4, "bad number in " + name);
		}
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private String randomId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static Map<String, Object> answer(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;").replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}

	private static String json(Object o) {
		if (o instanceof Number)
			return o.toString();
		if (o instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof List<?> l) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			l.forEach(v -> j.add(json(v)));
			return j.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : String.valueOf(o).toCharArray())
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		return sb.append('"').toString();
	}
}
