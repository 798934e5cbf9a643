// Stand-in of the host framework's sign-in page client: a platform's client extends it to catch
// the redirect that ends the sign-in.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public abstract class b extends WebViewClient {
	protected final h activity;
	protected final String redirectUri;
	protected final AuthorizeListener listener;

	public b(h activity) {
		this.activity = activity;
		this.redirectUri = activity.helper.getRedirectUri();
		this.listener = activity.helper.getAuthorizeListener();
	}

	protected abstract void onComplete(String url);
}
