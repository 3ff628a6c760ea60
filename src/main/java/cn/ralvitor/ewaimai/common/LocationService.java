/*
 * Background service that tracks the device's network location and logs in automatically at
 * startup. onCreate registers a receiver for the reload broadcast. It then asks the "lbs" provider
 * for updates at the preferred interval with a 20.0f minimum distance, fetches one fix right away
 * on a worker thread, and starts an AutoLogin thread. Each fix may set the global GPS city name
 * and, when preferences allow, rebuild the global current address and send an update through the
 * handler. Login results come back to the same handler, which saves the uid or retries; after
 * onDestroy it ignores every message.
 */
package cn.ralvitor.ewaimai.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.ralvitor.ewaimai.bean.AutoLoginBean;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.OtherManager;
import cn.ralvitor.ewaimai.xmlparser.AutoLoginParser;

import com.autonavi.gelocator.api.LocationManagerProxy;

import java.util.Hashtable;

public class LocationService extends Service{

	private LocationListener locationListener;
	private Preferences preference;
	private UpdateReceiver updateReceiver;
	private AutoLoginBean autoLoginBean=null;
	
	//程序是否已销毁，销毁后不能再处理中间过程
	private boolean isServiceRunning=true;
	
	//记录登陆尝试次数
	private int loginTryTimes=0;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preference = Preferences.getInstance(this);
		isServiceRunning=true;
		
		updateReceiver= new UpdateReceiver();
		registerReceiver(updateReceiver, new IntentFilter(GloableData.reloadMyLocation));
		getMyLocation();
		AutoLogin(this, GloableData.imei, GloableData.uid);
	}
	
	private LocationManagerProxy locationManagerProxy;
	public void getMyLocation() {
		locationListener = new LocationListener() {
			@Override
			// The worker thread and the provider both call this: one fix fills the address at a time.
			public synchronized void onLocationChanged(Location l) {
				if (l != null) {
					String[] str = null;
					Bundle bundle = l.getExtras();
					if (bundle != null) {
						str = bundle.getStringArray("address");
					}
					if (str != null) {
						for (String s : str) {
							// The city name comes from the first address part ending in 市, with
							// that character removed.
							if (s.endsWith("市")) {
								GloableData.GpsCityName=s.replace("市", "");
								break;
							}
						}
					}
					if (preference.getIsNeedUpdateLocation()) {
						GloableData.nowAddressBean.reset();
						GloableData.nowAddressBean.lat=l.getLatitude();
						GloableData.nowAddressBean.lon=l.getLongitude();
						if (str != null) {
							// Each part is sorted by suffix: 省 for province, 市 for city, 区 for
							// district, and anything else for road. A later part with the same
							// kind overwrites an earlier one, so with two unsuffixed parts the
							// last one becomes the road.
							for (String s : str) {
								if (s.endsWith("省")) {
									GloableData.nowAddressBean.pro=s;
								}
								else if (s.endsWith("市")) {
									GloableData.nowAddressBean.city=s;
								}
								else if (s.endsWith("区")) {
									GloableData.nowAddressBean.area=s;
								}
								else{
									GloableData.nowAddressBean.road=s;
								}
							}
						}
						// Posting to the handler makes the broadcast go out on the handler's
						// thread instead of the location thread.
						handler.sendEmptyMessage(1);//通知位置已更新
					}
				}else System.out.println(" location is null");
			}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		//初始化定位，只采用网络定位
		locationManagerProxy=LocationManagerProxy.getInstance(this);
		getMyLocationBylocationManagerProxy();
		locationManagerProxy.requestLocationUpdates("lbs", preference.getLocationUpdateTime(), 20.0f, locationListener);
	}
	
	private synchronized void getMyLocationBylocationManagerProxy(){
		// Taken now: onDestroy may clear the fields before the thread runs.
		final LocationListener listener = locationListener;
		final LocationManagerProxy proxy = locationManagerProxy;
		new Thread(){
			@Override
			public void run() {
				// getCurrentLocation may return null, and onLocationChanged then only prints a
				// message.
				listener.onLocationChanged(proxy.getCurrentLocation("lbs"));
			}
		}.start();
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!isServiceRunning) {
				return;
			}
			switch (msg.what) {
			case 1:
				sendBroadcast(new Intent(GloableData.updateMyLocation_br));
				break;
			case 2:
				// 1000 is the only status treated as success; the new uid then goes to the global
				// and to preferences.
				if (autoLoginBean!=null&&autoLoginBean.resultStatus.equals("1000")) {
					GloableData.uid=autoLoginBean.uid;
					preference.setUID(autoLoginBean.uid);
				}else {
					// The first attempt leaves loginTryTimes at 1, so one retry runs. If that
					// second attempt also fails (count 2), a toast shows the status, or just
					// "登录失败" when no bean came back.
					if (loginTryTimes<2) {
						AutoLogin(LocationService.this, GloableData.imei, GloableData.uid);
					}else {
						String temp="";
						if(autoLoginBean!=null) temp=autoLoginBean.resultStatus;
						OtherManager.Toast(LocationService.this, "登录失败 "+temp);
					}
				}
				break;
			}		
		}
	};

	public void AutoLogin(final Context ctx,final String imei,final String uid) {
		new Thread() {
			public void run() {
				// The count goes up on the worker thread before the request, so the handler sees
				// how many attempts have started.
				loginTryTimes++;
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("rtp", "AutoLogin");
				hashtable.put("from", "and2.0.2");
				hashtable.put("imei", imei);
				hashtable.put("uid", uid);
				hashtable.put("gzip", "1");
				AutoLoginParser alp = new AutoLoginParser(ctx);
		        try {
		        	// If the request throws, 204 is posted and then 2 as well. The handler has no
		        	// case for 204, and case 2 sees whatever autoLoginBean held before, which is
		        	// null on the first try.
		        	autoLoginBean = alp.getMsgFromNetwork(handler, "", hashtable);
		        } catch (Exception e) {
		            e.printStackTrace();
		            handler.sendEmptyMessage(204);
		        }
		        handler.sendEmptyMessage(2);
			}
		}.start();
	  }
	
	//移除LocationListener
	public void removeLocationListener(){
		// The null check makes a second call, or a call before getMyLocation, do nothing.
		if (locationManagerProxy!=null) {
			locationManagerProxy.removeUpdates(locationListener);
			locationManagerProxy.destroy();
			locationListener=null;
			locationManagerProxy=null;
		}
			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeLocationListener();
		if(updateReceiver!=null) unregisterReceiver(updateReceiver);
		// Once this is false, messages that are still queued or that arrive later are dropped by
		// the handler's check.
		isServiceRunning=false;
	}
	
	class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reload request only takes one fix; the periodic updates keep running unchanged.
			if (intent.getAction().equals(GloableData.reloadMyLocation)){
				getMyLocationBylocationManagerProxy();
			}
		}
	}
}
