package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单或评价的返回结果
 */
public class CommitBean extends BaseBean {
	private String status = "";
	private String desc = "";
	private String orderid = "";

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

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
			obj.put("desc", desc);
			obj.put("orderid", orderid);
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
				orderid = obj.getString("orderid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
