/*
 * Tests the order list, the order detail, receipt rating and the background status notice against
 * the test server. Orders are placed through CommitMyOrderParser as ConfirmOrderActivity places
 * them, and the shop's side is imitated by an HTTP call that sets an order's status on the server.
 * Before each test the user is placed in Nanjing, and the uid and imei are stored in Preferences.
 * The list() helper returns only after the first page is shown and the latest dialog has closed.
 */
package cn.ralvitor.ewaimai.unit.order;

import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.OrderOrderBean;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.OrderNoticeService;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.unit.shop.ShopActivityTest;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;
import cn.ralvitor.ewaimai.xmlparser.CommitMyOrderParser;

import java.net.URL;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderActivityTest extends AppTestBase {
	private Application app;

	@Before
	public void user() {
		app = RuntimeEnvironment.getApplication();
		ShopActivityTest.inNanjing();
		Preferences.getInstance(app).setUID(GloableData.uid);
		Preferences.getInstance(app).setIMEI(GloableData.imei);
	}

	/** An order sent as ConfirmOrderActivity sends it; returns its id. */
	private String order(String shopId, String shopName) throws Exception {
		Hashtable<String, String> t = new Hashtable<String, String>();
		t.put("rtp", "CommitMyOrder");
		t.put("imei", GloableData.imei);
		t.put("uid", GloableData.uid);
		t.put("shopid", shopId);
		t.put("shopname", shopName);
		// Two dishes: 2.5 × 1 plus 5 × 2 gives the total of 12.5 for a count of 3; the detail test
		// checks the second dish's line.
		t.put("dishorder", "{\"totalprice\":\"12.5\",\"totalcount\":3,\"list\":[{\"price\":\"2.5\",\"count\":1,\"name\":\"牛肉丸\",\"id\":\"101\"},"
				+ "{\"price\":\"5\",\"count\":2,\"name\":\"夜宵拼盘\",\"id\":\"112\"}],\"people\":2}");
		t.put("contact", "张三");
		t.put("ph", "13812345678");
		t.put("time", String.valueOf(System.currentTimeMillis()));
		t.put("from", "and2.0.2");
		t.put("addr", "江苏省南京市中山路1号");
		t.put("note", "无备注");
		t.put("gzip", "1");
		// Returns the order id the server assigned.
		return new CommitMyOrderParser(app).getMsgFromNetwork(null, "", t).getOrderid();
	}

	/** The shop's side changes an order's status. */
	private static void operator(String oid, int sta) throws Exception {
		// Opening and closing the stream sends the request; the response is ignored.
		new URL("http://api.takeout.example:8080/operator/order?oid=" + oid + "&sta=" + sta).openStream().close();
	}

	private static int orderRows(ListView lv) {
		// Leaves the footer out of the count; the list tests use it as the row that loads the next
		// page.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	private OrderActivity list() {
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.listView1);
		// Waits for rows and for the loading dialog to close, so callers see a finished first
		// page.
		waitFor(() -> lv.getAdapter() != null && orderRows(lv) > 0 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return a;
	}

	@Test
	public void myOrdersPageWithTheirStatusAndARowOpensItsDetail() throws Exception {
		for (int i = 0; i < 5; i++)
			order("1001", "老王麻辣烫");
		// The fifth order gets id 20005, which is then set to status 4.
		operator("20005", 4);
		OrderActivity a = list();
		ListView lv = a.findViewById(R.id.listView1);
		// The first page holds four orders, so position 4 is the footer.
		assertEquals(4, orderRows(lv));
		View newest = lv.getAdapter().getView(0, null, lv);
		assertEquals("20005", text(newest, R.id.textView6));
		// Status 4 shows as "已通过" on the pass colour, while an untouched order shows "未处理".
		assertEquals("已通过", text(newest, R.id.textView4));
		assertEquals(app.getResources().getColor(R.color.pass), ((ColorDrawable) newest.findViewById(R.id.textView4).getBackground()).getColor());
		assertEquals("未处理", text(lv.getAdapter().getView(1, null, lv), R.id.textView4));
		lv.getAdapter().getView(4, null, lv).performClick();
		// Clicking the footer loads the fifth order, and the footer goes away once there is no
		// further page.
		waitFor(() -> orderRows(lv) == 5 && lv.getFooterViewsCount() == 0);
		// the detail of a row
		shadowOf(lv).performItemClick(1);
		Intent open = shadowOf(a).getNextStartedActivity();
		OrderContentActivity detail = Robolectric.buildActivity(OrderContentActivity.class, open).setup().get();
		LinearLayout dishes = detail.findViewById(R.id.linearLayout14);
		// One child view per dish in the order.
		waitFor(() -> dishes.getChildCount() == 2);
		assertTrue(text(detail.getWindow().getDecorView(), R.id.textView3).endsWith("20004"));
		// The ".0" is removed so the check holds whether the price prints as 5 or 5.0.
		assertEquals("￥5 × 2", text(dishes.getChildAt(1), R.id.textView2).replace(".0", ""));
		// linearLayout7 opens the shop's detail with the order's shop id.
		detail.findViewById(R.id.linearLayout7).performClick();
		Intent shop = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1001", shop.getStringExtra("shopid"));
	}

	@Test
	public void aRefreshedLaterPageReplacesItsCachedRows() throws Exception {
		for (int i = 0; i < 5; i++)
			order("1001", "老王麻辣烫");
		OrderActivity first = list();
		ListView lv1 = first.findViewById(R.id.listView1);
		lv1.getAdapter().getView(4, null, lv1).performClick();
		waitFor(() -> orderRows(lv1) == 5);
		// again: page 2 comes from the cache, then fresh from the server
		OrderActivity a = list();
		ListView lv = a.findViewById(R.id.listView1);
		// Three GetMyList requests: two from the first visit's two pages and one for this visit's
		// first page.
		waitFor(() -> server.requests("GetMyList").size() == 3);
		lv.getAdapter().getView(4, null, lv).performClick();
		waitFor(() -> server.requests("GetMyList").size() == 4);
		Thread.sleep(300);
		waitFor(() -> true);
		// If the fresh page were appended to the cached one there would be 6 rows, not 5.
		assertEquals(5, orderRows(lv));
	}

	@Test
	public void receiptIsConfirmedWithARating() throws Exception {
		String oid = order("1001", "老王麻辣烫");
		// Status 6 makes the receipt panel linearLayout12 appear.
		operator(oid, 6);
		OrderActivity a = list();
		shadowOf((ListView) a.findViewById(R.id.listView1)).performItemClick(0);
		OrderContentActivity detail = Robolectric.buildActivity(OrderContentActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> detail.findViewById(R.id.linearLayout12).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.button1).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rate.findViewById(R.id.editText1)).setText(" 送得很快 ");
		// The neutral button submits the rating; the comment is trimmed, and the service score is
		// 4 because the test leaves it as it is.
		rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> "评价成功，谢谢！".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful rating the button changes its text to "已确认收货".
		assertEquals("已确认收货", text(detail.getWindow().getDecorView(), R.id.button1));
		java.util.Map<String, String> sent = server.requests("ContOneShop").get(0);
		assertEquals("4", sent.get("service"));
		assertEquals("送得很快", sent.get("cont"));
		assertEquals(oid, sent.get("orderid"));
		// the rating is now a comment of the shop
		assertTrue(server.data.getDocumentElement().getTextContent().contains("送得很快"));
	}

	@Test
	public void aFailedRatingSaysSo() throws Exception {
		String oid = order("1001", "老王麻辣烫");
		operator(oid, 6);
		OrderActivity a = list();
		shadowOf((ListView) a.findViewById(R.id.listView1)).performItemClick(0);
		OrderContentActivity detail = Robolectric.buildActivity(OrderContentActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> detail.findViewById(R.id.linearLayout12).getVisibility() == View.VISIBLE);
		// Stopping the server after the detail has loaded makes only the rating request fail.
		server.stop();
		detail.findViewById(R.id.button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> "评价失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the button keeps its text, "确认收货".
		assertEquals("确认收货", text(detail.getWindow().getDecorView(), R.id.button1));
	}

	@Test
	public void theDetailReachedAfterASubmitStaysOnThatOrder() throws Exception {
		String older = order("1002", "金陵鸭血粉丝");
		String newer = order("1001", "老王麻辣烫");
		OrderOrderBean fromList = new OrderOrderBean();
		fromList.setId(older);
		// Stores the older order as the bean the detail would get from the list.
		Preferences.getInstance(app).setOneOrderBeanString(fromList.beanToString());
		// as ConfirmOrderActivity leaves it after a submit
		Preferences.getInstance(app).setIsNeedLoadData(true);
		Preferences.getInstance(app).setJumpOrderId(newer);
		// Opened with no extras, so the detail can only go by the stored preferences.
		ActivityController<OrderContentActivity> c = Robolectric.buildActivity(OrderContentActivity.class).setup();
		waitFor(() -> text(c.get().getWindow().getDecorView(), R.id.textView3).endsWith(newer));
		// Pausing and resuming must not switch the detail back to the stored older order.
		c.pause().resume();
		waitFor(() -> true);
		assertTrue(text(c.get().getWindow().getDecorView(), R.id.textView3).endsWith(newer));
	}

	@Test
	public void aStatusChangePostsANoticeThatOpensTheOrder() throws Exception {
		String oid = order("1001", "老王麻辣烫");
		// Shortens the service's check time, so two GetMyList requests come quickly; no status
		// change means no notification yet.
		OrderNoticeService.CHECK_TIME = 200;
		ServiceController<OrderNoticeService> s = Robolectric.buildService(OrderNoticeService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> server.requests("GetMyList").size() >= 2);
		assertEquals(0, shadowOf(nm).size());
		operator(oid, 2);
		// Status 2 produces a notification whose intent opens OrderContentActivity.
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(OrderContentActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		OrderOrderBean handed = new OrderOrderBean();
		// The notice leaves the order as a bean in Preferences, carrying its id and its new status
		// of 2.
		handed.stringToBean(Preferences.getInstance(app).getOneOrderBeanString());
		assertEquals(oid, handed.getId());
		assertEquals(2, handed.getSta());
		// leaving the app stops it
		app.sendBroadcast(new Intent(GloableData.softwareHaveExit_br));
		waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
		// After the stop, no second notification is posted.
		assertFalse(shadowOf(nm).size() > 1);
	}
}
