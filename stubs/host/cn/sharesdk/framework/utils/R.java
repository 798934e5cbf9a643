// Stand-in of the host framework's text and URL helpers.
package cn.sharesdk.framework.utils;

import android.os.Bundle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

public class R {

	/** A date such as "1990-5-12" as milliseconds since 1970. */
	public static long dateStrToLong(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	/** The parameters of the URL's query and fragment. */
	public static Bundle urlToBundle(String url) {
		Bundle values = new Bundle();
		for (String pair : url.replaceFirst("^[^?#]*", "").split("[?#&]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.putString(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}
}
