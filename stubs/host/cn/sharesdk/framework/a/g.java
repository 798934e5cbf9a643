// Stand-in of the host framework's HTTP client, on HttpURLConnection. When the system property
// stubs.server is set (e.g. http://127.0.0.1:8080), every https request goes to that server
// instead, path and query kept; other URLs go as given.
package cn.sharesdk.framework.a;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

public class g {

	private static HttpURLConnection open(String url) throws Exception {
		String server = System.getProperty("stubs.server");
		if (server != null && url.startsWith("https://")) {
			int path = url.indexOf('/', "https://".length());
			url = server + (path < 0 ? "" : url.substring(path));
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * Posts params as a form, or as multipart with the file pair (value: the file's path) when
	 * one is given, and gives the body. Headers and options are taken as the defaults here.
	 */
	public String a(String url, ArrayList<d> params, d file, ArrayList<d> headers, Object options)
			throws Exception {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (file == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			StringBuilder form = new StringBuilder();
			for (d param : params) {
				if (param.value != null) {
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.name, "UTF-8"))
							.append('=').append(URLEncoder.encode(param.value, "UTF-8"));
				}
			}
			body.write(form.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String boundary = UUID.randomUUID().toString();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			File f = new File(file.value);
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.name
					+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(f.toPath()));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		try (OutputStream out = conn.getOutputStream()) {
			body.writeTo(out);
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Downloads url into file. */
	public void a(String url, File file) throws Exception {
		try (InputStream in = open(url).getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Requests url without following a redirect, and gives the redirect's Location, or null. */
	public String getRedirect(String url) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setInstanceFollowRedirects(false);
		conn.getResponseCode();
		return conn.getHeaderField("Location");
	}
}
