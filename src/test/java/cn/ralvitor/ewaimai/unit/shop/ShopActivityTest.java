/*
 * Drives ShopActivity, the nearby-shop list, under Robolectric against the server held in the
 * inherited server field, with city and position pinned by inNanjing before each test. open sets
 * the activity up and waits until the list is wrapped with its header and footer and shows a shop;
 * rows reads each row's name and distance text, and km turns that text into a number so the order
 * can be checked. The tests cover paging through the footer, opening a shop and recording it as
 * recently viewed, the header ads, the cached page during a failed refresh, and a city without
 * shops.
 */
package cn.ralvitor.ewaimai.unit.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.unit.myshop.MyShopActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopActivityTest extends AppTestBase {

	/** Nanjing, Xuanwu district, as LocationService and the chosen city leave it. */
	public static void inNanjing() {
		// Public and static so the other shop tests can call it from their own setup; these static
		// values are what the screens send, as the cityid "385" and lat "32.0603" asserted on the
		// first GetNearbyList request show.
		GloableData.cityid = "385";
		GloableData.cityname = "南京";
		GloableData.uid = "10001";
		GloableData.imei = "866000000000001";
		GloableData.nowAddressBean.lat = 32.0603;
		GloableData.nowAddressBean.lon = 118.7969;
	}

	@Before
	public void position() {
		// Set again before every test, because GloableData is static and would otherwise keep a
		// value a test changed, such as the cityid "1" of aCityWithoutShopsShowsTheAddShopPanel.
		inNanjing();
	}

	/** The rows the list shows: name, distance text. */
	static List<String[]> rows(ListView lv) {
		// Each position gets a fresh view from getView with nothing to recycle; a position whose
		// view lacks either TextView adds no row, so only rows carrying both a name and a distance
		// are counted.
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView name = row.findViewById(R.id.TextView01), dis = row.findViewById(R.id.TextView02);
			if (name != null && dis != null)
				rows.add(new String[] { name.getText().toString(), dis.getText().toString() });
		}
		return rows;
	}

	static double km(String dis) {
		// Strips the label and the unit, so "距离：1.25公里" gives 1.25; any other wording makes
		// parseDouble throw.
		return Double.parseDouble(dis.replace("距离：", "").replace("公里", ""));
	}

	private ShopActivity open() {
		ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
		// The adapter turns into a HeaderViewListAdapter once a header or footer is added, so this
		// waits for the decorated list and its first shop rather than returning right after setup.
		waitFor(() -> ((ListView) a.findViewById(R.id.ListView01)).getAdapter() instanceof android.widget.HeaderViewListAdapter
				&& rows(a.findViewById(R.id.ListView01)).size() > 0);
		return a;
	}

	@Test
	public void nearbyShopsPageNearestFirstAndARowOpensTheShop() {
		ShopActivity a = open();
		ListView lv = a.findViewById(R.id.ListView01);
		List<String[]> page1 = rows(lv);
		// The first page holds five shops, and each is checked to be no farther than the next one.
		assertEquals(5, page1.size());
		for (int i = 1; i < page1.size(); i++)
			assertTrue(km(page1.get(i - 1)[1]) <= km(page1.get(i)[1]));
		assertEquals("385", server.requests("GetNearbyList").get(0).get("cityid"));
		assertEquals("32.0603", server.requests("GetNearbyList").get(0).get("lat"));
		// the footer loads the next page, the last one: it goes; chosen with the keys, it opens nothing
		assertEquals(1, lv.getFooterViewsCount());
		lv.performItemClick(null, lv.getAdapter().getCount() - 1, 0);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		// The click on the footer view itself fetched page 2, which adds two shops for seven in
		// all; the second request is the one carrying page "2".
		waitFor(() -> rows(lv).size() == 7);
		assertEquals("2", server.requests("GetNearbyList").get(1).get("page"));
		waitFor(() -> lv.getFooterViewsCount() == 0);
		// a row opens the shop and is recorded as recently viewed
		assertEquals("老王麻辣烫", page1.get(0)[0]);
		// Position 0 is the header, so position 1 is the first and nearest shop, which is shop
		// 1001.
		shadowOf(lv).performItemClick(1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("shopid"));
		// The history row is written after the click returns, so the table is polled, and each
		// poll closes its cursor.
		waitFor(() -> {
			Cursor c = DBManager.open(a).getAllRecentlyHistory();
			boolean one = c.getCount() == 1;
			c.close();
			return one;
		});
	}

	@Test
	public void withHistoryOffNothingIsRecorded() throws Exception {
		Preferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setViewHistory(true);
		ShopActivity a = open();
		shadowOf((ListView) a.findViewById(R.id.ListView01)).performItemClick(1);
		assertNotNull(shadowOf(a).getNextStartedActivity());
		// A fixed pause lets any background write land before the table is checked to hold no
		// rows.
		Thread.sleep(300);
		Cursor c = DBManager.open(a).getAllRecentlyHistory();
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void theHeaderShowsTwoAdsOfTheShopListSlot() {
		ShopActivity a = open();
		ImageView ad1 = a.findViewById(R.id.ImageView01), ad2 = a.findViewById(R.id.ImageView02);
		// Both images get bitmap backgrounds only once their downloads finish; the request asked
		// for two ads of type "2", so the third slot stays gone.
		waitFor(() -> ad1.getBackground() instanceof BitmapDrawable && ad2.getBackground() instanceof BitmapDrawable);
		assertEquals("2", server.requests("GetTopAd").get(0).get("reqtype"));
		assertEquals("2", server.requests("GetTopAd").get(0).get("count"));
		assertEquals(View.GONE, a.findViewById(R.id.ImageView03).getVisibility());
	}

	@Test
	public void theCachedPageShowsFirstAndAFailedRefreshOffersARetry() {
		// This first visit fills the cache; stopping the server then makes the second visit's
		// refresh fail.
		open();
		// second visit: the cached page, while the background refresh fails
		server.stop();
		ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.ListView01);
		TextView strip = a.findViewById(R.id.textView1);
		waitFor(() -> rows(lv).size() == 5 && strip.getVisibility() == View.VISIBLE
				&& shadowOf(strip.getBackground()).getCreatedFromResId() == R.drawable.offline);
		// back online, the strip retries
		try {
			// The new server replaces the one in the shared field, so the requests counted below
			// are only the retry's.
			server = stubs.StandInServer.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Tapping the strip refreshes again, and a successful answer hides it.
		strip.performClick();
		waitFor(() -> server.requests("GetNearbyList").size() > 0 && strip.getVisibility() == View.GONE);
	}

	@Test
	public void aCityWithoutShopsShowsTheAddShopPanel() {
		// City "1" has no shops on the server, so the add-shop panel shows; its button starts
		// MyShopActivity while this screen stays open.
		GloableData.cityid = "1";
		ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
		View panel = a.findViewById(R.id.linearLayout1);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		a.findViewById(R.id.button1).performClick();
		assertEquals(MyShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(((Activity) a).isFinishing());
	}
}
