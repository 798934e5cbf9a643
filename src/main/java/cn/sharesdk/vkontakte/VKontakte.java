/*
 * Connects the VK social network to the Platform base class: it reads the application id, runs
 * browser authorization, posts to the wall, and fetches the user profile, while several other
 * action hooks only report a cancel. Every VK call goes through the shared VKontakteApi singleton,
 * which must first get the app id and, for calls after login, the access token; a(int, Object)
 * does that setup when isValid() holds. Results and failures go to c when it is not null, and
 * login data and profile fields are written into a.
 */
package cn.sharesdk.vkontakte;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.b.b.f;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.e;

import java.util.ArrayList;
import java.util.HashMap;

public class VKontakte extends Platform {

	public static final String NAME = VKontakte.class.getSimpleName();

	public VKontakte(Context context) {
		super(context);
	}

	/**
	 * Sets appId from the ApplicationId device-info entry; a() below sets the same field from a
	 * two-key lookup, and whichever runs last decides the value.
	 */
	protected void a(String login) {
		appId = getDevinfo("ApplicationId");
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	public static class ShareParams extends Platform.ShareParams {

		public boolean friendsOnly;
		public String gropuId;
		public String url;
		public float latitude;
		public float longitude;
		public String imageUrl;

		public ShareParams() {
			super();
		}

		/**
		 * Copies only text and imagePath. Latitude and longitude start at Integer.MIN_VALUE, far
		 * outside [-180, 180], so postWall sends no lat or lng for converted params.
		 */
		public ShareParams(Platform.ShareParams sp) {
			text = sp.text;
			imagePath = sp.imagePath;
			latitude = Integer.MIN_VALUE;
			longitude = Integer.MIN_VALUE;
		}
	}

	/**
	 * Application id handed to VKontakteApi before authorization and before each action; it stays
	 * null until one of the a() setters runs.
	 */
	private String appId;

	protected int getPlatformId() {
		return 36;
	}

	protected void a() {
		appId = a("application_id", "ApplicationId");
	}

	/**
	 * Starts authorization: configures the singleton with appId and the requested scopes (null or
	 * empty falls back to photos,wall in the authorize URL), then installs a listener that turns
	 * the redirect values into stored credentials.
	 */
	protected void a(String[] scopes) {
		final VKontakteApi api = VKontakteApi.getInstance(this);
		api.setAppId(appId);
		api.setScopes(scopes);
		api.setAuthorizeListener(new AuthorizeListener() {

			public void onError(Throwable t) {
				if (c != null) {
					c.onError(VKontakte.this, Platform.ACTION_AUTHORIZING, t);
				}
			}

			public void onComplete(Bundle values) {
				// The authorize client calls onComplete only when access_token and expires_in are
				// both present, so parseLong below gets a value; user_id is read without such a
				// check.
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				String uid = values.getString("user_id");

				a.putToken(token);
				a.putTokenSecret("");
				a.putExpiresIn(Long.parseLong(expires_in));
				a.putUserId(uid);
				// The token also goes into the singleton, so API calls made right after login
				// carry it without first passing through a(int, Object).
				api.setAccessToken(token);
				d(Platform.ACTION_AUTHORIZING, null);
			}

			public void onCancel() {
				if (c != null) {
					c.onCancel(VKontakte.this, Platform.ACTION_AUTHORIZING);
				}
			}

		});
	}

	/**
	 * When isValid() holds, loads appId and the stored token into the singleton, so each action
	 * starts with the current credentials, and returns true; otherwise it hands action and
	 * callback to b and returns false.
	 */
	protected boolean a(int action, Object customerCallback) {
		if (isValid()) {
			VKontakteApi api = VKontakteApi.getInstance(this);
			api.setAppId(appId);
			api.setAccessToken(a.getToken());
			return true;
		} else {
			b(action, customerCallback);
			return false;
		}
	}

	/**
	 * Shares to the wall: converts generic params, runs the text through getShortLintk, and lets
	 * postWithImage upload any image and post. Exceptions thrown synchronously, such as the
	 * no-content error, reach the catch below as ACTION_SHARE errors; for a remote imageUrl the
	 * work moves to a background thread and its outcome arrives only through the listener.
	 */
	protected void a(final Platform.ShareParams params) {
		final ShareParams sp;
		if (!(params instanceof ShareParams)) {
			sp = new ShareParams(params);
		} else {
			sp = (ShareParams) params;
		}

		try {
			VKontakteApi api = VKontakteApi.getInstance(this);
			String uid = a.getUserId();
			String message = getShortLintk(sp.text, false);
			api.postWithImage(uid, sp.friendsOnly, message, sp.imagePath,
					sp.imageUrl, sp.gropuId, sp.url, sp.latitude, sp.longitude,
					new PlatformActionListener() {

						public void onError(Platform plat, int action,
								Throwable t) {
							if (c != null) {
								c.onError(plat, action, t);
							}
						}

						public void onComplete(Platform plat, int action,
								HashMap<String, Object> res) {
							// postWall passes null when the body is empty or not a map, so such a
							// result becomes an error here instead of a success; a non-empty
							// result gets the params added under ShareParams.
							if (res != null && res.size() > 0) {
								res.put("ShareParams", sp);
								if (c != null) {
									c.onComplete(plat, action, res);
								}
							} else {
								onError(plat, action, new Throwable("response is empty"));
							}
						}

						public void onCancel(Platform plat, int action) {
							if (c != null) {
								c.onCancel(plat, action);
							}
						}
					});
		} catch (Throwable t) {
			if (c != null) {
				c.onError(this, Platform.ACTION_SHARE, t);
			}
		}
	}

	/**
	 * Reports a cancel with action code 6 and does nothing else; the hooks below follow the same
	 * pattern with their own codes.
	 */
	protected void b(String shareId) {
		if (c != null) {
			c.onCancel(this, 6);
		}
	}

	protected void a(int action, int page, String account) {
		if (c != null) {
			c.onCancel(this, 7);
		}
	}

	/**
	 * Fetches a profile through users.get. With an explicit account the raw result is only passed
	 * on; in the fallback case it is also mapped into the nickname, icon, gender, profile URL,
	 * birthday, follower count and education entries of a.
	 */
	protected void c(String account) {
		boolean idOnly = false;
		// A null or empty account falls back to the stored user id and fills the cached profile
		// fields.
		if (account == null || account.length() <= 0) {
			account = a.getUserId();
			idOnly = true;
		}

		// Still empty after the fallback means a holds no user id either, so an error is reported
		// and no request is made.
		if (account == null || account.length() <= 0) {
			if (c != null) {
				c.onError(this, Platform.ACTION_USER_INFOR, new RuntimeException("VK account is null"));
			}
			return;
		}

		try {
			VKontakteApi api = VKontakteApi.getInstance(this);
			HashMap<String, Object> res = api.getUserInfo(account);
			if (res != null && res.size() > 0) {
				if (idOnly) {
					String firstName = String.valueOf(res.get("first_name"));
					String lastName = String.valueOf(res.get("last_name"));
					a.put("nickname", firstName + " " + lastName);

					a.put("icon", String.valueOf(res.get("photo_max_orig")));

					// Sex codes shift down by one: 1 becomes 0, 2 becomes 1, and 0 (below zero
					// after the shift) becomes 2. A missing sex value makes the unboxing throw,
					// which the outer catch reports as an error.
					int sex = (Integer) res.get("sex") - 1;
					if (sex < 0) {
						sex = 2;
					}
					a.put("gender", sex + "");  // 0: 女 1: 男 ，里面写的是Int型，需要toString
					a.put("snsUserUrl", "http://vk.com/id" + String.valueOf(res.get("id"))); 

					try { 
						// bdate is read as day.month.year and rebuilt as year-month-day, so
						// 15.3.1990 gives 1990-3-15. A bdate without a year, or a missing one (the
						// text null), has no bs[2]; the exception is caught, so only the birthday
						// is skipped.
						String birthday = String.valueOf(res.get("bdate"));
						String[] bs = birthday.split("[.]");
						StringBuilder birth = new StringBuilder();
						birth.append(bs[2]).append("-").append(bs[1]).append("-").append(bs[0]);
						a.put("birthday", String.valueOf(R.dateStrToLong(birth.toString())));
					} catch (Throwable t) {
						e.c(t);
					} 

					{ // counters 
						HashMap<String, Object> counters = (HashMap<String, Object>) res.get("counters");
						if (counters != null) {
							a.put("followerCount", String.valueOf(counters.get("followers"))); 
						}
					}

					try { // universities & schools
						ArrayList<HashMap<String, Object>> educationList = null;
						// Universities and schools are merged into one list: universities first,
						// with school_type 4 and chair_name as classes, then schools with
						// school_type 0 and no classes.
						ArrayList<HashMap<String, Object>> universities = 
								(ArrayList<HashMap<String, Object>>) res.get("universities");
						if (universities != null && universities.size() > 0) {
							educationList = new ArrayList<HashMap<String, Object>>();
							for (HashMap<String, Object> university : universities) {
								HashMap<String, Object> education = new HashMap<String, Object>();
								education.put("school_type", 4);
								education.put("school", university.get("name"));
								education.put("classes", university.get("chair_name"));
								education.put("background", 0);
								educationList.add(education);
							}
						}
						ArrayList<HashMap<String, Object>> schools = (ArrayList<HashMap<String, Object>>) res.get("schools");
						if (schools != null && schools.size() > 0) {
							if (educationList == null) {
								educationList = new ArrayList<HashMap<String, Object>>();
							}
							for (HashMap<String, Object> school : schools) {
								HashMap<String, Object> education = new HashMap<String, Object>();
								education.put("school_type", 0);
								education.put("school", school.get("name"));
								education.put("background", 0);
								educationList.add(education);
							}
						}
						if (educationList != null) { 
                            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                            jsonMap.put("list", educationList);
                            cn.sharesdk.framework.utils.d d = new cn.sharesdk.framework.utils.d();
                            String educationResponse = d.a(jsonMap);
                            // The prefix {"list": is exactly 8 characters, so dropping it and the
                            // closing brace leaves just the JSON array text, provided the
                            // serializer writes no whitespace there.
                            educationResponse = educationResponse.substring(8, educationResponse.length() - 1); 
                            a.put("educationJSONArrayStr", educationResponse);
                        }
					} catch (Throwable t) {
						e.c(t);
					} 
				}

				// The listener gets the raw users.get entry in both cases; the entries in a are
				// written only in the fallback case.
				if (c != null) {
					c.onComplete(this, Platform.ACTION_USER_INFOR, res);
				}
			} else {
				if (c != null) {
					c.onError(this, Platform.ACTION_USER_INFOR, new Throwable());
				}
			}
		} catch (Throwable t) {
			if (c != null) {
				c.onError(this, Platform.ACTION_USER_INFOR, t);
			}
		}
	}

	protected void b(int action, int page, String backInfo) {
		if (c != null) {
			c.onCancel(this, 2);
		}
	}

	/**
	 * Passes errCode through as the action argument of onCancel.
	 */
	protected void a(String fid, String fname, int errCode,
			HashMap<String, Object> res, HashMap<String, String> keysMap) {
		if (c != null) {
			c.onCancel(this, errCode);
		}
	}

	/**
	 * Builds the share record. params must already be a VKontakte.ShareParams, or the cast throws.
	 * The post id comes from response.response.post_id; if response holds that map but not the
	 * key, String.valueOf makes the id the text null.
	 */
	protected f.a a(final Platform.ShareParams params,
			HashMap<String, Object> response) {
		final ShareParams sp = (ShareParams) params;
		final f.a shareData = new f.a();
		shareData.b = sp.text;

		if (!TextUtils.isEmpty(sp.imagePath)) {
			shareData.e.add(sp.imagePath);
		}

		if (response != null) {
			HashMap<String, Object> res = (HashMap<String, Object>) response.get("response");
			if (res != null) {
				shareData.a = String.valueOf(res.get("post_id"));
			}
		}
		// The raw response is kept even when it is null.
		shareData.g = response;
		return shareData;  
	}

}
