/*
 * Builds the settings screen, binding each row to a click or toggle handler that reads and writes
 * Preferences, opens other screens, or starts share and feedback intents. onCreate must load
 * preferences and resolve the refresh-interval index through getNum before Init, since Init reads
 * both. Cache size and cache clearing run on background threads and report back through the
 * handler's message codes: 1 updates the size label, 2 shows a progress dialog, and 3 closes it
 * and recomputes the size.
 */
package cn.ralvitor.ewaimai.unit.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.androidapi.moreandabout.EtouchProject;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.SelectCityActivity;
import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.CacheDBManager;
import cn.ralvitor.ewaimai.manager.OtherManager;

import etouch.update.UpdateAppActivity;

import java.io.File;

/**
 * 设置界面
 *
 */
public class SettingsActivity extends EActivity {

	private LinearLayout ll_changCity, ll_huancun;
	private LinearLayout ll_location, ll_update;
	private TextView tv_nowCity, tv_time, tv_huancun, tv_more;
	private ToggleButton tb_history, tb_auto_down;
	private TextView tv_feedback, tv_about, tv_disclaimer, tv_share;

	private ProgressDialog pdialog;
	/**
	 * Parallel arrays: the label at index i of items names the millisecond interval at index i of
	 * values.
	 */
	private final String[] items = { "10秒", "30秒", "60秒", "120秒" };
	private final long[] values = { 10 * 1000, 30 * 1000, 60 * 1000,
			120 * 1000 };

	/**
	 * Index into items and values for the location refresh interval; 1 (30 seconds) is kept when
	 * the stored value matches no entry.
	 */
	private int valueNum = 1;

