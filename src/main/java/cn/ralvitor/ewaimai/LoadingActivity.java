/*
 * Splash screen that runs at launch. It fills shared global fields from stored preferences and the
 * device identity, then starts the location and order-notice services. Background threads unpack a
 * bundled city database on first run, reload the update result saved by an earlier check, and
 * optionally fetch a fresh one. Those threads post numeric codes to a main-thread Handler, which
 * shows or closes a progress dialog, saves the fresh result, and then shows a notice, offers an
 * update, posts a notification or moves on. The decision reads the saved result, not the one just
 * fetched.
 */
package cn.ralvitor.ewaimai;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.ralvitor.ewaimai.common.EActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.common.OrderNoticeService;
import cn.ralvitor.ewaimai.common.ZipManager;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.unit.settings.SystemMsgActivity;

import etouch.update.UpdateBean;
import etouch.update.UpdatePreferences;
import etouch.update.UpdateUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

public class LoadingActivity extends EActivity {
	/**
	 * Created on message 21 and cancelled on message 22, both posted by the Loading thread.
	 */
	ProgressDialog pdialog;
	/**
	 * Update result saved by an earlier check; the Loading thread fills it before posting message
	 * 1.
	 */
	private UpdateBean lastub = null;
	/**
	 * Result of the fresh update check, written by the checkAppUpdate thread and saved when
	 * message 51 arrives.
	 */
	private UpdateBean ub = null;

