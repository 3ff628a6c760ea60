/*
 * Holds the full detail of one shop and extends StatusBean, so the same object also carries the
 * reply's status and desc. beanToString writes every field except the decoded bitMap into one flat
 * JSON object, and stringToBean reads the same keys back in the same order. getCacheKey exposes
 * the shop id as the key under which the serialised form is cached. Any field added to the class
 * has to be added to both conversion methods, or it is lost on a round trip.
 */
package cn.ralvitor.ewaimai.bean;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家详情，以商家id为缓存键
 */
public class ShopDetailBean extends StatusBean {
	private String id = "";
	private String name = "";
	private String lev = "";
	private String icon = "";
	/**
	 * Written as a JSON number, then read back with getDouble and cast to float.
	 */
	private float star;
	private String averp = "";
	private String iscoll = "";
	private String addr = "";
	private String ph = "";
	private String details = "";
	private String rec = "";
	private String start = "";
	private String end = "";
	private String lonmon = "";
	private String area = "";
	private String note = "";
	private String poly = "";
	/**
	 * An int here, while SupportCityBean keeps its cityId as a String. getInt also accepts a
	 * numeric string in the JSON, so either form parses.
	 */
	private int cityId;
	private double latitude;
	private double longitude;
	/** The decoded logo, null until loaded; not part of the JSON form. */
	public Bitmap bitMap = null;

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

	public String getAverp() {
		return averp;
	}

	public void setAverp(String averp) {
		this.averp = averp;
	}

	public String getIscoll() {
		return iscoll;
	}

	public void setIscoll(String iscoll) {
		this.iscoll = iscoll;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getPh() {
		return ph;
	}

	public void setPh(String ph) {
		this.ph = ph;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getRec() {
		return rec;
	}

	public void setRec(String rec) {
		this.rec = rec;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getLonmon() {
		return lonmon;
	}

	public void setLonmon(String lonmon) {
		this.lonmon = lonmon;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPoly() {
		return poly;
	}

	public void setPoly(String poly) {
		this.poly = poly;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * The key is the shop id alone, so a bean that has not been filled in yet returns the empty
	 * string.
	 */
	@Override
	public String getCacheKey() {
		return id;
	}

	/**
	 * Writes status and desc after the shop fields. bitMap is left out, so a bean rebuilt from
	 * this text has a null bitMap until the logo is loaded again.
	 */
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("name", name);
			obj.put("lev", lev);
			obj.put("icon", icon);
			obj.put("star", star);
			obj.put("averp", averp);
			obj.put("iscoll", iscoll);
			obj.put("addr", addr);
			obj.put("ph", ph);
			obj.put("details", details);
			obj.put("rec", rec);
			obj.put("start", start);
			obj.put("end", end);
			obj.put("lonmon", lonmon);
			obj.put("area", area);
			obj.put("note", note);
			obj.put("poly", poly);
			obj.put("cityId", cityId);
			obj.put("latitude", latitude);
			obj.put("longitude", longitude);
			obj.put("status", getStatus());
			obj.put("desc", getDesc());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * The first missing key or type mismatch throws, and later assignments are skipped. For
	 * example, input without "poly" updates id through note but leaves poly, cityId, both
	 * coordinates, status and desc at their old values.
	 */
	public BaseBean stringToBean(String data) {
		if (data != null && !data.equals("")) {
			try {
				JSONObject obj = new JSONObject(data);
				id = obj.getString("id");
				name = obj.getString("name");
				lev = obj.getString("lev");
				icon = obj.getString("icon");
				star = (float) obj.getDouble("star");
				averp = obj.getString("averp");
				iscoll = obj.getString("iscoll");
				addr = obj.getString("addr");
				ph = obj.getString("ph");
				details = obj.getString("details");
				rec = obj.getString("rec");
				start = obj.getString("start");
				end = obj.getString("end");
				lonmon = obj.getString("lonmon");
				area = obj.getString("area");
				note = obj.getString("note");
				poly = obj.getString("poly");
				cityId = obj.getInt("cityId");
				latitude = obj.getDouble("latitude");
				longitude = obj.getDouble("longitude");
				setStatus(obj.getString("status"));
				setDesc(obj.getString("desc"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}
}
