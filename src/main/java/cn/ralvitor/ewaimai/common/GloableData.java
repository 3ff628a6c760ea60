/*
 * Process-wide mutable statics shared between screens and the service: the current address, user
 * and device ids, the chosen city, the picture cache path and the broadcast action names. Nothing
 * here is saved to storage.
 */
package cn.ralvitor.ewaimai.common;

import android.os.Environment;

import cn.ralvitor.ewaimai.bean.AddressBean;

/**
 * 全局数据
 */
public class GloableData {
	/** 当前位置 */
	public static AddressBean nowAddressBean = new AddressBean();
	public static String uid = "";
	public static String imei = "";
	/** 选择的城市id，""表示还没有选择城市 */
	public static String cityid = "";
	public static String cityname = "";
	public static String provincename = "";
	/** 定位得到的城市（不带“市”） */
	public static String GpsCityName = "";
	/** 图片缓存目录 */
	public static String pictureBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ewaimai/pic/";
	/**
	 * Evaluated once, when the class loads, from the external storage root. It ends with a slash
	 * so file names can be appended directly.
	 */
	public static boolean isMyShopRefresh = false;

	/** 位置或城市已改变 */
	public static final String updateMyLocation_br = "cn.ralvitor.ewaimai.updateMyLocation";
	/** 重新定位 */
	public static final String reloadMyLocation = "cn.ralvitor.ewaimai.reloadMyLocation";
	/** 首页关闭，软件退出 */
	public static final String softwareHaveExit_br = "cn.ralvitor.ewaimai.softwareHaveExit";
	/** 关闭点菜界面 */
	public static final String closeDishActivity = "cn.ralvitor.ewaimai.closeDishActivity";
}
