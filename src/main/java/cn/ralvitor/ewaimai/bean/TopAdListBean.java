/*
 * Holds a result description, a status and a list of TopAdBean entries under the default cache key
 * "TopAdListBean", and converts them to and from JSON. Each ad is stored as its own JSON text
 * inside the list array. stringToBean passes each element's text back to TopAdBean.stringToBean.
 */
package cn.ralvitor.ewaimai.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopAdListBean extends BaseBean {

	
	private String cacheKey = "TopAdListBean";
	
	@Override
	public String getCacheKey() {
		return cacheKey;
	}
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public String resultDes = "", resultStatus = "";
	public ArrayList<TopAdBean> list = new ArrayList<TopAdBean>();

	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("resultDes", resultDes);
			obj.put("resultStatus", resultStatus);
			
			JSONArray array = new JSONArray();
			for(TopAdBean tb:list){
				// Each entry is a string holding JSON, not a nested object.
				array.put(tb.beanToString());
			}
			obj.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	@Override
	public BaseBean stringToBean(String data) {
		try {
			if (data != null) {
				// Cleared first so loading replaces the list instead of appending. A missing
				// resultDes, resultStatus or list key throws after the clear and leaves the list
				// empty.
				list.clear();
				JSONObject obj = new JSONObject(data);
				resultDes = obj.getString("resultDes");
				resultStatus = obj.getString("resultStatus");
				
				JSONArray array = obj.getJSONArray("list");
				
				for(int i=0;i<array.length();i++){
					TopAdBean tb = new TopAdBean();
					// toString gives the JSON text whether the element is a string, as
					// beanToString writes it, or a nested object.
					tb.stringToBean(array.get(i).toString());
					list.add(tb);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
