// Stand-in of the host framework's base of a platform's API helper: keeps the platform and opens
// the sign-in page.
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.h;

public abstract class g {
	protected final Platform a;
	private AuthorizeListener listener;

	public g(Platform platform) {
		a = platform;
	}

	/** Keeps the listener and opens the sign-in page. */
	protected void b(AuthorizeListener l) {
		listener = l;
		new h(this, a.getContext()).show();
	}

	protected int c() {
		return a.getPlatformId();
	}

	public AuthorizeListener getAuthorizeListener() {
		return listener;
	}

	public abstract b getAuthorizeWebviewClient(h dialog);

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();
}
