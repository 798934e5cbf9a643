package cn.sharesdk.vkontakte;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vkstub.VkServer;

/**
 * The start: plays an app that uses the plug-in against the VK stand-in, printing every callback.
 * mvn -q test -Dtest=VKontakteExample -DappId=1234567 -Dtext="Hello" (the README lists the rest).
 */
@RunWith(RobolectricTestRunner.class)
public class VKontakteExample {
	/**
	 * Filled by print from whatever thread the listener runs on; await only drains one entry per
	 * step.
	 */
	private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

	private void print(String callback, Platform plat, int action, Object detail) {
		String line = callback + " " + plat.getName() + " action " + action + (detail == null ? "" : ": " + detail);
		System.out.println(line);
		callbacks.add(line);
	}

	/**
	 * Takes a single line, so if one call gives two callbacks, the next step's wait returns early
	 * on the leftover one.
	 */
	private void await() throws InterruptedException {
		if (callbacks.poll(30, TimeUnit.SECONDS) == null) {
			System.out.println("no callback in 30 s");
		}
	}

	@Test
	public void run() throws Exception {
		// The users file can be chosen with -Dusers; try-with-resources stops the server even when
		// a step throws.
		try (VkServer server = new VkServer(new File(System.getProperty("users", "stubs/vk/vkstub/users.json")))) {
			System.setProperty("stubs.server", server.url());
			// Without -DappId the property stays as it was; when it is unset, sign-in ends in
			// onError rather than onComplete.
			if (System.getProperty("appId") != null) {
				System.setProperty("VKontakte.ApplicationId", System.getProperty("appId"));
			}
			VKontakte platform = new VKontakte(RuntimeEnvironment.getApplication());
			platform.setPlatformActionListener(new PlatformActionListener() {
				public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
					print("onComplete", plat, action, res);
				}

				public void onError(Platform plat, int action, Throwable t) {
					print("onError", plat, action, t);
				}

				public void onCancel(Platform plat, int action) {
					print("onCancel", plat, action, null);
				}
			});

			platform.authorize(null);
			await();

			VKontakte.ShareParams sp = new VKontakte.ShareParams();
			sp.text = System.getProperty("text");
			sp.imagePath = System.getProperty("imagePath");
			sp.imageUrl = System.getProperty("imageUrl");
			sp.url = System.getProperty("url");
			// An absent latitude or longitude parses "0", and a value that is not a number throws
			// NumberFormatException here.
			sp.latitude = Float.parseFloat(System.getProperty("latitude", "0"));
			sp.longitude = Float.parseFloat(System.getProperty("longitude", "0"));
			// Boolean.getBoolean is true only when the property friendsOnly equals "true",
			// ignoring case.
			sp.friendsOnly = Boolean.getBoolean("friendsOnly");
			platform.share(sp);
			await();

			platform.showUser(System.getProperty("account"));
			await();
			for (String key : new String[] {"token", "expiresIn", "userID", "nickname", "icon", "gender",
					"snsUserUrl", "birthday", "followerCount", "educationJSONArrayStr"}) {
				System.out.println("db " + key + " = " + platform.getDb().get(key));
			}

			platform.getShareInfo("1");
			await();
			// Uses the user id that the sign-in above stored in the db, which is null if sign-in
			// failed.
			platform.getFriendList(20, 1, platform.getDb().getUserId());
			await();
			platform.getPage(20, 1, null);
			await();
			platform.customAction("1", "custom", 100, new HashMap<>(), new HashMap<>());
			await();
		}
	}
}
