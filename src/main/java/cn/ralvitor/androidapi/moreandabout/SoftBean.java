package cn.ralvitor.androidapi.moreandabout;

import android.graphics.Bitmap;

/**
 * 存放推荐的Soft的bean
 * 
 */

public class SoftBean {
	
	/** 软件的名称 */
	public String name = "";
	
	/** 软件图标的网络地址 */
	public String iconPath = "";
	
	/** 软件apk的网络地址 */
	public String apkPath = "";
	
	/** 软件的版本 */
	public String ver = "";
	
	/** 软件的主题 */
	public String title = "";
	
	/** 软件的内容 */
	public String content = "";
	
	/** 软件的图标 */
	public Bitmap icon = null;
}
