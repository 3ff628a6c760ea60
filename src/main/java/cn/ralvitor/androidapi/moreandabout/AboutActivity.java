/*
 * Shows the app's version on a screen whose layout and text view are looked up by name through
 * reflection on the R class of the package in the static context. The caller must set that context
 * before the activity starts.
 */
package cn.ralvitor.androidapi.moreandabout;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于页面，显示软件的版本号
 */

public class AboutActivity extends Activity{
	
	/** 上下文 */
	private static Context context = null;
	
	/** 里面显示版本号信息的textView */
	TextView tv_versionName;
	
	public static void setContext(Context c){
		context = c;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getID reads the package name from the static context set by setContext. Without it the
		// lookup fails inside getID's try block and the id 0 is used.
		setContentView(getID(context, "layout", "about_us"));
		
		//获取软件的版本
		tv_versionName = (TextView) findViewById(getID(context, "id", "TextView_version"));
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		try{
			pi = pm.getPackageInfo(getPackageName(), 0);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		// If the package lookup failed, pi stays null and the text is empty. Otherwise a
		// versionName of 1.2 shows as v1.2.
		tv_versionName.setText(pi != null ? "v" + pi.versionName : "");
	}
	
	/**
	 * 获得资源文件中，id资源的索引
	 * @param context
	 * @param type
	 * @param name
	 * @return
	 */
	private int getID(Context context, String type, String name){
		int id = 0;
		try{
			// Reads the static field name of the nested class R$type, for example
			// R$layout.about_us, and parses its string form back to an int. Any failure gives 0.
			id = Integer.parseInt(
				Class.forName(context.getPackageName() + ".R$" + type)
				.getField(name)
				.get(name)
				.toString()
				);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}
}
