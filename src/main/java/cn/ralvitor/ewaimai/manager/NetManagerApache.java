/*
 * Sends a GET or a form POST built from a parameter table over HttpURLConnection. It returns the
 * whole response body as an in-memory stream, gunzipped when the server says gzip. Both request
 * methods encode the table with toQuery and then pass the connection to read. read sets the
 * timeouts, rejects every status except 200, copies the body into memory and disconnects. Callers
 * therefore get a stream that no longer depends on the connection.
 */
package cn.ralvitor.ewaimai.manager;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * 网络请求：GET/POST 参数表，返回解压后的响应内容
 */
public class NetManagerApache {
	private static NetManagerApache instance;

	private NetManagerApache() {
	}

	public static NetManagerApache getInstance(Context context) {
		if (instance == null) {
			instance = new NetManagerApache();
		}
		return instance;
	}

	public InputStream doGetAsInputstream(String url, Hashtable<String, String> params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + toQuery(params)).openConnection();
		return read(conn);
	}

	public InputStream doPostAsInputstream(String url, Hashtable<String, String> params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		// The POST body is the same encoded string a GET would append, written before read asks
		// for the response code.
		os.write(toQuery(params).getBytes("UTF-8"));
		os.close();
		return read(conn);
	}

	/**
	 * Joins URL-encoded key=value pairs with "&", in the Hashtable's own unspecified order; for
	 * example {a=1, b="x y"} gives "a=1&b=x+y" or "b=x+y&a=1". An empty table gives "".
	 */
	private String toQuery(Hashtable<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.get(key), "UTF-8"));
		}
		return sb.toString();
	}

	private InputStream read(HttpURLConnection conn) throws IOException {
		// Timeouts must be set before getResponseCode, which is what sends the request: 15 s to
		// connect and 30 s for each read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			// getContentEncoding can be null; calling equalsIgnoreCase on the literal then just
			// yields false.
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
				in = new GZIPInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
			// Buffering the whole body lets finally disconnect at once while the caller still gets
			// every byte.
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			// Runs both after a full read and when the status or a read throws.
			conn.disconnect();
		}
	}
}
