/*
 * Settings screen for app updates. One row toggles and persists the auto-check preference. A
 * button either opens the download link of a newer version cached in UpdatePreferences or starts
 * an online check. The check runs UpdateSax on a background thread, which posts messages 1 and 2
 * to the main-thread handler to show and dismiss a progress dialog and then show the result.
 * isActivityRun, cleared in onDestroy, stops the handler from touching the UI once the screen is
 * gone.
 */
package etouch.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.EActivity;

public class UpdateAppActivity extends EActivity {
	private UpdateBean ub = new UpdateBean();
	private UpdatePreferences uPreferences;// 软件更新SharedPreferences
	private LinearLayout ll_checkUpdate ;
	private CheckBox cb_isAutoCheckUpdate ;
	private Button btn_checkUpdateNow ;
	private PackageInfo pi; 
	private UpdateBean lastub = new UpdateBean();
	private boolean isActivityRun = true;
	private ProgressDialog pdialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app_activity);
		uPreferences = UpdatePreferences.getInstance(UpdateAppActivity.this);
        PackageManager pm = this.getPackageManager(); 
		try {
			// pi supplies the installed versionCode and versionName that every comparison and
			// dialog below reads.
			pi = pm.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		Init();
	}
	
	public void Init()
	{
		ll_checkUpdate = (LinearLayout)findViewById(R.id.LinearLayout02);
		cb_isAutoCheckUpdate = (CheckBox)findViewById(R.id.CheckBox01);
		btn_checkUpdateNow = (Button)findViewById(R.id.Button01);
		
		cb_isAutoCheckUpdate.setChecked(uPreferences.getIsAutoCheckUpdate());
		ll_checkUpdate.setOnClickListener(onClick());
		btn_checkUpdateNow.setOnClickListener(onClick());
		
		// An empty stored result leaves lastub at its defaults, vesioncode -1, so the button keeps
		// its layout label.
		lastub.stringToBean(uPreferences.getLastUpdateResult());
		// For example, a cached vesioncode of 12 against an installed 10 relabels the button with
		// the cached versionname.
		if(lastub.vesioncode>pi.versionCode)
		{
			btn_checkUpdateNow.setText("更新到v"+lastub.versionname);
		}
	}
 
	public View.OnClickListener onClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				switch(v.getId())
				{
				case R.id.LinearLayout02:
					if(cb_isAutoCheckUpdate.isChecked())
					{
						cb_isAutoCheckUpdate.setChecked(false);
						uPreferences.setIsAutoCheckUpdate(false);
					}
					else
					{
						cb_isAutoCheckUpdate.setChecked(true);
						uPreferences.setIsAutoCheckUpdate(true);
					}
					break;
				case R.id.Button01:
					// This is the same test as in Init(), so the button's action matches its
					// label.
					if(lastub.vesioncode>pi.versionCode)
					{
						Uri uri = Uri.parse(lastub.resoucreurl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
					else
					CheckUpdate(UpdateAppActivity.this);
				}
			}
			
		};
	}
	
	public void CheckUpdate(Context ctx)
	{
		final Context c = ctx;
		// The request and the parse run off the main thread; ub is written here and read by the
		// handler after message 2.
		new Thread(){
			public void run(){
				handler.sendEmptyMessage(1);
				UpdateSax us = new UpdateSax();
				us.parserUpdateXml(c);
				ub = us.getResult();
				handler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(!isActivityRun)
			{
				return ;
			}
			switch(msg.what)
			{
			case 1:
				pdialog = new ProgressDialog(UpdateAppActivity.this);
				pdialog.setMessage("检查更新...");
				pdialog.show();
				break;
			case 2:
				// Message 2 always follows message 1 from the same thread, so pdialog has already
				// been created here.
				pdialog.cancel();
				if(ub!=null)
				{
					UpdateResultDialog();
				}
				break;
			}
		}
		
	};
	
	public void UpdateResultDialog()
	{
		// Only status "1000" goes on; any other value, including the empty default left by a
		// failed check, shows an error toast.
		if(ub.status.equals("1000"))
		{
			
		}
		else
		{
			Toast.makeText(UpdateAppActivity.this, "网络或服务器异常", Toast.LENGTH_SHORT).show();
			return;
		}
		// A higher server code offers a dialog whose positive button opens resoucreurl; otherwise
		// a notice shows both versions.
		if(ub.vesioncode>pi.versionCode)
		{
			new AlertDialog.Builder(UpdateAppActivity.this).setTitle("有可用更新")
			.setMessage("本地版本:"+pi.versionName+"\n服务器版本:"+ub.versionname+"\n更新描述:"+ub.versiondescription)					
			.setPositiveButton("更新", new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Uri uri = Uri.parse(ub.resoucreurl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
				
			}).setNegativeButton("取消", null).show();					
		}
		else
		{
			new AlertDialog.Builder(UpdateAppActivity.this)
			.setTitle("无可用更新")
			.setMessage("本地版本:"+pi.versionName+"\n服务器版本:"+ub.versionname+"\n软件已经是最新版本，没有可用更新")		
			.setPositiveButton("确定", null).show();												
		}																
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		isActivityRun = false;
	}

}
