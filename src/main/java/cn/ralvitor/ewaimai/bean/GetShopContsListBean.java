/*
 * Holds one page of shop comments: page number, total, status and the comment list. Each comment
 * is written into the "list" array as the JSON text of a ShopContBean. Reading parses every
 * element again through ShopContBean.stringToBean.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家评论列表（分页）
 */
public class GetShopContsListBean extends StatusBean {
	private int page;
	private int total;
	public ArrayList<ShopContBean> list = new ArrayList<ShopContBean>();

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

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("page", page);
			obj.put("total", total);
			obj.put("status", getStatus());
			obj.put("desc", getDesc());
			JSONArray array = new JSONArray();
			for (ShopContBean cb : list) {
				// Each comment is nested as a string rather than an object, which is why the
				// reader calls getString on each element.
				array.put(cb.beanToString());
			}
			obj.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				// The list is cleared before parsing, so reusing the bean replaces the previous
				// page instead of appending to it.
				list.clear();
				JSONObject obj = new JSONObject(data);
				page = obj.getInt("page");
				total = obj.getInt("total");
				setStatus(obj.getString("status"));
				setDesc(obj.getString("desc"));
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					ShopContBean cb = new ShopContBean();
					cb.stringToBean(array.getString(i));
					list.add(cb);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
