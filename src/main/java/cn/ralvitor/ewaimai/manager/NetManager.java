package cn.ralvitor.ewaimai.manager;

import android.content.Context;

import cn.ralvitor.ewaimai.common.EtouchException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET一个已带参数的地址，返回内容字符串
 */
public class NetManager {
	private static NetManager instance;

	private NetManager() {
	}

	public static NetManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetManager();
		}
		return instance;
	}

	public String dogetAsString(String url) throws EtouchException.NetworkException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new EtouchException.NetworkException("HTTP " + conn.getResponseCode(), null);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
			conn.disconnect();
			return out.toString("UTF-8");
		} catch (EtouchException.NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new EtouchException.NetworkException(url, e);
		}
	}
}
