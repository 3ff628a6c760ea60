/*
 * Fetches a URL that already carries its parameters with a GET through NetManagerApache and
 * returns the body decoded as UTF-8. Any failure, including a non-200 status, comes back as an
 * EtouchException.NetworkException that carries the URL.
 */
package cn.ralvitor.ewaimai.manager;

import android.content.Context;

import cn.ralvitor.ewaimai.common.EtouchException;

import java.io.InputStream;
import java.util.Hashtable;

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
			// NetManagerApache hands back the whole answer, already read into memory
			InputStream in = NetManagerApache.getInstance(null).doGetAsInputstream(url, new Hashtable<String, String>());
			// The returned stream is a ByteArrayInputStream over the full body, so available() is
			// the whole remaining length and the single read below fills the array.
			byte[] data = new byte[in.available()];
			in.read(data);
			return new String(data, "UTF-8");
		} catch (Exception e) {
			throw new EtouchException.NetworkException(url, e);
		}
	}
}
