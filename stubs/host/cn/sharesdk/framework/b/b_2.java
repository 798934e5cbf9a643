// Stand-in of the host framework's statistics: keeps the records that the platforms hand it.
package cn.sharesdk.framework.b;

import android.content.Context;

import java.util.ArrayList;

public class b_2 {
	private static b_2 instance;
	public final ArrayList<Object> records = new ArrayList<Object>();

	public static synchronized b_2 a(Context context) {
		if (instance == null) {
			instance = new b_2();
		}
		return instance;
	}

	public synchronized void a(Object record) {
		records.add(record);
	}
}
