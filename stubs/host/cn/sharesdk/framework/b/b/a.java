// Stand-in of the host framework's statistics record of an API call.
package cn.sharesdk.framework.b.b;

public class a {
	/** The platform id. */
	public int a;
	/** The call's path. */
	public String b;
}
