// Stand-in of VK's sign-in and API servers: an HTTP server on a free loopback port, with its users
// read from a JSON data file (users.json beside this file). The first user is the one who signs
// in. It issues tokens, looks users up, keeps uploaded photos and the posts made on walls.
package vkstub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles one request at a time under the object's lock and keeps all state in memory, so each new
 * server starts with no tokens, uploads or posts. Unlike VK, /authorize asks for no login. It
 * redirects at once with a token for the first user whenever client_id is all digits, and
 * otherwise with error=invalid_client. Tokens are never checked for expiry.
 */
public class VkServer implements AutoCloseable {
	private static final ObjectMapper mapper = new ObjectMapper();

	private final HttpServer server;
	private final List<Map<String, Object>> users;
	private final Map<String, Object> tokens = new HashMap<>();
	/** Uploaded photos by their upload id: the server number, hash and bytes. */
	private final Map<String, Object[]> uploads = new HashMap<>();
	/** Saved wall photos, by attachment id ("photo<owner_id>_<pid>"). */
	public final Map<String, byte[]> photos = new HashMap<>();
	/** The posts made on walls, each as the params it was posted with. */
	public final List<Map<String, String>> posts = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public VkServer(File usersFile) throws IOException {
		users = mapper.readValue(usersFile, List.class);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** The base URL, for the setting stubs.server. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Map<String, Object> error(int code, String message) {
		return Map.of("error", Map.of("error_code", code, "error_msg", message));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (path.equals("/authorize")) {
			String clientId = params.getOrDefault("client_id", "");
			String result = "error=invalid_client";
			if (clientId.matches("\\d+")) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, users.get(0).get("id"));
				result = "access_token=" + token + "&expires_in=86400&user_id=" + users.get(0).get("id");
			}
			exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "#" + result);
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		Object reply;
		if (path.equals("/upload")) {
			reply = upload(new String(body, StandardCharsets.ISO_8859_1),
					exchange.getRequestHeaders().getFirst("Content-Type"));
		} else if (!path.startsWith("/method/")) {
			exchange.sendResponseHeaders(404, -1);
			return;
		} else {
			params.putAll(params(new String(body, StandardCharsets.UTF_8)));
			Object userId = tokens.get(params.get("access_token"));
			reply = userId == null ? error(5, "User authorization failed: invalid access_token")
					: method(path.substring("/method/".length()), params, userId);
		}
		byte[] json = mapper.writeValueAsBytes(reply);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, json.length);
		exchange.getResponseBody().write(json);
	}

	private Object method(String name, Map<String, String> params, Object userId) throws IOException {
		switch (name) {
		case "users.get": {
			List<Object> found = new ArrayList<>();
			String ids = params.getOrDefault("user_ids", "");
			for (String id : (ids.isEmpty() ? String.valueOf(userId) : ids).split(",")) {
				for (Map<String, Object> user : users) {
					if (id.equals(String.valueOf(user.get("id"))) || id.equals(user.get("screen_name"))) {
						found.add(user);
					}
				}
			}
			return found.isEmpty() ? error(113, "Invalid user id") : Map.of("response", found);
		}
		case "photos.getWallUploadServer":
			return Map.of("response", Map.of("upload_url", url() + "/upload?owner_id=" + userId));
		case "photos.saveWallPhoto": {
			Object[] upload = uploads.remove(params.get("photo"));
			if (upload == null || !upload[0].equals(params.get("server")) || !upload[1].equals(params.get("hash"))) {
				return error(100, "One of the parameters specified was missing or invalid: photo");
			}
			int pid = photos.size() + 1;
			Object owner = params.containsKey("group_id") ? -Integer.parseInt(params.get("group_id")) : userId;
			photos.put("photo" + owner + "_" + pid, (byte[]) upload[2]);
			return Map.of("response", List.of(Map.of("pid", pid, "owner_id", owner)));
		}
		case "wall.post": {
			String attachments = params.getOrDefault("attachments", "");
			String message = params.getOrDefault("message", "");
			for (String attachment : attachments.split(",")) {
				if (attachment.matches("photo-?\\d+_\\d+") && !photos.containsKey(attachment)) {
					return error(100, "One of the parameters specified was missing or invalid: " + attachment);
				}
			}
			if (message.isEmpty() && attachments.isEmpty()) {
				return error(100, "One of the parameters specified was missing or invalid: message is empty");
			}
			posts.add(params);
			System.out.println("wall.post on " + params.get("owner_id") + ": " + params);
			return Map.of("response", Map.of("post_id", posts.size()));
		}
		default:
			return error(3, "Unknown method passed");
		}
	}

	/** Keeps the multipart part "file1" and answers with the ids that photos.saveWallPhoto checks. */
	private Object upload(String body, String contentType) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		for (String part : body.split(boundary)) {
			int start = part.indexOf("\r\n\r\n");
			if (part.contains("name=\"file1\"") && start >= 0) {
				byte[] data = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				String photo = UUID.randomUUID().toString();
				String hash = Integer.toHexString(Arrays.hashCode(data));
				String serverId = String.valueOf(server.getAddress().getPort());
				uploads.put(photo, new Object[] {serverId, hash, data});
				return Map.of("server", Integer.parseInt(serverId), "photo", photo, "hash", hash);
			}
		}
		return Map.of("error", "no file1");
	}
}