	/**
	 * Built as a field of the activity, so it runs on the main thread and can touch dialogs and
	 * start activities.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 21:
				pdialog = new ProgressDialog(LoadingActivity.this);
				pdialog.setMessage("软件初始化中，请稍后...");
				pdialog.show();
				break;
			case 22:
				pdialog.cancel();
				break;
			case 51:
				// Only a result with status "1000" is saved; any other status keeps the previously
				// saved result.
				if (ub != null && ub.status.equals("1000"))
					UpdatePreferences.getInstance(LoadingActivity.this).setLastUpdateResult(ub.beanToString());
				break;
			// Posted by the Loading thread once it ends, even after an exception, so this branch
			// always decides where the app goes next.
			case 1:
				if (lastub != null && lastub.status.equals("1000")) {
					// Flag 2 shows a notice only; its OK button closes the app without opening any
					// further screen.
					if (lastub.flag == 2) {
						AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
						builder.setTitle(R.string.notice);
						builder.setMessage(lastub.noticemsg);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								finish();
							}
						});
						if (!lastub.noticeurl.equals("")) {
							builder.setNegativeButton("查看详情", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									Uri uri = Uri.parse(lastub.noticeurl);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);

								}
							});
						}
						builder.show();
						// Returning here skips the version comparison and the navigation below.
						return;
					}
					PackageManager pm = getPackageManager();
					PackageInfo pi = null;
					try {
						pi = pm.getPackageInfo(getPackageName(), 0);
						// Compares integer version codes, e.g. saved 12 against installed 11 shows
						// the update dialog, while 11 against 11 falls through to the notice
						// check.
						if (lastub.vesioncode > pi.versionCode) {
							new AlertDialog.Builder(LoadingActivity.this).setTitle("有可用更新").setMessage("本地版本:" + pi.versionName + "\n服务器版本:" + lastub.versionname + "\n更新描述:" + lastub.versiondescription)
									.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Opens the download link in a viewer and still
											// continues into the app.
											Uri uri = Uri.parse(lastub.resoucreurl);
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
											startNextTurnActivity();
											finish();

										}
									}).setNegativeButton(lastub.must.equals("1") ? "取消" : "下次再说", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (lastub.must.equals("1")) {
												finish();
											} else {
												startNextTurnActivity();
												finish();
											}

										}
									}).show();
						} else {

							if (!lastub.noticemsg.equals("")) {
								// The text is compared with the last notice saved and then saved
								// itself, so each distinct notice text produces one notification.
								if (!lastub.noticemsg.equals(UpdatePreferences.getInstance(LoadingActivity.this).getLastNoticeMsg())) {
									UpdatePreferences.getInstance(LoadingActivity.this).setLastNoticeMsg(lastub.noticemsg);
									String title = "易外卖温馨提示您有新消息";
									String s = lastub.noticemsg;
									// The notification body keeps only the first 15 characters,
									// e.g. a 20-character notice shows its first 15.
									if (s.length() > 15)
										s = s.substring(0, 15);
									NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									int mIcon = R.drawable.icon;
									long when = System.currentTimeMillis();
									Notification notification = new Notification(mIcon, title, when);
									notification.defaults = Notification.DEFAULT_SOUND;
									notification.flags |= Notification.FLAG_AUTO_CANCEL;
									Intent intent = new Intent(LoadingActivity.this, SystemMsgActivity.class);
									PendingIntent contentIntent = PendingIntent.getActivity(LoadingActivity.this, 0, intent, 0);

									notification.setLatestEventInfo(LoadingActivity.this, title, s, contentIntent);
									// The fixed id 1 means a later notice replaces this
									// notification instead of adding another.
									manager.notify(1, notification);
								}

							}
							startNextTurnActivity();
							finish();
						}

					} catch (PackageManager.NameNotFoundException e) {
					}

				} else {

					// No usable saved result, so go straight to the next screen.
					startNextTurnActivity();
					finish();
				}

				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		Preferences.getInstance(this).setIsNeedUpdateLocation(true);
		GloableData.nowAddressBean.reset();
		GloableData.imei = Preferences.getInstance(this).getIMEI();
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String imeistring = tm.getDeviceId();
		if (imeistring == null) {
			// No device id: build a random one once and keep it in the preferences
			if (GloableData.imei.equals("131234343545465676")) {
				imeistring = "";
				Random random = new Random();
				// Appends 13 random decimal digits, giving an id such as MANUFACTURER_DEVICE
				// followed by 13 digits.
				for (int i = 0; i < 13; i++) {
					imeistring += random.nextInt(10);
				}
				GloableData.imei = Build.MANUFACTURER + "_" + Build.DEVICE + imeistring;
				Preferences.getInstance(this).setIMEI(GloableData.imei);
			}

		} else {

			// A real device id replaces whatever id was stored.
			GloableData.imei = imeistring;
			Preferences.getInstance(this).setIMEI(GloableData.imei);
		}
		// An empty stored city id later sends the user to city selection in startNextTurnActivity.
		GloableData.uid = Preferences.getInstance(this).getUID();
		GloableData.cityid = Preferences.getInstance(this).getCityId();
		GloableData.cityname = Preferences.getInstance(this).getCityName();
		GloableData.provincename = Preferences.getInstance(this).getProvinceName();

		// All-zero device id: use a fixed default city and location
		if (GloableData.imei.equals("000000000000000")) {
			GloableData.cityid = "385";
			GloableData.cityname = "南京";
			GloableData.nowAddressBean.lat = 31.993227;
			GloableData.nowAddressBean.lon = 118.774724;
			GloableData.nowAddressBean.pro = "江苏省";
			GloableData.nowAddressBean.city = "南京市";
			GloableData.nowAddressBean.area = "雨花台区";
			GloableData.nowAddressBean.road = "花神大道";
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		// onResume runs on every return to this screen, so the services and the loading thread
		// start again each time, and the update check while auto-check is on.
		startService(new Intent(this, LocationService.class));
		startService(new Intent(this, OrderNoticeService.class));
		if (UpdatePreferences.getInstance(this).getIsAutoCheckUpdate())
			checkAppUpdate(LoadingActivity.this);
		Loading(LoadingActivity.this);
	}

	public void Loading(final Context ctx) {

		Thread t = new Thread() {

			@Override
			public void run() {
				try {

					String path = ctx.getFilesDir().getAbsolutePath() + "/";
					File file = new File(path + "ewaimaicity.db");
					// When the database already exists, the thread only waits a second instead of
					// extracting.
					if (file.exists())
						sleep(1000);
					else {
						// Messages 21 and 22 bracket the extraction so the progress dialog is
						// shown only on first run.
						handler.sendEmptyMessage(21);
						InputStream is = ctx.getAssets().open("ewaimaicity.zip");
						ZipManager.extractZipFileList(is, path);
						handler.sendEmptyMessage(22);
					}
					lastub = new UpdateBean();
					lastub.stringToBean(UpdatePreferences.getInstance(ctx).getLastUpdateResult());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent outside the try block so navigation happens whether loading succeeded or
				// threw.
				handler.sendEmptyMessage(1);
			}
		};
		t.start();
	}

	public void checkAppUpdate(final Context ctx) {

		Thread t = new Thread() {

			@Override
			public void run() {

				// The result is only stored in a field; the Handler saves it on message 51.
				ub = new UpdateUtils().CheckUpdate(ctx);
				Message msg = new Message();
				msg.what = 51;
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	public void startNextTurnActivity() {

		// City selection comes first when no city id is known; otherwise the main start screen
		// opens.
		if (GloableData.cityid.equals(""))
			startActivity(new Intent(LoadingActivity.this, SelectCityActivity.class));
		else {

			startActivity(new Intent(LoadingActivity.this, StartActivity.class));
		}
	}
}
