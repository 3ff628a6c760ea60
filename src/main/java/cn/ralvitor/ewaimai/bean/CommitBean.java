/*
 * A status reply that also carries an order id, serialised together with status and desc as one
 * flat JSON object.
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单或评价的返回结果
 */
public class CommitBean extends StatusBean {
	private String orderid = "";

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", getStatus());
			obj.put("desc", getDesc());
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
				setStatus(obj.getString("status"));
				setDesc(obj.getString("desc"));
				// Input without an "orderid" key throws here after status and desc are already
				// set, so orderid keeps its previous value.
				orderid = obj.getString("orderid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
