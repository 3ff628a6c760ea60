/*
 * Singleton wrapper over one private SharedPreferences file that holds settings and user state.
 * Each setter writes one or a few keys and commits synchronously. Each getter returns a fixed
 * default when its key is absent: true for first run, location updates and automatic picture
 * download, and empty strings for ids and city. OrderNoticeService writes OneOrderBeanString and
 * IsNeedLoadData before it opens the order detail screen.
 */
package cn.ralvitor.ewaimai.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 软件设置和用户数据SharedPreferences
 *
 */
public class Preferences {
	private String DB_NAME = "ewaimai.db";
	private static Preferences instance;
	private Context context;
	SharedPreferences settings;
	/**
	 * One editor shared by all setters; each commit writes everything that editor holds.
	 */
	SharedPreferences.Editor editor;

	private Preferences(Context context) {
		this.context = context;
		settings = this.context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * Not synchronized. The Context from the first call is kept in the static instance, and the
	 * contexts passed in later calls are ignored.
	 */
	public static Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}

	public void setIMEI(String imei) {
		editor.putString("IMEI", imei);
		editor.commit();
	}

	public String getIMEI() {
		return settings.getString("IMEI", "131234343545465676");
	}

	public void setUID(String uid) {
		editor.putString("UID", uid);
		editor.commit();
	}

	public String getUID() {
		return settings.getString("UID", "");
	}

	/**
	 * All three keys go into one commit, so the city id and the names change together.
	 */
	public void setCity(String cityId, String cityName, String provinceName) {
		editor.putString("CityId", cityId);
		editor.putString("CityName", cityName);
		editor.putString("ProvinceName", provinceName);
		editor.commit();
	}

	public String getCityId() {
		return settings.getString("CityId", "");
	}

	public String getCityName() {
		return settings.getString("CityName", "");
	}

	public String getProvinceName() {
		return settings.getString("ProvinceName", "");
	}

	public void setIsNeedUpdateLocation(boolean isNeed) {
		editor.putBoolean("IsNeedUpdateLocation", isNeed);
		editor.commit();
	}

	public boolean getIsNeedUpdateLocation() {
		return settings.getBoolean("IsNeedUpdateLocation", true);
	}

	public void setLastPositionAndAddress(String address) {
		editor.putString("LastPositionAndAddress", address);
		editor.commit();
	}

	public String getLastPositionAndAddress() {
		// Defaults to null, unlike the other string getters, so a caller can tell that no address
		// was ever saved.
		return settings.getString("LastPositionAndAddress", null);
	}

	public void setLocationUpdateTime(long time) {
		editor.putLong("LocationUpdateTime", time);
		editor.commit();
	}

	public long getLocationUpdateTime() {
		// Defaults to 30 seconds, expressed in milliseconds, when never set.
		return settings.getLong("LocationUpdateTime", 30 * 1000);
	}

	public void setIsFirstRun(boolean isFirstRun) {
		editor.putBoolean("IsFirstRun", isFirstRun);
		editor.commit();
	}

	public boolean getIsFirstRun() {
		return settings.getBoolean("IsFirstRun", true);
	}

	public void setAutoDownPic(boolean auto) {
		editor.putBoolean("AutoDownPic", auto);
		editor.commit();
	}

	public boolean getAutoDownPic() {
		return settings.getBoolean("AutoDownPic", true);
	}

	/**
	 * true: 不记录浏览历史
	 */
	public void setViewHistory(boolean notRecord) {
		editor.putBoolean("ViewHistory", notRecord);
		editor.commit();
	}

	/**
	 * Default false, so history is recorded until the setting is changed.
	 */
	public boolean getViewHistory() {
		return settings.getBoolean("ViewHistory", false);
	}

	public void setOneOrderBeanString(String order) {
		editor.putString("OneOrderBeanString", order);
		editor.commit();
	}

	public String getOneOrderBeanString() {
		return settings.getString("OneOrderBeanString", "");
	}

	public void setIsNeedLoadData(boolean isNeed) {
		editor.putBoolean("IsNeedLoadData", isNeed);
		editor.commit();
	}

	public boolean getIsNeedLoadData() {
		return settings.getBoolean("IsNeedLoadData", false);
	}

	public void setJumpOrderId(String orderId) {
		editor.putString("JumpOrderId", orderId);
		editor.commit();
	}

	public String getJumpOrderId() {
		return settings.getString("JumpOrderId", "");
	}
}
