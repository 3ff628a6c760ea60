/*
 * Holds a page of orders (status, description, page number, total) and converts it to and from a
 * JSON string. Each OrderOrderBean in al_listOrder is stored as its own JSON text inside the
 * "orderList" array. stringToBean reads each element back as a String, hands it to
 * OrderOrderBean.stringToBean, then fills this same object in place and returns it.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderBean extends BaseBean {
	private String cacheKey = "GetMyList";
	@Override
	public String getCacheKey() {
		return cacheKey;
	}
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	private String status;
	private String desc;
	private int page,total;
	public ArrayList<OrderOrderBean> al_listOrder = new ArrayList<OrderOrderBean>();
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
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
			obj.put("desc", desc);
			obj.put("page", page);
			obj.put("total", total);
			JSONArray array = new JSONArray();
			for(OrderOrderBean oob:al_listOrder){
				// Puts the order's serialized text, not a nested object, so every array element is
				// a string; the (String) cast in stringToBean depends on this.
				array.put(oob.beanToString());
			}
			obj.put("orderList", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	@Override
	public BaseBean stringToBean(String data) {
		if(data !=null && !(data==null||data.equals(""))){
			try {
				// Cleared first so a reload replaces the list. If page, total or orderList is
				// missing, the JSONException is printed, the list stays empty, and status and desc
				// keep the values just set.
				al_listOrder.clear();
				JSONObject obj = new JSONObject(data);
				setStatus(obj.optString("status", null));
				setDesc(obj.optString("desc", null));
				setPage(obj.getInt("page"));
				setTotal(obj.getInt("total"));

				JSONArray array = obj.getJSONArray("orderList");
				for(int i=0;i<array.length();i++){
					OrderOrderBean oob = new OrderOrderBean();
					oob.stringToBean((String)array.get(i));
					al_listOrder.add(oob);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
