/*
 * Each entry point stores the caller's context in the target activity's static field and then
 * starts that activity, so the field is set before that activity's onCreate looks up resources
 * with it.
 */
package cn.ralvitor.androidapi.moreandabout;

import android.content.Context;
import android.content.Intent;

/**
 * 打开关于页面和推荐软件页面的入口
 */

public class EtouchProject {
	
	/**
	 * 运行客户端帮助页面
	 * @param c 上下文
	 */
	public static void openAboutActivity(Context c){
		AboutActivity.setContext(c);
		Intent in = new Intent(c, AboutActivity.class);
		c.startActivity(in);
	}
	
	/**
	 * 运行推荐软件页面
	 * @param c 上下文
	 */
	public static void openMoreSoftActivity(Context c){
		MoreSoftActivity.setContext(c);
		Intent in = new Intent(c, MoreSoftActivity.class);
		c.startActivity(in);
		
	}
}