	private Preferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		preference = Preferences.getInstance(this);
		getNum();
		Init();
	}

	private void Init() {
		ll_changCity = (LinearLayout) findViewById(R.id.linearLayout_changeCity);
		tv_nowCity = (TextView) findViewById(R.id.textView_nowCity);
		ll_location = (LinearLayout) findViewById(R.id.linearLayout3);
		ll_update = (LinearLayout) findViewById(R.id.linearLayout6);
		tb_history = (ToggleButton) findViewById(R.id.toggleButton1);
		tv_feedback = (TextView) findViewById(R.id.textView5);
		tv_about = (TextView) findViewById(R.id.textView6);
		tv_disclaimer = (TextView) findViewById(R.id.textView7);
		tv_share = (TextView) findViewById(R.id.textView8);
		tv_time = (TextView) findViewById(R.id.textView3);
		tv_more = (TextView) findViewById(R.id.textView11);
		tb_auto_down = (ToggleButton) findViewById(R.id.togglebutton3);
		ll_huancun = (LinearLayout) findViewById(R.id.linearLayout7);
		tv_huancun = (TextView) findViewById(R.id.textView12);
		// Each call returns a new listener, but every instance dispatches by view id through the
		// same switch below, so one method serves all rows.
		ll_changCity.setOnClickListener(onClick());
		ll_update.setOnClickListener(onClick());
		ll_location.setOnClickListener(onClick());
		tv_feedback.setOnClickListener(onClick());
		tv_about.setOnClickListener(onClick());
		tv_disclaimer.setOnClickListener(onClick());
		tv_share.setOnClickListener(onClick());
		tv_more.setOnClickListener(onClick());
		ll_huancun.setOnClickListener(onClick());
		// Saves on every change; the setChecked call matches the state just set, so CompoundButton
		// does not fire this listener again.
		tb_auto_down.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				preference.setAutoDownPic(isChecked);
				tb_auto_down.setChecked(isChecked);
			}
		});
		tb_history.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The toggle is inverted: checked stores viewHistory as false, and the initial
				// state set below applies the same inversion when loading.
				preference.setViewHistory(!isChecked);
				tb_history.setChecked(isChecked);
			}
		});

		// Listeners are already attached, so if a stored value differs from the layout default,
		// these setChecked calls fire them and write the just-read value back unchanged.
		tv_nowCity.setText(preference.getCityName());
		tb_auto_down.setChecked(preference.getAutoDownPic());
		tv_time.setText(items[valueNum]);
		tb_history.setChecked(!preference.getViewHistory());

		// 处理软件占用空间,cache缓存的大小
		dealHuancunSize(this);
	}

	/**
	 * Linear search of values for the stored interval in milliseconds; for example 60000 matches
	 * index 2, so the label shows the third item, while no match leaves valueNum unchanged.
	 */
	private void getNum() {
		long value = preference.getLocationUpdateTime();
		for (int i = 0; i < values.length; i++)
			if (values[i] == value) {
				valueNum = i;
				break;
			}
	}

	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {

				// 意见反馈
				case R.id.textView5:
					feedBack();
					break;
				// 位置刷新时间
				case R.id.linearLayout3:
					// Re-resolved before each dialog so the preselected radio item reflects the
					// interval most recently saved from it.
					getNum();
					new AlertDialog.Builder(SettingsActivity.this)
							.setTitle(R.string.location_time)
							.setSingleChoiceItems(items, valueNum,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											// which is the tapped radio index, so it indexes both
											// parallel arrays directly.
											preference.setLocationUpdateTime(values[which]);
											tv_time.setText(items[which]);
											dialog.cancel();
										}
									}).show();
					break;
				// 关于
				case R.id.textView6:
					startActivity(new Intent(SettingsActivity.this,
							AboutActivity.class));
					break;

				// 版本更新
				case R.id.linearLayout6:
					startActivity(new Intent(SettingsActivity.this,
							UpdateAppActivity.class));
					break;
				// 免责申明
				case R.id.textView7:
					startActivity(new Intent(SettingsActivity.this,
							DisclaimerActivity.class));
					break;
				// 清除缓存
				case R.id.linearLayout7:

					new AlertDialog.Builder(SettingsActivity.this)
							.setTitle(R.string.notice)
							.setMessage(R.string.delete_huancun_notice)
							.setPositiveButton("清除",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Runs the deletion off the UI thread; the progress
											// dialog and the size refresh arrive through the
											// handler.
											deleteHuancun(SettingsActivity.this);
										}
									})
							.setNegativeButton("知道了", null).show();

					break;
				// 分享推荐
				case R.id.textView8:
					share();
					break;
				// 更多软件
				case R.id.textView11:
					EtouchProject.openMoreSoftActivity(SettingsActivity.this);
					break;
				// 更换城市
				case R.id.linearLayout_changeCity:
					Intent intent = new Intent(SettingsActivity.this,
							SelectCityActivity.class);
					// selectCityType 1 and request code 1 mark this as the settings city change,
					// which onActivityResult matches on code 1.
					intent.putExtra("selectCityType", 1);
					startActivityForResult(intent, 1);
					break;
				default:
					break;

				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return refreshes the label, and the name is read back from Preferences
		// rather than from the result Intent.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				tv_nowCity.setText(preference.getCityName());
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 处理软件占用空间 */
	public void dealHuancunSize(final Context ctx) {
		// File access runs on a worker thread, and the formatted text is posted as message 1
		// because the label must be changed on the handler's thread.
		new Thread() {
			public void run() {
				String packageDir = ctx.getFilesDir().getParentFile()
						.getAbsolutePath();
				String databaseDir = packageDir + "/databases/";
				// Measures only this one database file under the app's databases directory; a
				// missing file reports 0 B.
				File file = new File(databaseDir + "ewaimaicache.db");
				long length = 0;
				if (file.exists()) {
					length = file.length();
				}
				String CacheSize = "";
				// Thresholds use 1000 but division uses 1024, so e.g. 1500 bytes shows "1.46 KB"
				// and 1000000 bytes shows "976.56 KB"; the fraction is zero-padded, so 1100
				// bytes shows "1.07 KB".
				if (length < 1000) {
					CacheSize = length + " B";
				} else if (length < 1000000) {
					CacheSize = (length / 1024) + "."
							+ String.format("%02d", (length % 1024) * 100 / 1024) + " KB";
				} else {
					CacheSize = (length / (1024 * 1024)) + "."
							+ String.format("%02d", (length % (1024 * 1024)) * 100 / (1024 * 1024))
							+ " MB";
				}
				Message msg = new Message();
				msg.what = 1;
				msg.obj = CacheSize;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** 删除缓存数据 */
	public void deleteHuancun(final Context ctx) {
		new Thread() {
			public void run() {
				// 显示清除缓存进度弹出框
				handler.sendEmptyMessage(2);
				CacheDBManager cacheDBManager = CacheDBManager.open(ctx);
				cacheDBManager.deleteAllCache();
				handler.sendEmptyMessage(3);
			}
		}.start();
	}

	/**
	 * Created by a field initializer while the activity is constructed, so it is bound to the main
	 * looper and its UI updates run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				tv_huancun.setText((String) msg.obj);
				break;
			case 2: // 显示清除缓存进度弹出框
				pdialog = new ProgressDialog(SettingsActivity.this);
				pdialog.setMessage("正在清除缓存...");
				pdialog.show();
				break;
			case 3: // 关闭清除缓存进度弹出框
				// Guards against message 3 arriving with no dialog created or after the dialog was
				// already dismissed.
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.cancel();
				}
				// Recomputes the size so the label reflects the emptied cache.
				dealHuancunSize(SettingsActivity.this);
				break;
			}
		}
	};

	private void share() {
		String downloadUrl = "http://download.example/d/dl.php";
		StringBuffer sb = new StringBuffer();
		sb.append("Hi，我在使用易外卖，手机上的外卖专家，点外卖很好用推荐你试试："
				+ downloadUrl);
		// A failure to start the share, such as no app handling ACTION_SEND, is caught and
		// reported with a toast instead of ending the activity.
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);// 调用android的分享
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			startActivity(intent);
		} catch (Exception e) {
			OtherManager.Toast(SettingsActivity.this, "手机不支持该操作");
		}

	}

	/**
	 * Sends a plain-text email intent with a preset recipient and subject; no body text is added,
	 * and failures are shown as a toast.
	 */
	public void feedBack() {
		try {
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("text/plain");
			String[] emailReceiver = new String[] { "feedback@mail.example" };
			email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReceiver);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, "易外卖用户意见反馈");
			// The chooser lets the user pick which app sends the email each time.
			startActivity(Intent.createChooser(email, "请选择邮件发送方式"));
		} catch (Exception e) {
			OtherManager.Toast(SettingsActivity.this, "手机不支持该操作");
		}
	}
}
