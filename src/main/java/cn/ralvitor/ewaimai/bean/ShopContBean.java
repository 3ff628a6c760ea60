/*
 * Holds one comment on a shop: uid, text and date, all strings, converted to and from a flat JSON
 * object. GetShopContsListBean stores each of these as a string inside its list array.
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家的一条评论
 */
public class ShopContBean extends BaseBean {
	private String uid = "";
	private String content = "";
	/**
	 * Kept as text exactly as received; nothing here parses it as a date.
	 */
	private String date = "";

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", uid);
			obj.put("content", content);
			obj.put("date", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				uid = obj.getString("uid");
				content = obj.getString("content");
				date = obj.getString("date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
