// Stand-in of the host framework's network entry: its request forms post through a.g.
package cn.sharesdk.framework.a;

import java.util.ArrayList;

public class h {
	private static final h instance = new h();

	public static h a() {
		return instance;
	}

	/** Posts params as a form and gives the body; path and platformId name the call. */
	public String a(String url, ArrayList<d> params, String path, int platformId) throws Exception {
		return a(url, params, null, null, path, platformId);
	}

	public String a(String url, ArrayList<d> params, d file, ArrayList<d> headers, String path,
			int platformId) throws Exception {
		return new g().a(url, params, file, headers, null);
	}
}
