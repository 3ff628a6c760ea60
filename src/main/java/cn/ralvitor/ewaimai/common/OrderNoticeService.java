/*
 * Runs in the background and polls the first page of the user's orders on a Timer thread. When an
 * order's status differs from the previous poll, it posts a notification. Each poll builds a
 * request table from Preferences, parses the reply with OrderParser, and then replaces the
 * remembered id-to-status map. Tapping the notification opens OrderContentActivity, which receives
 * the order through Preferences. A softwareHaveExit broadcast stops the service, and onDestroy
 * cancels the timer.
 */
package cn.ralvitor.ewaimai.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.OrderBean;
import cn.ralvitor.ewaimai.bean.OrderOrderBean;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.unit.order.OrderActivity;
import cn.ralvitor.ewaimai.unit.order.OrderContentActivity;
import cn.ralvitor.ewaimai.xmlparser.OrderParser;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 订单状态提醒：定时查看我的订单（第一页），订单状态变化时在通知栏提示，点击打开该订单
 */
public class OrderNoticeService extends Service {
	/** 检查间隔 */
	public static long CHECK_TIME = 60 * 1000;

	private Timer timer;
	private ExitReceiver exitReceiver;
	/** 上次检查时各订单的状态，null表示还没有检查过 */
	private HashMap<String, Integer> lastSta = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		exitReceiver = new ExitReceiver();
		registerReceiver(exitReceiver, new IntentFilter(GloableData.softwareHaveExit_br));
		timer = new Timer();
		// A delay of 0 runs the first check at once. That run only records statuses, because
		// lastSta is still null and there is nothing to compare against.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkOrders();
			}
		}, 0, CHECK_TIME);
	}

	/**
	 * A network or parse failure returns early and keeps the previous map, so the next successful
	 * poll still compares against the last good result.
	 */
	private synchronized void checkOrders() {
		Preferences preference = Preferences.getInstance(this);
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("rtp", "GetMyList");
		table.put("uid", preference.getUID());
		table.put("page", "1");
		table.put("imei", preference.getIMEI());
		table.put("gzip", "1");
		OrderBean orderBean;
		try {
			orderBean = new OrderParser(this, 1).getMsgFromNetwork(null, "", table);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		HashMap<String, Integer> now = new HashMap<String, Integer>();
		for (OrderOrderBean order : orderBean.al_listOrder) {
			now.put(order.getId(), order.getSta());
			// Orders new since the last poll have no old entry and are only recorded. Example: the
			// last poll had A at 2 and B did not appear; now A is 3 and B is 1, so only A is
			// notified.
			Integer old = lastSta == null ? null : lastSta.get(order.getId());
			if (old != null && old != order.getSta()) {
				notifyOrder(order);
			}
		}
		lastSta = now;
	}

	/**
	 * 通知id为0，打开订单详情时清除
	 */
	private void notifyOrder(OrderOrderBean order) {
		String[] status = getResources().getStringArray(R.array.oderStatus);
		int sta = order.getSta();
		// Statuses 1 to 7 index the array at status minus one, and any other value uses index 6.
		// For example, status 3 shows entry 2 and status 9 shows entry 6.
		String text = order.getShopname() + "：" + status[sta >= 1 && sta <= 7 ? sta - 1 : 6];
		// 和订单列表一样，通过Preferences把订单交给详情界面
		Preferences.getInstance(this).setOneOrderBeanString(order.beanToString());
		Preferences.getInstance(this).setIsNeedLoadData(false);
		OrderActivity.isNeedRefer = true;
		Intent intent = new Intent(this, OrderContentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Every notification uses id 0 and request code 0, so a newer change replaces the one
		// shown. The Preferences copy of the order is overwritten too, so a tap opens the latest
		// changed order.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle("外卖订单状态已更新").setContentText(text).setContentIntent(contentIntent)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		unregisterReceiver(exitReceiver);
	}

	class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
		}
	}
}
