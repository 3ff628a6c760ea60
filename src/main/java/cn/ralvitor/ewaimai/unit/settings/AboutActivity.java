/*
 * Shows the about screen and fills the version label with "v" plus the versionName from this app's
 * own package info, leaving the layout's text in place when the lookup fails.
 */
package cn.ralvitor.ewaimai.unit.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.EActivity;

/**
 * 关于界面
 * 
 */
public class AboutActivity extends EActivity {

	private TextView tv_ver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		tv_ver = (TextView) findViewById(R.id.ver);
		// Stays null if the package lookup throws, which skips the setText below.
		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pinfo != null) {
			tv_ver.setText("v" + pinfo.versionName);
		}
	}

}
