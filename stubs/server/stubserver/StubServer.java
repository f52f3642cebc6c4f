// Stand-in for the servers the app calls: the game's backend (api.puzzle-host.example), the levels
// server (api.levels.example), the sponsored images and promoted apps (api.puzzleapp.example), the
// ad server and its sessions (sdk.adserver.example) and the Facebook Graph (graph.facebook.com).
// One HTTPS server on 127.0.0.1:443 (System property stub.address may name another loopback
// address) plays all five; the JVM reaches it through the hosts file
// stubs/hosts (-Djdk.net.hosts.file) and trusts its self-signed certificate (-Djavax.net.ssl.trustStore).
// The answers are computed by Backend from the request and from state seeded from stubs/data/server.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts once per JVM. Robolectric loads test classes again in each sandbox, so a copy of this
 * class outside the system class loader hands every call on to the system class loader's copy,
 * which owns the one server and its state.
 */
public class StubServer {

	private static final String PASSWORD = "changeit";
	private static final Object lock = new Object();
	private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private static StubServer instance;
	private static Backend backend;

	/** Starts the server (once per JVM) and seeds its state, unless it already runs. */
	public static synchronized StubServer start() {
		if (home() != StubServer.class) {
			delegate("start");
			return new StubServer();
		}
		if (instance == null) {
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
					keyStore.load(in, PASSWORD.toCharArray());
				}
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(keyStore, PASSWORD.toCharArray());
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(keys.getKeyManagers(), null, null);

				reset();
				HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), 443), 50);
				server.setHttpsConfigurator(new HttpsConfigurator(ssl));
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
				server.createContext("/", StubServer::handle);
				server.start();
				instance = new StubServer();
			} catch (Exception e) {
				throw new IllegalStateException("Stub server could not start", e);
			}
		}
		return instance;
	}

	/** Seeds the state again from server.json in the folder of System property stub.data. */
	public static void reset() {
		if (home() != StubServer.class) {
			delegate("reset");
			return;
		}
		Backend seeded = Backend.load(System.getProperty("stub.data", "stubs/data"));
		synchronized (lock) {
			backend = seeded;
		}
	}

	/** Runs the server on its own until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stub server on https://" + address() + ":443 for api.puzzle-host.example, api.levels.example, "
				+ "api.puzzleapp.example, sdk.adserver.example and graph.facebook.com");
		new CountDownLatch(1).await();
	}

	private static String address() {
		return System.getProperty("stub.address", "127.0.0.1");
	}

	/** Requests seen since the start: "HOST PATH?QUERY", or for a POST "HOST PATH BODY". */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		if (home() != StubServer.class) {
			return (List<String>) delegate("requests");
		}
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** The coins of the backend user with this Facebook id, or -1 when there is no such user. */
	public static int userCoins(String facebookId) {
		if (home() != StubServer.class) {
			return (Integer) delegate("userCoins", facebookId);
		}
		synchronized (lock) {
			Backend.User user = backend.userByFacebookId(facebookId);
			return user == null ? -1 : user.coins;
		}
	}

	/** The level the backend user with this Facebook id has for a language, 0 when none, -1 without user. */
	public static int userLevel(String facebookId, String languageCode) {
		if (home() != StubServer.class) {
			return (Integer) delegate("userLevel", facebookId, languageCode);
		}
		synchronized (lock) {
			Backend.User user = backend.userByFacebookId(facebookId);
			return user == null ? -1 : user.levels.getOrDefault(languageCode, 0);
		}
	}

	/** The Facebook id of the user an installation is linked to, or null. */
	public static String installationUser(String deviceId) {
		if (home() != StubServer.class) {
			return (String) delegate("installationUser", deviceId);
		}
		synchronized (lock) {
			return backend.installationFacebookId(deviceId);
		}
	}

	/** The push tokens registered for an installation. */
	@SuppressWarnings("unchecked")
	public static List<String> gcmTokens(String deviceId) {
		if (home() != StubServer.class) {
			return (List<String>) delegate("gcmTokens", deviceId);
		}
		synchronized (lock) {
			return backend.gcmTokens(deviceId);
		}
	}

	/** The level numbers a Facebook player has posted as completed, newest first. */
	@SuppressWarnings("unchecked")
	public static List<Integer> postedLevels(String facebookId) {
		if (home() != StubServer.class) {
			return (List<Integer>) delegate("postedLevels", facebookId);
		}
		synchronized (lock) {
			return backend.postedLevels(facebookId);
		}
	}

	private static void handle(HttpExchange exchange) {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String method = exchange.getRequestMethod();
			log.add(host + " " + path + (query != null ? "?" + query : "")
					+ ("POST".equals(method) && !body.isEmpty() ? " " + body : ""));

			Map<String, String> params = parse(query);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
				params.putAll(parse(body));
			}
			Backend.Reply reply;
			synchronized (lock) {
				reply = backend.answer(host, method, path, params, body,
						exchange.getRequestHeaders().getFirst("Authorization"));
			}
			send(exchange, reply);
		} catch (Throwable t) {
			t.printStackTrace();
			send(exchange, Backend.Reply.text(500, "Stub server error: " + t));
		}
	}

	private static void send(HttpExchange exchange, Backend.Reply reply) {
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			if (reply.location != null) {
				exchange.getResponseHeaders().set("Location", reply.location);
			}
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	/** Form or query fields; a second "?" also separates fields (a parameter appended to a query URL). */
	static Map<String, String> parse(String text) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return fields;
		}
		for (String pair : text.split("[&?]")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** The system class loader's copy of this class, or this one when that loader does not see it. */
	private static Class<?> home() {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (StubServer.class.getClassLoader() == system) {
			return StubServer.class;
		}
		try {
			return Class.forName(StubServer.class.getName(), true, system);
		} catch (ClassNotFoundException e) {
			return StubServer.class;
		}
	}

	private static Object delegate(String name, String... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			Method method = home().getMethod(name, types);
			return method.invoke(null, (Object[]) args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
