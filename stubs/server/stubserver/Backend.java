// Stand-in for the servers the app calls (see StubServer): the in-memory state seeded from
// server.json, and the answer to each request, computed from that request and this state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Backend {

	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private static final String LEVEL_TYPE = "wordsinapic-norge:level";
	private static final String COMPLETE = "wordsinapic-norge:complete";

	/** The answer to one request. */
	static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		String location;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply json(int status, Object json) {
			return new Reply(status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	// The shape of server.json
	static final class Seed {
		Map<String, List<Level>> levels = new HashMap<>();
		JsonObject ad_settings = new JsonObject();
		List<JsonObject> sponsored_images = new ArrayList<>();
		Map<String, String> ad_pages = new HashMap<>();
		List<App> apps = new ArrayList<>();
		Map<String, String> ad_zones = new HashMap<>();
		Map<String, String> evvario_consumers = new HashMap<>();
		List<User> users = new ArrayList<>();
		List<Player> players = new ArrayList<>();
	}

	static final class Level {
		int level;
		String word1, word2, word3, image;
		long unlock_time;
	}

	static final class App {
		String name, image, url;
	}

	static final class User {
		long id;
		String facebook_id, third_party_id, email;
		int coins;
		Map<String, Integer> levels = new LinkedHashMap<>();
	}

	static final class Player {
		String id, name, email, third_party_id, access_token, picture;
		boolean installed;
		List<String> friends = new ArrayList<>();
		List<Integer> completed_levels = new ArrayList<>();
		/** Completed-level actions, newest first: {action id, level object id, publish time}. */
		transient List<String[]> actions = new ArrayList<>();
	}

	static final class Installation {
		final Map<String, String> fields = new LinkedHashMap<>();
		Long userId;
		final List<String> gcmTokens = new ArrayList<>();
	}

	private final File images;
	private final Seed seed;
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Installation> installations = new HashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	/** Level object id to its URL and level number, and URL to object id. */
	private final Map<String, Object[]> levelObjects = new HashMap<>();
	private final Map<String, String> levelObjectIds = new HashMap<>();
	private final Map<String, String[]> appRequests = new LinkedHashMap<>();
	private final List<Map<String, String>> sponsoredResults = new ArrayList<>();
	/** Session token to its consumer key. */
	private final Map<String, String> sessionTokens = new HashMap<>();
	private long nextId = 7000000001L;
	private long nextUserId = 1;

	private Backend(File dataDir, Seed seed) {
		this.images = new File(dataDir, "images");
		this.seed = seed;
		for (User user : seed.users) {
			users.put(user.id, user);
			nextUserId = Math.max(nextUserId, user.id + 1);
		}
		for (Player player : seed.players) {
			players.put(player.id, player);
		}
		for (Player player : seed.players) {
			// completed_levels is newest first; posting oldest first keeps that order
			for (int i = player.completed_levels.size() - 1; i >= 0; i--) {
				postLevel(player, "http://www.puzzle-host.example/level.php?level=" + player.completed_levels.get(i));
			}
		}
	}

	static Backend load(String dataDir) {
		try {
			String json = new String(Files.readAllBytes(new File(dataDir, "server.json").toPath()), StandardCharsets.UTF_8);
			return new Backend(new File(dataDir), gson.fromJson(json, Seed.class));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + dataDir + "/server.json", e);
		}
	}

	Reply answer(String host, String method, String path, Map<String, String> params, String body, String authorization) {
		if (path.startsWith("/images/")) {
			return image(path.substring("/images/".length()));
		}
		switch (host) {
		case "api.puzzle-host.example":
			return puzzleHost(path, params);
		case "api.levels.example":
			return levels(path, params);
		case "api.puzzleapp.example":
			return puzzleApp(path, params);
		case "sdk.adserver.example":
			return adServer(method, path, params, body, authorization);
		case "graph.facebook.com":
			return graph(method, path, params);
		default:
			return Reply.text(404, "Unknown host " + host);
		}
	}

	// ---- api.puzzle-host.example: the game's backend ----

	private Reply puzzleHost(String path, Map<String, String> p) {
		String deviceId = p.get("device_id");
		switch (path) {
		case "/save-install.php": {
			if (deviceId == null) {
				return error("Missing device_id");
			}
			installation(deviceId).fields.putAll(p);
			return success();
		}
		case "/set-installation-user.php": {
			User user = users.get(parseLong(p.get("user_id")));
			if (deviceId == null || user == null) {
				return error("Unknown installation or user");
			}
			installation(deviceId).userId = user.id;
			return success();
		}
		case "/register-gcm-token.php":
		case "/unregister-gcm-token.php": {
			String token = p.get("gcm_token");
			if (deviceId == null || token == null) {
				return error("Missing device_id or gcm_token");
			}
			List<String> tokens = installation(deviceId).gcmTokens;
			tokens.remove(token);
			if (path.startsWith("/register")) {
				tokens.add(token);
			}
			return success();
		}
		case "/user-login.php": {
			User user = userByFacebookId(p.get("facebook_id"));
			return user == null ? error("User not found") : userReply(user);
		}
		case "/sign-up.php": {
			String facebookId = p.get("facebook_id");
			if (facebookId == null || facebookId.isEmpty()) {
				return error("Missing facebook_id");
			}
			if (userByFacebookId(facebookId) != null) {
				return error("User already exists");
			}
			User user = new User();
			user.id = nextUserId++;
			user.facebook_id = facebookId;
			user.third_party_id = p.get("third_party_id");
			user.email = p.get("email");
			user.coins = (int) parseLong(p.get("coins"));
			if (p.get("levels") != null) {
				user.levels.putAll(gson.<Map<String, Integer>>fromJson(p.get("levels"),
						new TypeToken<Map<String, Integer>>() {}.getType()));
			}
			users.put(user.id, user);
			return userReply(user);
		}
		case "/increase-coins.php":
		case "/set-level.php": {
			Installation installation = installations.get(deviceId);
			User user = installation == null || installation.userId == null ? null : users.get(installation.userId);
			if (user == null) {
				return error("No user for this installation");
			}
			if (path.equals("/increase-coins.php")) {
				user.coins += (int) parseLong(p.get("amount"));
			} else {
				user.levels.put(p.get("language_code"), (int) parseLong(p.get("level")));
			}
			return userReply(user);
		}
		case "/ads/settings.php":
			return Reply.json(200, seed.ad_settings);
		default:
			return Reply.text(404, "Not found");
		}
	}

	private Installation installation(String deviceId) {
		return installations.computeIfAbsent(deviceId, id -> new Installation());
	}

	User userByFacebookId(String facebookId) {
		for (User user : users.values()) {
			if (user.facebook_id.equals(facebookId)) {
				return user;
			}
		}
		return null;
	}

	String installationFacebookId(String deviceId) {
		Installation installation = installations.get(deviceId);
		User user = installation == null || installation.userId == null ? null : users.get(installation.userId);
		return user == null ? null : user.facebook_id;
	}

	List<String> gcmTokens(String deviceId) {
		Installation installation = installations.get(deviceId);
		return installation == null ? new ArrayList<String>() : new ArrayList<String>(installation.gcmTokens);
	}

	private Reply userReply(User user) {
		JsonObject json = new JsonObject();
		json.addProperty("success", true);
		json.add("user", gson.toJsonTree(user));
		return Reply.json(200, json);
	}

	private static Reply success() {
		JsonObject json = new JsonObject();
		json.addProperty("success", true);
		return Reply.json(200, json);
	}

	private static Reply error(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("error", message);
		return Reply.json(200, json);
	}

	// ---- api.levels.example: levels and their pictures ----

	private Reply levels(String path, Map<String, String> p) {
		List<Level> levels = seed.levels.getOrDefault(p.get("language_code"), new ArrayList<Level>());
		if (path.equals("/get-android-max-level.php")) {
			int max = 0;
			for (Level level : levels) {
				max = Math.max(max, level.level);
			}
			JsonObject json = new JsonObject();
			json.addProperty("max_level", max);
			return Reply.json(200, json);
		}
		if (path.equals("/get-level.php")) {
			long number = parseLong(p.get("level"));
			for (Level level : levels) {
				if (level.level == number) {
					JsonObject json = new JsonObject();
					json.addProperty("level", level.level);
					json.addProperty("image_url", "https://api.levels.example/images/" + level.image);
					json.addProperty("word1", level.word1);
					json.addProperty("word2", level.word2);
					json.addProperty("word3", level.word3);
					json.addProperty("unlock_time", level.unlock_time);
					return Reply.json(200, json);
				}
			}
			return error("Level not found");
		}
		return Reply.text(404, "Not found");
	}

	// ---- api.puzzleapp.example: sponsored images, ad pages, promoted apps ----

	private Reply puzzleApp(String path, Map<String, String> p) {
		switch (path) {
		case "/get-sponsored-images.php":
			for (JsonObject image : seed.sponsored_images) {
				if (image.get("language_code").getAsString().equals(p.get("language_code"))) {
					JsonObject json = image.deepCopy();
					json.remove("language_code");
					json.addProperty("image_url", "https://api.puzzleapp.example/images/" + json.remove("image").getAsString());
					json.addProperty("background_image_url",
							"https://api.puzzleapp.example/images/" + json.remove("background_image").getAsString());
					return Reply.json(200, json);
				}
			}
			return error("No sponsored image");
		case "/save-sponsored-image-results.php":
			for (JsonObject image : seed.sponsored_images) {
				if (image.get("id").getAsString().equals(p.get("sponsored_image_id"))) {
					sponsoredResults.add(p);
					return success();
				}
			}
			return error("Unknown sponsored image");
		case "/ad.php": {
			String id = p.get("id");
			String page = id == null ? null : seed.ad_pages.get(id);
			return Reply.html(page != null ? page : "No ad found");
		}
		case "/apps.json": {
			JsonArray apps = new JsonArray();
			for (App app : seed.apps) {
				JsonObject json = new JsonObject();
				json.addProperty("name", app.name);
				json.addProperty("image", "https://api.puzzleapp.example/images/" + app.image);
				json.addProperty("url", app.url);
				apps.add(json);
			}
			return Reply.json(200, apps);
		}
		case "/apps.txt": {
			StringBuilder text = new StringBuilder();
			for (App app : seed.apps) {
				text.append(app.name).append(": ").append(app.url).append('\n');
			}
			return Reply.text(200, text.toString());
		}
		default:
			return Reply.text(404, "Not found");
		}
	}

	// ---- sdk.adserver.example: ads and ad sessions ----

	private Reply adServer(String method, String path, Map<String, String> p, String body, String authorization) {
		if (path.equals("/ad")) {
			String ad = seed.ad_zones.get(p.get("zone"));
			return Reply.html(ad != null ? ad : "");
		}
		if (!path.equals("/sessions") || !method.equals("POST")) {
			return Reply.text(404, "Not found");
		}
		// The Authorization header is the URL-encoded parameter string; the signature covers the
		// URL-encoded parameters before "&auth_signature=".
		String header = authorization == null ? "" : URLDecoder.decode(authorization, StandardCharsets.UTF_8);
		Map<String, String> auth = StubServer.parse(header);
		String token;
		int status;
		if (auth.containsKey("auth_token")) {
			token = auth.get("auth_token");
			if (!sessionTokens.containsKey(token)) {
				return Reply.text(401, "Unknown token");
			}
			status = 200;
		} else {
			int at = header.indexOf("&auth_signature=");
			String consumerKey = auth.get("auth_consumer_key");
			String secret = consumerKey == null ? null : seed.evvario_consumers.get(consumerKey);
			if (at < 0 || secret == null
					|| !hmacSha1(consumerKey + secret, rfc3986(header.substring(0, at))).equals(auth.get("auth_signature"))) {
				return Reply.text(401, "Invalid signature");
			}
			token = UUID.randomUUID().toString().replace("-", "");
			sessionTokens.put(token, consumerKey);
			status = 201;
		}
		// The session comes back with its events taken, a token and a pipe
		JsonObject session = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
		session.add("e", new JsonObject());
		JsonObject authJson = new JsonObject();
		authJson.addProperty("token", token);
		session.add("auth", authJson);
		JsonObject v1 = new JsonObject();
		v1.addProperty("b", "https://sdk.adserver.example/ad");
		v1.addProperty("i", sessionTokens.get(token));
		JsonObject pipe = new JsonObject();
		pipe.add("v1", v1);
		session.add("pipe", pipe);
		return Reply.json(status, session);
	}

	private static String rfc3986(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String hmacSha1(String key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return String.format("%040x", new BigInteger(1, mac.doFinal(message.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- graph.facebook.com: the Facebook Graph ----

	private Reply graph(String method, String path, Map<String, String> p) {
		String[] parts = path.substring(1).split("/");
		Player me = null;
		for (Player player : players.values()) {
			// The caller is known only by the access_token query parameter; the authorization
			// value that answer receives is never passed here, whereas the Graph API also accepts
			// the token in an Authorization header.
			if (player.access_token != null && player.access_token.equals(p.get("access_token"))) {
				me = player;
			}
		}
		Player user = parts[0].equals("me") ? me : players.get(parts[0]);
		if (parts.length == 2 && parts[1].equals("picture") && user != null) {
			return picture(user, "false".equals(p.get("redirect")));
		}
		if (me == null) {
			return graphError(190, "OAuthException", "Invalid OAuth access token.");
		}
		if (parts.length == 1 && user == null && levelObjects.containsKey(parts[0])) {
			return Reply.json(200, levelObject(parts[0]));
		}
		if (user == null || user != me && !friends(me, user)) {
			return graphError(100, "GraphMethodException", "Unsupported " + method.toLowerCase() + " request.");
		}
		String edge = parts.length == 2 ? parts[1] : "";
		if (parts.length == 1 && method.equals("GET")) {
			return Reply.json(200, profile(user, user == me, p.get("fields")));
		}
		if (edge.equals("friends") && method.equals("GET")) {
			JsonArray data = new JsonArray();
			for (Player friend : players.values()) {
				if (friend != user && friends(user, friend)) {
					JsonObject json = new JsonObject();
					json.addProperty("id", friend.id);
					json.addProperty("name", friend.name);
					if (friend.installed) {
						json.addProperty("installed", true);
					}
					data.add(json);
				}
			}
			return data(data);
		}
		if (edge.equals(COMPLETE) && method.equals("GET")) {
			JsonArray data = new JsonArray();
			for (String[] action : user.actions) {
				JsonObject json = new JsonObject();
				json.addProperty("id", action[0]);
				json.addProperty("type", COMPLETE);
				json.addProperty("publish_time", action[2]);
				JsonObject actionData = new JsonObject();
				actionData.add("level", levelObject(action[1]));
				json.add("data", actionData);
				data.add(json);
			}
			return data(data);
		}
		if (edge.equals(COMPLETE) && method.equals("POST") && user == me) {
			String url = p.get("level");
			if (url == null || parseLong(StubServer.parse(url.replaceFirst("^[^?]*\\?", "")).get("level")) <= 0) {
				return graphError(100, "OAuthException", "(#100) Invalid level object: " + url);
			}
			JsonObject json = new JsonObject();
			json.addProperty("id", postLevel(me, url));
			return Reply.json(200, json);
		}
		if (edge.equals("apprequests") && method.equals("POST") && user == me) {
			JsonArray to = new JsonArray();
			for (String id : (p.getOrDefault("to", "")).split(",")) {
				Player friend = players.get(id.trim());
				if (friend == null || !friends(me, friend)) {
					return graphError(100, "OAuthException", "(#100) Invalid recipient: " + id);
				}
				to.add(friend.id);
			}
			String requestId = String.valueOf(nextId++);
			appRequests.put(requestId, new String[] { me.id, p.get("to"), p.get("message") });
			JsonObject json = new JsonObject();
			json.addProperty("request", requestId);
			json.add("to", to);
			return Reply.json(200, json);
		}
		return graphError(100, "GraphMethodException", "Unsupported " + method.toLowerCase() + " request.");
	}

	private boolean friends(Player a, Player b) {
		return a.friends.contains(b.id) || b.friends.contains(a.id);
	}

	private JsonObject profile(Player player, boolean self, String fields) {
		JsonObject all = new JsonObject();
		all.addProperty("id", player.id);
		all.addProperty("name", player.name);
		if (self) {
			all.addProperty("email", player.email);
			all.addProperty("third_party_id", player.third_party_id);
		}
		if (fields == null) {
			return all;
		}
		JsonObject json = new JsonObject();
		json.addProperty("id", player.id);
		for (String field : fields.split(",")) {
			if (all.has(field.trim())) {
				json.add(field.trim(), all.get(field.trim()));
			}
		}
		return json;
	}

	private Reply picture(Player player, boolean asJson) {
		String url = "https://graph.facebook.com/images/" + (player.picture != null ? player.picture : "silhouette.png");
		if (!asJson) {
			Reply reply = new Reply(302, "text/plain", new byte[0]);
			reply.location = url;
			return reply;
		}
		JsonObject json = new JsonObject();
		json.addProperty("is_silhouette", player.picture == null);
		json.addProperty("url", url);
		JsonObject wrapper = new JsonObject();
		wrapper.add("data", json);
		return Reply.json(200, wrapper);
	}

	/** Records a completed level for the player; the level object is shared by all posts of one URL. */
	private String postLevel(Player player, String url) {
		String objectId = levelObjectIds.get(url);
		if (objectId == null) {
			objectId = String.valueOf(nextId++);
			int level = (int) parseLong(StubServer.parse(url.replaceFirst("^[^?]*\\?", "")).get("level"));
			levelObjects.put(objectId, new Object[] { url, level });
			levelObjectIds.put(url, objectId);
		}
		String actionId = String.valueOf(nextId++);
		player.actions.add(0, new String[] { actionId, objectId, Instant.now().toString() });
		return actionId;
	}

	List<Integer> postedLevels(String facebookId) {
		List<Integer> levels = new ArrayList<Integer>();
		Player player = players.get(facebookId);
		if (player != null) {
			for (String[] action : player.actions) {
				levels.add((Integer) levelObjects.get(action[1])[1]);
			}
		}
		return levels;
	}

	private JsonObject levelObject(String id) {
		Object[] object = levelObjects.get(id);
		JsonObject json = new JsonObject();
		json.addProperty("id", id);
		json.addProperty("url", (String) object[0]);
		json.addProperty("type", LEVEL_TYPE);
		json.addProperty("title", "Level " + object[1]);
		JsonObject data = new JsonObject();
		data.addProperty("level", (Integer) object[1]);
		json.add("data", data);
		return json;
	}

	private static Reply data(JsonArray data) {
		JsonObject json = new JsonObject();
		json.add("data", data);
		return Reply.json(200, json);
	}

	private static Reply graphError(int code, String type, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		error.addProperty("type", type);
		error.addProperty("code", code);
		JsonObject json = new JsonObject();
		json.add("error", error);
		return Reply.json(400, json);
	}

	// ---- shared ----

	private Reply image(String name) {
		File file = new File(images, name);
		if (name.contains("/") || !file.isFile()) {
			return Reply.text(404, "No image " + name);
		}
		try {
			return new Reply(200, "image/png", Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return Reply.text(500, e.toString());
		}
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
