/*
 * STAND-IN, not the real service: a small replacement for the remote API host (gapi.band.us) and
 * sign-in host (auth.band.us) that the SDK calls, written from the SDK's own callers so that its
 * jobs can run on this machine. JDK only. State lives in memory, loaded from stubs/seed.tsv.
 *
 * Run alone (as root, for port 443), from the project root:  java stubs/standin/BandApiStandIn.java
 * A JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and the trust store stubs/standin.p12.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BandApiStandIn {
	static final String PASSWORD = "standin";
	static final long TOKEN_SECONDS = 3600;
	static final int QUOTA = 10;
	// result_code values of refusals
	public static final int NOT_FOUND = 1002, INVALID_PARAMETER = 1003, NOT_PERMITTED = 20001, QUOTA_EXCEEDED = 20002;

	static class User {
		String key, name, image, inviter;
		boolean appMember, messageAllowed;
		Map<String, Integer> quota = new LinkedHashMap<>();
	}

	static class Band {
		String key, name, leader;
		boolean guild, school;
		LinkedHashSet<String> members = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
	}

	static class Refusal extends Exception {
		final int status, code;

		Refusal(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static HttpsServer server;
	static String clientId, clientSecret, fanBandKey;
	static Map<String, User> users;
	static Map<String, Band> bands;
	static Map<String, String> codes, refreshTokens;
	static Map<String, Object[]> accessTokens; // token -> {user key, expiry millis}
	/** What arrived at the message, invitation and post paths: the path plus its form. */
	public static List<Map<String, String>> received;
	static int bandCounter;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("API stand-in listening on 127.0.0.1:443 (gapi.band.us, auth.band.us)");
	}

	/** Starts the server once and (re)loads the seed data, so every caller begins from the seed. */
	public static synchronized void start() throws Exception {
		load(Paths.get("stubs", "seed.tsv").toString());
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(Paths.get("stubs", "standin.p12").toString())) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", BandApiStandIn::handle);
		server.start();
	}

	static synchronized void load(String file) throws IOException {
		users = new LinkedHashMap<>();
		bands = new LinkedHashMap<>();
		codes = new HashMap<>();
		refreshTokens = new HashMap<>();
		accessTokens = new HashMap<>();
		received = new ArrayList<>();
		bandCounter = 0;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("app")) {
				clientId = f[1];
				clientSecret = f[2];
				fanBandKey = f[3];
			} else if (f[0].equals("user")) {
				User u = new User();
				u.key = f[1];
				u.name = f[2];
				u.image = f[3];
				u.appMember = Boolean.parseBoolean(f[4]);
				u.messageAllowed = Boolean.parseBoolean(f[5]);
				u.inviter = f[6].equals("-") ? null : f[6];
				for (String kind : new String[] { "message", "invitation", "post" }) {
					u.quota.put(kind, QUOTA);
				}
				users.put(u.key, u);
			} else if (f[0].equals("band")) {
				Band b = new Band();
				b.key = f[1];
				b.name = f[2];
				b.leader = f[3];
				b.guild = Boolean.parseBoolean(f[4]);
				b.school = Boolean.parseBoolean(f[5]);
				for (String member : f[6].split(",")) {
					b.members.add(member);
				}
				bands.put(b.key, b);
			}
		}
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String raw = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
				: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parseForm(raw);
		int status = 200;
		String body;
		try {
			if (path.equals("/oauth2/authorize")) {
				exchange.getResponseHeaders().add("Location", authorize(form));
				status = 302;
				body = "";
			} else if (path.equals("/oauth2/token")) {
				body = json(token(form, raw));
			} else {
				body = json(map("result_code", 1, "result_data", api(path, form, exchange.getRequestHeaders().getFirst("Authorization"))));
			}
		} catch (Refusal r) {
			status = r.status;
			if (status == 200) {
				body = json(map("result_code", r.code, "result_data", map("message", r.getMessage())));
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"" + r.getMessage() + "\", error_description=\"" + r.getMessage() + " (stand-in)\"");
				// As RFC 6750 has it, a refused bearer token is told in the header alone.
				body = path.startsWith("/oauth2/") ? json(map("error", r.getMessage())) : "";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parseForm(String raw) {
		Map<String, String> form = new HashMap<>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Signs in a seed user (the "user" parameter, else the first) with no password page. */
	static String authorize(Map<String, String> form) {
		String redirect = form.get("redirect_uri");
		if (!clientId.equals(form.get("client_id"))) {
			return redirect + "?error=invalid_client&error_description=" + URLEncoder.encode("unknown client_id", StandardCharsets.UTF_8);
		}
		String user = form.containsKey("user") ? form.get("user") : users.keySet().iterator().next();
		String code = UUID.randomUUID().toString();
		codes.put(code, user);
		return redirect + "?code=" + code;
	}

	/** Checks the client and the signature made with its secret, then takes the code or refresh grant. */
	static Map<String, Object> token(Map<String, String> form, String raw) throws Refusal {
		if (!clientId.equals(form.get("client_id"))) {
			throw new Refusal(401, 0, "invalid_client");
		}
		int at = raw.indexOf("signature=");
		String signed = ("/oauth2/token?" + raw.substring(0, Math.max(at, 0))).replaceAll("&$", "");
		if (at < 0 || !sign(signed).equals(form.get("signature").trim())) {
			throw new Refusal(401, 0, "invalid_signature");
		}
		String user, refresh;
		if ("authorization_code".equals(form.get("grant_type"))) {
			user = codes.remove(form.get("code"));
			refresh = UUID.randomUUID().toString();
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			refresh = form.get("refresh_token");
			user = refreshTokens.get(refresh);
		} else {
			throw new Refusal(400, 0, "unsupported_grant_type");
		}
		if (user == null) {
			throw new Refusal(400, 0, "invalid_grant");
		}
		refreshTokens.put(refresh, user);
		String access = UUID.randomUUID().toString();
		accessTokens.put(access, new Object[] { user, System.currentTimeMillis() + TOKEN_SECONDS * 1000 });
		return map("access_token", access, "refresh_token", refresh, "token_type", "bearer", "user_key", user, "expired_in", TOKEN_SECONDS);
	}

	static String sign(String content) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The signed-in user of the request's access token (form field, else Bearer header). */
	static User caller(Map<String, String> form, String authorization) throws Refusal {
		String token = form.get("access_token");
		if (token == null && authorization != null && authorization.startsWith("Bearer ")) {
			token = authorization.substring(7);
		}
		Object[] entry = accessTokens.get(token);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			throw new Refusal(401, 0, "invalid_token");
		}
		form.put("access_token", token);
		return users.get(entry[0]);
	}

	static Object api(String path, Map<String, String> form, String authorization) throws Refusal {
		if (path.equals("/oauth2/invalidate_refresh_token")) {
			if (refreshTokens.remove(form.get("refresh_token")) == null) {
				throw new Refusal(200, NOT_FOUND, "unknown refresh_token");
			}
			return map("message", "refresh token invalidated");
		}
		if (path.equals("/3rd/v1/game/configs")) {
			if (!clientId.equals(form.get("client_id"))) {
				throw new Refusal(200, NOT_FOUND, "unknown client_id");
			}
			return map("client_id", clientId, "fan_band_key", fanBandKey);
		}
		User me = caller(form, authorization);
		switch (path) {
		case "/3rd/v1/check_access_token":
			long left = ((Long) accessTokens.get(form.get("access_token"))[1] - System.currentTimeMillis()) / 1000;
			return map("user_key", me.key, "expired_in", left);
		case "/3rd/v1/disconnect":
			accessTokens.values().removeIf(entry -> entry[0].equals(me.key));
			return map("message", "disconnected");
		case "/3rd/v1/profile":
			return profile(form.containsKey("user_key") ? user(form.get("user_key")) : me);
		case "/3rd/v1/me/quota":
			return me.quota;
		case "/3rd/v1/me/inviter":
			if (me.inviter == null) {
				throw new Refusal(200, NOT_FOUND, "no inviter");
			}
			return profile(users.get(me.inviter));
		case "/3rd/v1/bands":
			List<Object> mine = new ArrayList<>();
			for (Band b : bands.values()) {
				if (b.members.contains(me.key)) {
					mine.add(band(b));
				}
			}
			return map("bands", mine);
		case "/3rd/v1/members":
		case "/3rd/v1/band/members":
			List<Object> members = new ArrayList<>();
			Collection<String> keys = path.equals("/3rd/v1/members") ? bands.keySet() : List.of(required(form, "band_key").split(","));
			for (String key : keys) {
				Band b = band(key);
				if (!b.members.contains(me.key)) {
					if (path.equals("/3rd/v1/members")) {
						continue;
					}
					throw new Refusal(200, NOT_PERMITTED, "not a member of " + key);
				}
				for (String member : b.members) {
					Map<String, Object> m = profile(users.get(member));
					m.put("band_key", b.key);
					members.add(m);
				}
			}
			return map("members", members);
		case "/3rd/v1/band/request_joining":
			Band wanted = band(required(form, "band_key"));
			if (wanted.members.contains(me.key)) {
				throw new Refusal(200, INVALID_PARAMETER, "already a member");
			}
			wanted.requests.add(me.key);
			return map("message", "joining requested", "band_key", wanted.key);
		case "/3rd/v1/band/invite":
			Band led = band(required(form, "band_key"));
			User invitee = user(required(form, "invitee_key"));
			if (!led.leader.equals(me.key)) {
				throw new Refusal(200, NOT_PERMITTED, "only the leader can invite");
			}
			led.requests.remove(invitee.key);
			led.members.add(invitee.key);
			return map("message", "member added", "band_key", led.key, "user_key", invitee.key);
		case "/3rd/v1/band/create":
			Band created = new Band();
			created.key = "G" + (++bandCounter);
			created.name = required(form, "band_name");
			created.leader = me.key;
			created.guild = true;
			created.members.add(me.key);
			bands.put(created.key, created);
			return band(created);
		case "/3rd/v1/chat/message":
		case "/3rd/v1/chat/invite":
			user(required(form, "receiver_key"));
			required(form, "message");
			return send(me, path.endsWith("message") ? "message" : "invitation", path, form);
		case "/3rd/v1/band/post":
			if (!band(required(form, "band_key")).members.contains(me.key)) {
				throw new Refusal(200, NOT_PERMITTED, "not a member of " + form.get("band_key"));
			}
			required(form, "body");
			return send(me, "post", path, form);
		case "/3rd/v2/band/fan/is_member":
			return map("is_member", band(fanBandKey).members.contains(me.key));
		case "/3rd/v2/band/fan/join":
			band(fanBandKey).members.add(me.key);
			return map("message", "joined", "band_key", fanBandKey);
		case "/3rd/v1/band/fan_band":
			return band(band(fanBandKey));
		default:
			throw new Refusal(404, 0, "not_found");
		}
	}

	/** Spends one of the user's quota of that kind and keeps what arrived. */
	static Object send(User me, String kind, String path, Map<String, String> form) throws Refusal {
		int left = me.quota.get(kind);
		if (left <= 0) {
			throw new Refusal(200, QUOTA_EXCEEDED, kind + " quota exceeded");
		}
		me.quota.put(kind, left - 1);
		Map<String, String> arrived = new HashMap<>(form);
		arrived.put("path", path);
		arrived.put("sender_key", me.key);
		received.add(arrived);
		return map("message", kind + " sent", "remaining", left - 1);
	}

	static String required(Map<String, String> form, String name) throws Refusal {
		String value = form.get(name);
		if (value == null || value.isEmpty()) {
			throw new Refusal(200, INVALID_PARAMETER, name + " is required");
		}
		return value;
	}

	static User user(String key) throws Refusal {
		User u = users.get(key);
		if (u == null) {
			throw new Refusal(200, NOT_FOUND, "unknown user " + key);
		}
		return u;
	}

	static Band band(String key) throws Refusal {
		Band b = bands.get(key);
		if (b == null) {
			throw new Refusal(200, NOT_FOUND, "unknown band " + key);
		}
		return b;
	}

	static Map<String, Object> profile(User u) {
		return map("user_key", u.key, "user_name", u.name, "profile_image_url", u.image, "is_app_member", u.appMember, "message_allowed", u.messageAllowed);
	}

	static Map<String, Object> band(Band b) {
		return map("band_key", b.key, "band_name", b.name, "leader_key", b.leader, "member_count", b.members.size(), "is_guild_band", b.guild, "is_school_band",
				b.school);
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static String json(Object value) {
		StringBuilder b = new StringBuilder();
		if (value instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			b.append('}');
		} else if (value instanceof Collection) {
			b.append('[');
			for (Object item : (Collection<?>) value) {
				b.append(b.length() > 1 ? "," : "").append(json(item));
			}
			b.append(']');
		} else if (value instanceof String) {
			b.append('"');
			for (char c : ((String) value).toCharArray()) {
				b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			b.append('"');
		} else {
			b.append(value);
		}
		return b.toString();
	}
}
