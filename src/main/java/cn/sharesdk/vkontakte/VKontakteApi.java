/*
 * Wraps VK's HTTP methods behind one process-wide instance: it builds the OAuth authorize URL,
 * reads a profile, and posts to a wall, optionally with a photo. Credentials are plain fields, so
 * setAppId must run before getAuthorizeUrl and setAccessToken before any API method, or requests
 * carry null. A photo post runs getWallUploadServer, the upload to the returned URL, and
 * saveWallPhoto in that order, then gives the resulting attachment id to wall.post. Failures are
 * raised as Throwable through Lombok's @SneakyThrows rather than declared, and wall.post results
 * reach the caller only through a PlatformActionListener.
 */
package cn.sharesdk.vkontakte;

import android.os.Environment;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.h;
import cn.sharesdk.framework.b.b.a;
import cn.sharesdk.framework.b.b_2;
import cn.sharesdk.framework.g;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

public class VKontakteApi extends g {
	/**
	 * Created by the first getInstance call; the platform passed then is kept, later arguments are
	 * ignored, and every caller shares the credential fields below.
	 */
	private static VKontakteApi instance;

	private String appId;
	private String[] scopes;
	private String redirectUri;
	private String accessToken;

	public static VKontakteApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new VKontakteApi(platform);
		}

		return instance;
	}

	private VKontakteApi(Platform platform) {
		super(platform);
	}

	public void setAppId(String appId) {
		this.appId = appId;
		// redirectUri is set only here, so it stays null until setAppId runs; the authorize client
		// compares each navigation against it.
		this.redirectUri = "https://oauth.vk.com/blank.html";
	}

	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	public b getAuthorizeWebviewClient(h dialog) {
		return new VKontakteAuthorizeClient(dialog);
	}

	public String getAuthorizeUrl() {
		StringBuilder s = new StringBuilder();
		s.append("https://oauth.vk.com/authorize?");
		s.append("client_id=").append(appId);
		if (scopes != null && scopes.length > 0) {
			s.append("&scope=").append(TextUtils.join(",", scopes));
		} else {
			s.append("&scope=photos,wall");
		}
		s.append("&redirect_uri=").append(redirectUri);
		s.append("&display=mobile");
		s.append("&v=5.2");
		// response_type=token selects the OAuth implicit flow: the token comes back in the
		// redirect URL itself, which is why the authorize client parses that URL instead of
		// exchanging a code.
		s.append("&response_type=token");

		a countlyRec = new a();
		countlyRec.b = "/authorize";
		countlyRec.a = c();
		b_2.a(a.getContext()).a(countlyRec);
		return s.toString();
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setAuthorizeListener(AuthorizeListener l) {
		b(l);
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getUserInfo(String account) {
		String url = "https://api.vk.com/method/users.get"; 
		ArrayList params = new ArrayList();
		params.add(new cn.sharesdk.framework.a.d("user_ids", account));
		// This list includes bdate, sex, photo_max_orig, counters, universities and schools, the
		// keys VKontakte.c reads when it fills the stored profile.
		params.add(new cn.sharesdk.framework.a.d("fields", "uid,first_name,last_name,sex,bdate," +
				"city,country,photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig," +
				"photo_max,photo_max_orig,online,lists,screen_name,has_mobile,contacts,"
				+ "education,universities,schools,can_post,can_see_all_posts,can_write_private_message,"
				+ "status,last_seen,relation,counters,nickname"));
		params.add(new cn.sharesdk.framework.a.d("name_case", "nom"));
		params.add(new cn.sharesdk.framework.a.d("access_token", this.accessToken));

		String resp = cn.sharesdk.framework.a.h.a().a(url, params, null, null, "/users.get", c());
		if (resp == null || resp.length() <= 0) {
			throw new Throwable("response is empty");
		}

		cn.sharesdk.framework.utils.d d = new cn.sharesdk.framework.utils.d();
		HashMap<String, Object> res = d.a(resp);
		if (res != null && res.size() > 0) {
			ArrayList<HashMap<String, Object>> rets = (ArrayList<HashMap<String, Object>>) res.get("response");
			if (rets != null && rets.size() > 0) {
				return rets.get(0);
			}
			throw new Throwable("response is empty");
		}
		throw new Throwable("response is empty");
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public String getWallUploadUrl(String gid) {
		String url = "https://api.vk.com/method/photos.getWallUploadServer"; 
		ArrayList params = new ArrayList();
		params.add(new cn.sharesdk.framework.a.d("group_id", gid));
		params.add(new cn.sharesdk.framework.a.d("access_token", this.accessToken));

		String resp = cn.sharesdk.framework.a.h.a().a(url, params, null, null, "/photos.getWallUploadServer", c());
		if (!TextUtils.isEmpty(resp)) { 
			cn.sharesdk.framework.utils.d d = new cn.sharesdk.framework.utils.d();
			HashMap<String, Object> res = d.a(resp);
			if (res != null && res.size() > 0) {
				if (res.containsKey("error")) {
					throw new Throwable(resp);
				} 

				res = (HashMap<String, Object>) res.get("response");
				if (res != null && res.size() > 0) {
					Object uploadUrl = res.get("upload_url");
					return uploadUrl == null ? null : String.valueOf(uploadUrl);
				}
			}
		}
		return null;
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> uploadWallPhoto(String url, String imagePath, 
			float latitude, float longitude) {
		if (imagePath != null && imagePath.length() > 0) {
			// The token is appended with &, so the upload URL is expected to already carry a query
			// string.
			url += "&access_token=" + this.accessToken;
			cn.sharesdk.framework.a.d image = new cn.sharesdk.framework.a.d("file1", imagePath);

			cn.sharesdk.framework.a.g hr = new cn.sharesdk.framework.a.g();
			String resp = hr.a(url, null, image, null, null);
			if (resp != null && resp.length() > 0) {
				cn.sharesdk.framework.utils.d d = new cn.sharesdk.framework.utils.d();
				HashMap<String, Object> res = d.a(resp);
				if (res != null && res.size() > 0) {
					if (res.containsKey("error")) {
						throw new Throwable(resp);
					}
					// The returned map carries the server, photo and hash values that
					// saveWallPhoto needs next; null means no image path or an empty reply.
					return res;
				}
			}
		}
		return null;
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public String saveWallPhoto(String uid, String gid, String photo, int server, String hash) {
		String url = "https://api.vk.com/method/photos.saveWallPhoto"; 
		ArrayList params = new ArrayList();
		params.add(new cn.sharesdk.framework.a.d("user_id", uid));
		params.add(new cn.sharesdk.framework.a.d("group_id", gid));
		params.add(new cn.sharesdk.framework.a.d("photo", photo));
		params.add(new cn.sharesdk.framework.a.d("server", String.valueOf(server)));
		params.add(new cn.sharesdk.framework.a.d("hash", hash));
		params.add(new cn.sharesdk.framework.a.d("access_token", this.accessToken));

		String resp = cn.sharesdk.framework.a.h.a().a(url, params, "/photos.saveWallPhoto", c());
		if (resp != null && resp.length() > 0) {
			cn.sharesdk.framework.utils.d d = new cn.sharesdk.framework.utils.d();
			HashMap<String, Object> res = d.a(resp);
			if (res != null && res.size() > 0) {
				ArrayList<HashMap<String, Object>> ret = (ArrayList<HashMap<String, Object>>) res.get("response");
				if (ret != null && ret.size() > 0) {
					HashMap<String, Object> photoInfo = ret.get(0);
					if (photoInfo != null && photoInfo.size() > 0) {
						if (photoInfo.containsKey("error")) {
							throw new Throwable(resp);
						}
						int ownerId = (Integer) photoInfo.get("owner_id");
						int pid = (Integer) photoInfo.get("pid");
						return "photo" + ownerId + "_" + pid;
					} 
				} 
			} 
		} 
		return null;
	}

	@SneakyThrows
	public void postWithImage(final String userId, final boolean friendsOnly, final String text,
			final String imagePath, final String imageUrl, final String gid,
			final String url, final float latitude, final float longitude,
			final PlatformActionListener listener) {
		if (TextUtils.isEmpty(text) &&
				TextUtils.isEmpty(imagePath) &&
				TextUtils.isEmpty(imageUrl)) {
			throw new Throwable("both text and image are null");
		}

		// A local path that exists takes the upload route; if getWallUploadUrl returns null, the
		// post still goes out with only the link attached.
		if (imagePath != null && new File(imagePath).exists()) {
			String photoId = null;
			// When no group id is given, none is sent, so the photo goes to the user's own wall.
			String gidStr = TextUtils.isEmpty(gid) ? null : gid;
			String uploadUrl = getWallUploadUrl(gidStr);
            if (uploadUrl != null) {

                HashMap<String, Object> uploadRes = uploadWallPhoto(uploadUrl, imagePath, latitude, longitude);
                photoId = saveWallPhoto(userId, gidStr, String.valueOf(uploadRes.get("photo")),
                        (Integer) uploadRes.get("server"), String.valueOf(uploadRes.get("hash")));	
			} 
			if (!TextUtils.isEmpty(url)) {
				if (photoId == null) {
					photoId = url;
				} else {
					photoId += "," + url; 
				}
			} 
			postWall(userId, friendsOnly, text, photoId, latitude, longitude, listener);
		} else if (!TextUtils.isEmpty(imageUrl)) {
			// 线程下载图片，然后再调此方法上传 
			new Thread() {
				public void run() {
					try {
						cn.sharesdk.framework.a.g hr = new cn.sharesdk.framework.a.g();

						// Downloads into a folder under external storage as <current millis>.png,
						// then re-enters this method with that path and imageUrl null, so the
						// second call takes the local-file branch. The outer call returns at once,
						// and every outcome, errors included, reaches listener on this new thread.
						String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
						filePath += "/" + cn.sharesdk.framework.utils.b.a(a.getContext()).m();
						File file = new File(filePath, System.currentTimeMillis() + ".png");
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						hr.a(imageUrl, file); 
						filePath = file.getAbsolutePath();
						postWithImage(userId, friendsOnly, text, filePath, null, 
								gid, url, latitude, longitude, listener);
					} catch (Throwable t) {  
						if (listener != null) {
							listener.onError(a, Platform.ACTION_SHARE, t);
						}
					}
				}
			}.start();
		} else {
			postWall(userId, friendsOnly, text, url, latitude, longitude, listener);
		}
	}  

	@SneakyThrows
	private void postWall(String userId, boolean friendsOnly, String message, String attachments, 
			float latitude, float longitude, PlatformActionListener listener) {
		String url = "https://api.vk.com/method/wall.post"; 
		ArrayList params = new ArrayList();
		params.add(new cn.sharesdk.framework.a.d("owner_id", userId));
		params.add(new cn.sharesdk.framework.a.d("friends_only", friendsOnly ? "1" : "0"));
		params.add(new cn.sharesdk.framework.a.d("from_group", "1"));
		params.add(new cn.sharesdk.framework.a.d("message", message));
		if (!TextUtils.isEmpty(attachments)) {
			params.add(new cn.sharesdk.framework.a.d("attachments", attachments));
		}
		// Out-of-range coordinates are left out; the Integer.MIN_VALUE defaults set when VKontakte
		// converts generic params fail both checks.
		if (latitude >= -180 && latitude <= 180) {
			params.add(new cn.sharesdk.framework.a.d("lat", String.valueOf(latitude)));
		}
		if (longitude >= -180 && longitude <= 180) {
			params.add(new cn.sharesdk.framework.a.d("lng", String.valueOf(longitude)));
		}
		params.add(new cn.sharesdk.framework.a.d("access_token", this.accessToken));

		String resp = cn.sharesdk.framework.a.h.a().a(url, params, "/wall.post", c());
		if (resp != null && resp.length() > 0) {
			cn.sharesdk.framework.utils.d d = new cn.sharesdk.framework.utils.d();
			HashMap<String, Object> res = d.a(resp);
			if (res != null && res.size() > 0) {
				// An error key throws with the raw body. Otherwise a non-empty map is passed on as
				// the result, and an empty or unparsable body gives onComplete with null, which
				// VKontakte's listener turns into a response is empty error.
				if (res.containsKey("error")) {
					throw new Throwable(resp);
				}
				if (listener != null) {
					listener.onComplete(a, Platform.ACTION_SHARE, res);
				}
				return;
			} 
			if (listener != null) {
				listener.onComplete(a, Platform.ACTION_SHARE, null);
			} 
			return;
		} 
		if (listener != null) {
			listener.onComplete(a, Platform.ACTION_SHARE, null);
		} 
	} 

}
