// Stand-in of the host framework's name/value pair for requests.
package cn.sharesdk.framework.a;

public class d {
	public final String name;
	public final String value;

	public d(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
