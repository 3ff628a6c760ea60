/*
 * Holds one supported city as an id and a name, both strings, converted to and from a flat JSON
 * object with the keys "cityId" and "cityName".
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个支持的城市
 */
public class SupportCityBean extends BaseBean {
	/**
	 * A String, matching the String cityid in GloableData rather than the int cityId of
	 * ShopDetailBean.
	 */
	private String cityId = "";
	private String cityName = "";

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cityId", cityId);
			obj.put("cityName", cityName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				cityId = obj.getString("cityId");
				// A missing "cityName" key leaves the name unchanged after the id has already been
				// replaced.
				cityName = obj.getString("cityName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
