// Stand-in of the host framework's web sign-in page. No browser loads pages here, so the page
// requests the sign-in URL itself through the network stand-in and hands the redirect to the
// platform's client, as a browser would.
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.webkit.WebView;

import cn.sharesdk.framework.g;

import java.io.IOException;

public class h {
	final g helper;
	private final Context context;

	public h(g helper, Context context) {
		this.helper = helper;
		this.context = context;
	}

	public void show() {
		try {
			String url = helper.getAuthorizeUrl();
			WebView view = new WebView(context);
			b client = helper.getAuthorizeWebviewClient(this);
			view.setWebViewClient(client);
			view.loadUrl(url);
			String location = new cn.sharesdk.framework.a.g().getRedirect(url);
			if (location == null || !client.shouldOverrideUrlLoading(view, location)) {
				throw new IOException("the sign-in page did not redirect back: " + location);
			}
		} catch (Throwable t) {
			helper.getAuthorizeListener().onError(t);
		}
	}

	public void finish() {
	}
}
