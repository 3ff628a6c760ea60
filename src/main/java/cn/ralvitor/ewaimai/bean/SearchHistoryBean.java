/*
 * Holds one search keyword with a long date value, converted to and from JSON under the keys
 * "keyWord" and "date".
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条搜索历史
 */
public class SearchHistoryBean extends BaseBean {
	private String keyWord = "";
	/**
	 * Zero until set; written and read as a JSON long.
	 */
	private long date;

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("keyWord", keyWord);
			obj.put("date", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * A missing "date" key throws after keyWord has already been replaced, which leaves the bean
	 * half updated.
	 */
	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				keyWord = obj.getString("keyWord");
				date = obj.getLong("date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
