package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏/取消收藏商家的返回结果
 */
public class CollectShopBean extends BaseBean {
	private String status = "";
	private String desc = "";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
			obj.put("desc", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				status = obj.getString("status");
				desc = obj.getString("desc");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
