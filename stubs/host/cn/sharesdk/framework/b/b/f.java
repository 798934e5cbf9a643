// Stand-in of the host framework's statistics record of a share.
package cn.sharesdk.framework.b.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {

	/** The content of a completed share. */
	public static class a {
		/** The post's id. */
		public String a;
		/** The text. */
		public String b;
		/** The images. */
		public ArrayList<String> e = new ArrayList<String>();
		/** The server's reply. */
		public HashMap<String, Object> g;
	}
}
