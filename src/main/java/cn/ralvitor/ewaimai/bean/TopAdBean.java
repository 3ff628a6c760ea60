/*
 * Holds one advertisement's name, picture, type and resource strings plus a Drawable. Only the
 * four strings are converted to and from a JSON object.
 */
package cn.ralvitor.ewaimai.bean;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

public class TopAdBean extends BaseBean {
	private String adName = "", adPic = "", adType = "", adRes = "";
	/**
	 * Not part of the JSON form, so a bean read back from text has it null unless it is set
	 * afterwards.
	 */
	public Drawable drawable = null;

	public String getAdName() {
		return adName;
	}
	public void setAdName(String adName) {
		this.adName = adName;
	}
	public String getAdPic() {
		return adPic;
	}
	public void setAdPic(String adPic) {
		this.adPic = adPic;
	}
	public String getAdType() {
		return adType;
	}
	public void setAdType(String adType) {
		this.adType = adType;
	}
	public String getAdRes() {
		return adRes;
	}
	public void setAdRes(String adRes) {
		this.adRes = adRes;
	}
	@Override
	public String beanToString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("adName", getAdName());
			obj.put("adPic", getAdPic());
			obj.put("adType", getAdType());
			obj.put("adRes", getAdRes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	@Override
	public BaseBean stringToBean(String data) {
		if(data !=null){
			try {
				JSONObject obj = new JSONObject(data);
				// All four keys are required and read in this order. If one is missing, getString
				// throws and the keys after it keep their old values, which start as empty
				// strings.
				setAdName(obj.getString("adName"));
				setAdPic(obj.getString("adPic"));
				setAdType(obj.getString("adType"));
				setAdRes(obj.getString("adRes"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

}
