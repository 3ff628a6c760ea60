/*
 * Drives CollectActivity under Robolectric against the test server from AppTestBase. Shops are
 * collected by sending requests through CollectShopParser. The tests then check the collected
 * list, its paging footer, its empty and offline states and its recent-history tab. Each test
 * places the user in Nanjing first. rows counts only shop rows, leaving out footers, and open
 * returns once the loading dialog has closed.
 */
package cn.ralvitor.ewaimai.unit.collect;

import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.ShopBean;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.unit.shop.ShopActivityTest;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;
import cn.ralvitor.ewaimai.xmlparser.CollectShopParser;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CollectActivityTest extends AppTestBase {

	@Before
	public void position() {
		ShopActivityTest.inNanjing();
	}

	/** Collects a shop as ShopDetailActivity's toggle does. */
	private void collect(String shopId) throws Exception {
		// Builds the parameter table by hand and sends it straight through the parser's network
		// call, so collecting needs no screen. imei and uid come from GloableData, which ties each
		// collect to the user the activity later lists.
		Hashtable<String, String> t = new Hashtable<String, String>();
		t.put("rtp", "CollectShop");
		t.put("imei", GloableData.imei);
		t.put("uid", GloableData.uid);
		t.put("shopid", shopId);
		t.put("type", "1");
		t.put("gzip", "1");
		new CollectShopParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null, "", t);
	}

	private CollectActivity open() {
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		// The latest alert dialog is the one shown at setup. Once it is no longer showing, the
		// first page has been handled.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return a;
	}

	private static int rows(ListView lv) {
		// Subtracts footer views so only shop rows count, and a list with no adapter yet counts as
		// empty. Example: five shops plus the next-page footer give an adapter count of 6 and a
		// rows value of 5.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	@Test
	public void theCollectedShopsPageAndARowOpensTheShop() throws Exception {
		// Seven shops are collected but the first page holds five, so adapter position 5 is the
		// next-page footer.
		for (String id : new String[] { "1001", "1002", "1003", "1004", "1005", "1006", "2001" })
			collect(id);
		CollectActivity a = open();
		ListView lv = a.findViewById(R.id.ListView01);
		waitFor(() -> rows(lv) == 5);
		assertEquals("老王麻辣烫", text(lv.getAdapter().getView(0, null, lv), R.id.TextView01));
		assertTrue(text(lv.getAdapter().getView(0, null, lv), R.id.TextView02).endsWith("公里"));
		// Clicking the footer loads the next page, and the two remaining shops bring the rows to
		// 7.
		lv.getAdapter().getView(5, null, lv).performClick();
		waitFor(() -> rows(lv) == 7);
		// a row opens the shop; coming back with the collect state changed reloads the list
		shadowOf(lv).performItemClick(0);
		Intent shop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1001", shop.getStringExtra("shopid"));
		// Counts the list requests before the result, so the wait can require exactly one more.
		int before = server.requests("GetCollectList").size();
		// The result carries isCollectStatusChanged set to true, which is the case that makes the
		// activity fetch its list again.
		shadowOf(a).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("isCollectStatusChanged", true));
		waitFor(() -> server.requests("GetCollectList").size() == before + 1);
	}

	@Test
	public void aFailedNextPageBringsTheFooterBackAndOffersARetry() throws Exception {
		for (String id : new String[] { "1001", "1002", "1003", "1004", "1005", "1006" })
			collect(id);
		CollectActivity a = open();
		ListView lv = a.findViewById(R.id.ListView01);
		waitFor(() -> rows(lv) == 5);
		// Stopping the server makes the next-page request fail while the first page is already on
		// screen.
		server.stop();
		View footer = lv.getAdapter().getView(5, null, lv);
		footer.performClick();
		// A ProgressDialog is also an AlertDialog, so the wait skips it and ends only on the error
		// dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("重试", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// After the failure the footer's text is visible again and the five loaded rows are kept.
		assertEquals(View.VISIBLE, footer.findViewById(R.id.TextView01).getVisibility());
		assertEquals(5, rows(lv));
	}

	@Test
	public void nothingCollectedSaysSoAndAFailureOffersARetry() {
		CollectActivity a = open();
		waitFor(() -> a.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
		assertEquals("您还没有收藏商户", text(a.getWindow().getDecorView(), R.id.errortext));
		// a fresh install, offline: nothing cached, so the error dialog
		resetCache();
		server.stop();
		Robolectric.buildActivity(CollectActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重试", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	private static void resetCache() {
		cn.ralvitor.ewaimai.manager.CacheDBManager.open(RuntimeEnvironment.getApplication()).deleteAllCache();
	}

	@Test
	public void recentHistoryNewestFirstAndItsClearing() throws Exception {
		// Shop 1003 is stored at time 1000 and shop 1001 at time 1001. Newest first therefore puts
		// shop 1001 at row 0 and shop 1003 at row 1.
		DBManager db = DBManager.open(RuntimeEnvironment.getApplication());
		String[][] shops = { { "1003", "秦淮小笼包" }, { "1001", "老王麻辣烫" } };
		for (int i = 0; i < shops.length; i++) {
			ShopBean b = new ShopBean();
			b.setId(shops[i][0]);
			b.setName(shops[i][1]);
			db.insertToRecentlyHistory(b.getId(), b.beanToString(), 1000 + i);
		}
		CollectActivity a = open();
		// ToggleButton02 switches the screen to the history list in ListView02.
		a.findViewById(R.id.ToggleButton02).performClick();
		ListView lv = a.findViewById(R.id.ListView02);
		waitFor(() -> rows(lv) == 2);
		assertEquals("老王麻辣烫", text(lv.getAdapter().getView(0, null, lv), R.id.TextView01));
		shadowOf(lv).performItemClick(1);
		assertEquals("1003", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("shopid"));
		// clearing: the box stops recording from now on
		a.findViewById(R.id.Button04).performClick();
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox stop = clear.findViewById(R.id.CheckBox01);
		assertEquals("以后不再记录浏览历史", stop.getText().toString());
		// The box is checked before confirming, so clearing also sets the flag that getViewHistory
		// reads back as true at the end.
		stop.setChecked(true);
		clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(0, rows(lv));
		Cursor c = db.getAllRecentlyHistory();
		assertEquals(0, c.getCount());
		c.close();
		assertTrue(Preferences.getInstance(a).getViewHistory());
	}
}
