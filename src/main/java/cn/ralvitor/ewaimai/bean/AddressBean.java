/*
 * Holds one address as four text parts plus latitude and longitude, and converts it to and from a
 * flat JSON object that uses the field names as keys.
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前位置或送餐地址：省、市、区、街道和经纬度
 */
public class AddressBean extends BaseBean {
	public String pro = "";
	public String city = "";
	public String area = "";
	public String road = "";
	public double lat;
	public double lon;

	public void reset() {
		pro = "";
		city = "";
		area = "";
		road = "";
		lat = 0;
		lon = 0;
	}

	/**
	 * 位置栏和地址列表里显示的一行文字
	 */
	public String toShowString() {
		// Leaves out the province, so city "A", area "B" and road "C" give "ABC".
		return city + area + road;
	}

	/**
	 * 完整地址
	 */
	@Override
	public String toString() {
		return pro + city + area + road;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("pro", pro);
			obj.put("city", city);
			obj.put("area", area);
			obj.put("road", road);
			obj.put("lat", lat);
			obj.put("lon", lon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Null or empty input leaves every field as it was. A JSON error stops at the first missing
	 * key, so earlier fields keep their new values and later ones their old.
	 */
	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				pro = obj.getString("pro");
				city = obj.getString("city");
				area = obj.getString("area");
				road = obj.getString("road");
				lat = obj.getDouble("lat");
				lon = obj.getDouble("lon");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
