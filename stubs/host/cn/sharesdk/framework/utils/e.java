// Stand-in of the host framework's log.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class e {

	public static void c(Throwable t) {
		Log.w("framework", t);
	}
}
