// Stand-in of the host framework's Platform: the base that a platform plug-in extends. It keeps
// the platform's db and settings, carries out the app's calls through the plug-in's hooks, and
// reports each job's end to the app's listener.
package cn.sharesdk.framework;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.b.b.f;
import cn.sharesdk.framework.b.b_2;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	protected final PlatformDb a = new PlatformDb();
	protected final PlatformActionListener c = new PlatformActionListener() {

		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			if (action == ACTION_SHARE) {
				b_2.a(context).a(a((ShareParams) res.get("ShareParams"), res));
			}
			if (listener != null) {
				listener.onComplete(plat, action, res);
			}
		}

		public void onError(Platform plat, int action, Throwable t) {
			if (listener != null) {
				listener.onError(plat, action, t);
			}
		}

		public void onCancel(Platform plat, int action) {
			if (listener != null) {
				listener.onCancel(plat, action);
			}
		}
	};

	private final Context context;
	private PlatformActionListener listener;
	private int waitingAction;
	private Object waitingExtra;

	public Platform(Context context) {
		this.context = context;
		a();
	}

	public Context getContext() {
		return context;
	}

	/** The app's setting for this platform: the system property {@code <name>.<key>}. */
	public String getDevinfo(String key) {
		return System.getProperty(getName() + "." + key);
	}

	/** Dev info that the host's server would deliver under netKey; with no server, the app's own. */
	protected String a(String netKey, String localKey) {
		return getDevinfo(localKey);
	}

	public boolean isValid() {
		String expiresTime = a.get("expiresTime");
		return !TextUtils.isEmpty(a.getToken()) && expiresTime != null
				&& Long.parseLong(expiresTime) > System.currentTimeMillis();
	}

	/** Link shortening is off here: the text comes back as given. */
	protected String getShortLintk(String text, boolean shortFormat) {
		return text;
	}

	/** Signs in first; the action waits until the sign-in completes. */
	protected void b(int action, Object extra) {
		waitingAction = action;
		waitingExtra = extra;
		a((String[]) null);
	}

	/** Carries out an action; a completed sign-in carries out the action waiting for it. */
	protected void d(int action, Object extra) {
		if (action == ACTION_AUTHORIZING && waitingAction != 0) {
			action = waitingAction;
			extra = waitingExtra;
			waitingAction = 0;
		}
		if (action == ACTION_SHARE) {
			a((ShareParams) extra);
		} else if (action == ACTION_USER_INFOR) {
			c((String) extra);
		} else {
			c.onComplete(this, action, null);
		}
	}

	private void act(int action, Object extra) {
		if (a(action, extra)) {
			d(action, extra);
		}
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public PlatformDb getDb() {
		return a;
	}

	public void authorize(String[] scopes) {
		waitingAction = 0;
		a(scopes);
	}

	public void share(ShareParams params) {
		act(ACTION_SHARE, params);
	}

	public void showUser(String account) {
		act(ACTION_USER_INFOR, account);
	}

	public void getShareInfo(String shareId) {
		b(shareId);
	}

	public void getFriendList(int count, int page, String account) {
		a(count, page, account);
	}

	public void getPage(int count, int page, String backInfo) {
		b(count, page, backInfo);
	}

	public void customAction(String fid, String fname, int errCode, HashMap<String, Object> res,
			HashMap<String, String> keysMap) {
		a(fid, fname, errCode, res, keysMap);
	}

	public abstract String getName();

	public abstract int getVersion();

	protected abstract int getPlatformId();

	/** Called when the platform is made. */
	protected abstract void a();

	protected abstract void a(String[] scopes);

	/** True when the action may go on now; otherwise the platform signs in first. */
	protected abstract boolean a(int action, Object extra);

	protected abstract void a(ShareParams params);

	protected abstract void b(String shareId);

	protected abstract void a(int count, int page, String account);

	protected abstract void c(String account);

	protected abstract void b(int count, int page, String backInfo);

	protected abstract void a(String fid, String fname, int errCode, HashMap<String, Object> res,
			HashMap<String, String> keysMap);

	/** The content of a completed share, for the statistics. */
	protected abstract f.a a(ShareParams params, HashMap<String, Object> response);

	public static class ShareParams {
		public String text;
		public String imagePath;
	}
}
