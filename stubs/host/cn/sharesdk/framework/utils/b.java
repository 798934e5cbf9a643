// Stand-in of the host framework's device helper: the folder the host keeps its files in.
package cn.sharesdk.framework.utils;

import android.content.Context;

public class b {
	private static b instance;

	public static synchronized b a(Context context) {
		if (instance == null) {
			instance = new b();
		}
		return instance;
	}

	/** The host's folder name under external storage. */
	public String m() {
		return "framework/images";
	}
}
