/*
 * Uploads a local image file as the raw body of a POST request, with kind, target id and title
 * URL-encoded into the query string. Returns the server's reply text as the image address.
 */
package cn.ralvitor.ewaimai.common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 上传图片，返回服务器上图片的地址
 */
public class UploadImage {
	private static final String UPLOAD_URL = "http://api.takeout.example:8080/EwaimaiV2/upload?";

	public String upload(String kind, String targetId, String title, String localPath) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL + "kind=" + URLEncoder.encode(kind, "UTF-8")
				+ "&targetid=" + URLEncoder.encode(targetId, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8"))
				.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "image/jpeg");
		OutputStream os = conn.getOutputStream();
		InputStream in = new FileInputStream(localPath);
		byte[] buf = new byte[8192];
		// Streams the file in 8 KB chunks instead of reading it into memory at once.
		for (int n; (n = in.read(buf)) != -1;)
			os.write(buf, 0, n);
		in.close();
		os.close();
		// Any status other than 200 throws an IOException with the code. A body that is empty
		// after UTF-8 decoding and trimming also throws, so the caller either gets a non-empty
		// address or an exception.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode());
		InputStream res = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n; (n = res.read(buf)) != -1;)
			out.write(buf, 0, n);
		res.close();
		conn.disconnect();
		String url = out.toString("UTF-8").trim();
		if (url.equals(""))
			throw new IOException("no address");
		return url;
	}
}
