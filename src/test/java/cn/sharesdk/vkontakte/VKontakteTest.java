package cn.sharesdk.vkontakte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.b.b.a;
import cn.sharesdk.framework.b.b.f;
import cn.sharesdk.framework.b.b_2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vkstub.VkServer;

@RunWith(RobolectricTestRunner.class)
public class VKontakteTest {
	/**
	 * Holds a 0 byte and a 0xff byte, so assertArrayEquals on the stored photo catches any byte
	 * lost or changed on the multipart path.
	 */
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2, (byte) 0xff};

	/**
	 * Each callback adds {kind, action, payload}, and stop asserts the queue is empty, so a test
	 * must read every callback it causes.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private VkServer server;
	private VKontakte platform;

	@Before
	public void start() throws Exception {
		// A new server per test keeps posts and photos empty at the start, which is why post(0),
		// post_id 1 and photo1001_1 hold.
		server = new VkServer(new File("stubs/vk/vkstub/users.json"));
		System.setProperty("stubs.server", server.url());
		System.setProperty("VKontakte.ApplicationId", "5551234");
		platform = newPlatform();
	}

	@After
	public void stop() {
		server.close();
		// Cleared so the routing and app id do not leak into other test classes running in the
		// same JVM.
		System.clearProperty("stubs.server");
		System.clearProperty("VKontakte.ApplicationId");
		// Fails a test that left an unread callback, such as a second, unexpected onComplete.
		assertTrue("one callback a job", events.isEmpty());
	}

	private VKontakte newPlatform() {
		VKontakte p = new VKontakte(RuntimeEnvironment.getApplication());
		p.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				events.add(new Object[] {"complete", action, res});
			}

			public void onError(Platform plat, int action, Throwable t) {
				events.add(new Object[] {"error", action, t});
			}

			public void onCancel(Platform plat, int action) {
				events.add(new Object[] {"cancel", action, null});
			}
		});
		return p;
	}

	/** The next callback's payload, after checking its kind and action. */
	@SuppressWarnings("unchecked")
	private <T> T next(String kind, int action) throws Exception {
		// Waits at most 10 seconds for a callback, so a platform that never answers fails here
		// instead of hanging the test.
		Object[] event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", event);
		// Compares "kind action" as one string, and the failure message is the payload, so a wrong
		// callback shows its error or result.
		assertEquals(String.valueOf(event[2]), kind + " " + action, event[0] + " " + event[1]);
		return (T) event[2];
	}

	private void signIn() throws Exception {
		platform.authorize(null);
		next("complete", Platform.ACTION_AUTHORIZING);
	}

	private HashMap<String, Object> share(Platform.ShareParams sp) throws Exception {
		platform.share(sp);
		return next("complete", Platform.ACTION_SHARE);
	}

	@Test
	public void signInStoresTheTokenFromTheRedirect() throws Exception {
		signIn();
		assertTrue(platform.isValid());
		assertEquals("1001", platform.getDb().getUserId());
		// The statistics singleton keeps records from earlier tests, so this searches all of them
		// for an API-call record with path /authorize instead of picking one by index.
		assertTrue(b_2.a(null).records.stream().anyMatch(r -> r instanceof a && "/authorize".equals(((a) r).b)));
	}

	@Test
	public void signInWithoutAppIdIsRefused() throws Exception {
		System.clearProperty("VKontakte.ApplicationId");
		platform = newPlatform();
		platform.authorize(null);
		Throwable t = next("error", Platform.ACTION_AUTHORIZING);
		assertEquals("access_token or expires_in is null", t.getMessage());
		assertFalse(platform.isValid());
	}

	@Test
	public void actionSignsInFirstThenRuns() throws Exception {
		platform.showUser(null);
		HashMap<String, Object> user = next("complete", Platform.ACTION_USER_INFOR);
		assertEquals(1001, user.get("id"));
		assertTrue(platform.isValid());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shareTextPostsOnTheWall() throws Exception {
		signIn();
		VKontakte.ShareParams sp = new VKontakte.ShareParams();
		sp.text = "Hello";
		sp.url = "https://vk.com/page";
		sp.latitude = 55.75f;
		sp.longitude = 37.5f;
		sp.friendsOnly = true;
		HashMap<String, Object> res = share(sp);
		assertEquals(1, ((Map<String, Object>) res.get("response")).get("post_id"));
		assertSame(sp, res.get("ShareParams"));
		// post drops the random access_token and from_group; floats reach the form as "55.75" and
		// "37.5", and friendsOnly true as "1".
		assertEquals(Map.of("owner_id", "1001", "message", "Hello", "attachments", "https://vk.com/page",
				"lat", "55.75", "lng", "37.5", "friends_only", "1"), post(0));
		assertEquals("1", lastShare().a);
		assertEquals("Hello", lastShare().b);
	}

	@Test
	public void plainShareParamsSendNoCoordinates() throws Exception {
		signIn();
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.text = "Plain";
		share(sp);
		// The base ShareParams carry no url or coordinates, so the form has no attachments, lat or
		// lng, and friends_only is "0".
		assertEquals(Map.of("owner_id", "1001", "message", "Plain", "friends_only", "0"), post(0));
	}

	@Test
	public void shareLocalImageUploadsItFirst() throws Exception {
		signIn();
		File image = File.createTempFile("image", ".png");
		Files.write(image.toPath(), IMAGE);
		VKontakte.ShareParams sp = new VKontakte.ShareParams();
		sp.imagePath = image.getPath();
		sp.url = "https://vk.com/page";
		share(sp);
		// The uploaded photo gets pid = photos.size() + 1 = 1 for owner 1001, and it is listed
		// before the link, joined by a comma.
		assertEquals("photo1001_1,https://vk.com/page", server.posts.get(0).get("attachments"));
		assertArrayEquals(IMAGE, server.photos.get("photo1001_1"));
		assertEquals(List.of(image.getPath()), lastShare().e);
	}

	@Test
	public void shareImageUrlDownloadsItOnAnotherThread() throws Exception {
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/cat.png", exchange -> {
			exchange.sendResponseHeaders(200, IMAGE.length);
			exchange.getResponseBody().write(IMAGE);
			exchange.close();
		});
		images.start();
		try {
			signIn();
			VKontakte.ShareParams sp = new VKontakte.ShareParams();
			sp.text = "Cat";
			sp.imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/cat.png";
			share(sp);
			assertEquals("photo1001_1", server.posts.get(0).get("attachments"));
			assertArrayEquals(IMAGE, server.photos.get("photo1001_1"));
		} finally {
			images.stop(0);
		}
	}

	@Test
	public void shareErrorsEndInOnError() throws Exception {
		signIn();
		platform.share(new VKontakte.ShareParams());
		// A share with neither text nor image fails before any request reaches the server.
		assertEquals("both text and image are null", this.<Throwable>next("error", Platform.ACTION_SHARE).getMessage());

		// The server finds no such token in its map and answers error code 5, so the error
		// callback carries that JSON and no post is kept.
		platform.getDb().putToken("forged");
		VKontakte.ShareParams sp = new VKontakte.ShareParams();
		sp.text = "Hello";
		platform.share(sp);
		Throwable t = next("error", Platform.ACTION_SHARE);
		assertTrue(t.getMessage(), t.getMessage().contains("\"error_code\":5"));
		assertTrue(server.posts.isEmpty());
	}

	@Test
	public void showOwnUserFillsTheDb() throws Exception {
		signIn();
		platform.showUser(null);
		assertEquals("Ivan", this.<HashMap<String, Object>>next("complete", Platform.ACTION_USER_INFOR).get("first_name"));
		assertEquals("Ivan Petrov", platform.getDb().get("nickname"));
		assertEquals("https://vk.com/images/ivan.jpg", platform.getDb().get("icon"));
		assertEquals("1", platform.getDb().get("gender"));
		assertEquals("http://vk.com/id1001", platform.getDb().get("snsUserUrl"));
		// The expected value is parsed with the same default time zone as the platform's date
		// helper, so it holds wherever the test runs.
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-12").getTime()),
				platform.getDb().get("birthday"));
		assertEquals("42", platform.getDb().get("followerCount"));
		// The db keeps education as a JSON string; it is parsed back and compared as maps, so key
		// order does not matter.
		List<Object> education = new ObjectMapper().readValue(platform.getDb().get("educationJSONArrayStr"), List.class);
		assertEquals(List.of(
				Map.of("school_type", 4, "school", "Moscow State University", "classes", "Physics", "background", 0),
				Map.of("school_type", 0, "school", "School 57", "background", 0)), education);
	}

	@Test
	public void showOtherUserLeavesTheDbAlone() throws Exception {
		signIn();
		platform.showUser("anna.smirnova");
		assertEquals(1002, ((HashMap<?, ?>) next("complete", Platform.ACTION_USER_INFOR)).get("id"));
		// Looking up someone else leaves the db alone, and sign-in alone never sets nickname.
		assertNull(platform.getDb().get("nickname"));

		platform.showUser("nobody");
		Throwable t = next("error", Platform.ACTION_USER_INFOR);
		// An unknown name makes the server answer error 113 instead of a response; the plug-in
		// reports it with a message containing "response is empty".
		assertTrue(t.getMessage(), t.getMessage().contains("response is empty"));
	}

	@Test
	public void unsupportedActionsAreCancelled() throws Exception {
		platform.getShareInfo("1");
		// Each of these ends in onCancel; for customAction the action reported is the errCode
		// passed, here 42.
		next("cancel", 6);
		platform.getFriendList(10, 1, "1001");
		next("cancel", 7);
		platform.getPage(10, 1, null);
		next("cancel", 2);
		platform.customAction("1", "f", 42, new HashMap<>(), new HashMap<>());
		next("cancel", 42);
	}

	/** The share content that the statistics got last. */
	private f.a lastShare() {
		ArrayList<Object> records = b_2.a(null).records;
		return (f.a) records.get(records.size() - 1);
	}

	private Map<String, String> post(int index) {
		// A copy, so removing the token fields leaves the server's own list of posts unchanged.
		Map<String, String> post = new HashMap<>(server.posts.get(index));
		post.remove("access_token");
		post.remove("from_group");
		return post;
	}
}
