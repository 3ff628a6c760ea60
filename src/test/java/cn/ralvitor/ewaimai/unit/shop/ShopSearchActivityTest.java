/*
 * Drives ShopSearchActivity: search opens it without an Intent, types the key into EditText01 and
 * presses button1. The tests cover a search by name and then by address with the words kept in
 * history, an empty key, a key with no shops, a search started by the "keywords" extra, and the
 * logo of a shop whose level is empty. Result rows are read with ShopActivityTest.rows, so the
 * same row ids apply.
 */
package cn.ralvitor.ewaimai.unit.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.manager.DBManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShopSearchActivityTest extends AppTestBase {

	@Before
	public void position() {
		ShopActivityTest.inNanjing();
	}

	private ShopSearchActivity open(Intent in) {
		// A null Intent makes Robolectric build a default one, so the screen sees no extras.
		return Robolectric.buildActivity(ShopSearchActivity.class, in).setup().get();
	}

	private ShopSearchActivity search(String key) {
		ShopSearchActivity a = open(null);
		((EditText) a.findViewById(R.id.EditText01)).setText(key);
		a.findViewById(R.id.button1).performClick();
		return a;
	}

	@Test
	public void aKeywordFindsTheCitysShopsByNameOrAddressAndIsRemembered() throws Exception {
		ShopSearchActivity a = search("麻辣");
		ListView lv = a.findViewById(R.id.ListView01);
		// The key matches two shops in the server data, listed in this order.
		waitFor(() -> ShopActivityTest.rows(lv).size() == 2);
		List<String[]> rows = ShopActivityTest.rows(lv);
		assertEquals("老王麻辣烫", rows.get(0)[0]);
		assertEquals("雨花麻辣香锅", rows.get(1)[0]);
		assertEquals("麻辣", server.requests("SearchList").get(0).get("key"));
		// by address too, on a screen opened on its history: the word is stored by the time the
		// history reload, held back here by the database's lock, reads the table
		a = open(null);
		ListView history = a.findViewById(R.id.ListView02);
		waitFor(() -> history.getAdapter() != null);
		((EditText) a.findViewById(R.id.EditText01)).setText("中山路");
		synchronized (DBManager.class) {
			a.findViewById(R.id.button1).performClick();
			android.database.Cursor c = DBManager.open(a).getAllSearchHistory();
			// Two rows, the earlier word and the new one, are already stored while the lock is
			// held.
			assertEquals(2, c.getCount());
			c.close();
		}
		ListView lv2 = a.findViewById(R.id.ListView01);
		waitFor(() -> ShopActivityTest.rows(lv2).size() == 2);
		// the box shows both words, the new one first; a tap copies one, button2 clears them
		a.findViewById(R.id.EditText01).performClick();
		// Tapping the box fills the history list, so its count is polled.
		waitFor(() -> history.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, history.getVisibility());
		TextView word = history.getAdapter().getView(0, null, history).findViewById(R.id.list_dialog_item_TextView);
		assertEquals("中山路", word.getText().toString());
		shadowOf(history).performItemClick(0);
		assertEquals(word.getText().toString(), ((EditText) a.findViewById(R.id.EditText01)).getText().toString());
		a.findViewById(R.id.button2).performClick();
		waitFor(() -> history.getAdapter().getCount() == 0);
		// With no words left the history panel linearLayout2 is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout2).getVisibility());
	}

	@Test
	public void anEmptyKeywordOnlyToasts() throws Exception {
		search("");
		// An empty key only toasts; the pause then shows that no SearchList request went out.
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		assertTrue(server.requests("SearchList").isEmpty());
	}

	@Test
	public void noResultShowsTheAddShopPanel() {
		// No shop matches this key, so the no-data panel shows and its button starts
		// MyShopActivity, named here as a string.
		ShopSearchActivity a = search("火锅");
		View panel = a.findViewById(R.id.linearLayout_noData);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		a.findViewById(R.id.button_addshop).performClick();
		assertEquals("cn.ralvitor.ewaimai.unit.myshop.MyShopActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAdsKeywordsAreSearchedAtOnce() {
		// The "keywords" extra starts the search on open, with no button press, and finds one
		// shop.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ShopSearchActivity.class).putExtra("keywords", "烤鸭");
		ShopSearchActivity a = open(in);
		ListView lv = a.findViewById(R.id.ListView01);
		waitFor(() -> ShopActivityTest.rows(lv).size() == 1);
		assertEquals("北京烤鸭店", ShopActivityTest.rows(lv).get(0)[0]);
	}

	@Test
	public void aShopWithoutLevelKeepsItsLogoUnderThePlainFrame() {
		// Empties the lev field the server returns for the shops before searching.
		server.set("shops/shop/lev", "");
		ShopSearchActivity a = search("老王");
		ListView lv = a.findViewById(R.id.ListView01);
		waitFor(() -> ShopActivityTest.rows(lv).size() == 1);
		ImageView logo = lv.getAdapter().getView(0, null, lv).findViewById(R.id.ImageView01);
		// The plain frame shoppic_bg is the image's drawable, while the background holds a
		// different drawable.
		assertEquals(R.drawable.shoppic_bg, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertNotEquals(R.drawable.shoppic_bg, shadowOf(logo.getBackground()).getCreatedFromResId());
	}
}
