// Stand-in of the host framework's platform db: the signed-in user's values, kept in memory.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getToken() {
		return get("token");
	}

	public void putTokenSecret(String secret) {
		put("secret", secret);
	}

	/** Keeps the token's lifetime in seconds and the time at which it runs out. */
	public void putExpiresIn(long seconds) {
		put("expiresIn", String.valueOf(seconds));
		put("expiresTime", String.valueOf(System.currentTimeMillis() + seconds * 1000));
	}

	public void putUserId(String userId) {
		put("userID", userId);
	}

	public String getUserId() {
		return get("userID");
	}
}
