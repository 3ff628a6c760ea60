/*
 * Holds one shop in a list: id, name, lev, icon, star rating, address, distance text and
 * coordinates. beanToString and stringToBean mirror each other key for key, including keys such as
 * "adress" and "longtude", so a saved string reads back into the same values. A key renamed in one
 * method must be renamed in the other, or reading stops at that key.
 */
package cn.ralvitor.ewaimai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近商家列表中的一个商家
 */
public class ShopBean extends BaseBean {
	private String id = "";
	private String name = "";
	private String lev = "";
	private String icon = "";
	/**
	 * JSON has no float type, so the rating is written as a number and read back with getDouble,
	 * then narrowed; for example 4.5 round-trips exactly.
	 */
	private float star;
	private String adress = "";
	/**
	 * Kept as display text, not a number.
	 */
	private String dis = "";
	private double latitude;
	private double longtude;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLev() {
		return lev;
	}

	public void setLev(String lev) {
		this.lev = lev;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public float getStar() {
		return star;
	}

	public void setStar(float star) {
		this.star = star;
	}

	public String getAdress() {
		return adress;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public String getDis() {
		return dis;
	}

	public void setDis(String dis) {
		this.dis = dis;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongtude(double longtude) {
		this.longtude = longtude;
	}

	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("name", name);
			obj.put("lev", lev);
			obj.put("icon", icon);
			obj.put("star", star);
			obj.put("adress", adress);
			obj.put("dis", dis);
			obj.put("latitude", latitude);
			obj.put("longtude", longtude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				id = obj.getString("id");
				name = obj.getString("name");
				lev = obj.getString("lev");
				icon = obj.getString("icon");
				star = (float) obj.getDouble("star");
				adress = obj.getString("adress");
				dis = obj.getString("dis");
				latitude = obj.getDouble("latitude");
				// Parsing stops at the first missing or mistyped key. Fields read before it keep
				// their new values, and the rest stay as they were.
				longtude = obj.getDouble("longtude");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
