/*
 * Watches the authorization WebView for VK's redirect to redirectUri, closes the page at that
 * point, and hands the parameters carried by the redirect URL to the listener as a success or an
 * error.
 */
package cn.sharesdk.vkontakte;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.h;
import cn.sharesdk.framework.utils.R;

public class VKontakteAuthorizeClient extends b {

	public VKontakteAuthorizeClient(h dialog) {
		super(dialog);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(redirectUri)) {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			activity.finish();
			onComplete(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Repeats the redirect check because WebView does not send every navigation, such as the
		// first load, through shouldOverrideUrlLoading.
		if (url.startsWith(redirectUri)) {
			view.setVisibility(View.INVISIBLE);
			view.stopLoading();
			activity.finish();
			onComplete(url);
			return;
		}

		super.onPageStarted(view, url, favicon);
	}

	protected void onComplete(String url) {
		Bundle values = R.urlToBundle(url);
		// Both keys are required because VKontakte's handler parses expires_in as a long, which
		// would fail on a missing value.
		if (values.containsKey("access_token") && values.containsKey("expires_in")) {
			if (listener != null) {
				listener.onComplete(values);
			}
		} else {
			if (listener != null) {
				listener.onError(new Throwable("access_token or expires_in is null"));
			}
		}
	}

}
