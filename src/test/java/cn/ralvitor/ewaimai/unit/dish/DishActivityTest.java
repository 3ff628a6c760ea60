/*
 * Drives DishActivity, the grid menu of one shop, against the test server with the user in Nanjing
 * and the clock at noon. menu builds the intent a shop's order button sends and is shared with the
 * other dish tests, as is text for reading a TextView inside a view. open returns only once the
 * grid has cells and the loading dialog is closed. The tests cover paging, picking and counting
 * dishes, per-dish limits, categories, cached offline data and a menu emptied on the server.
 */
package cn.ralvitor.ewaimai.unit.dish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.unit.shop.ShopActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DishActivityTest extends AppTestBase {

	@Before
	public void position() {
		ShopActivityTest.inNanjing();
		// At noon one dish falls inside its 10:00 to 14:00 hours and another falls outside its
		// 00:01 to 00:02 hours, which the limits test depends on.
		atNoon();
	}

	/** The extras ShopDetailActivity's order button sends for shop 1001. */
	static Intent menu(Class<?> screen, String shopId, String lev, String phone, String orderPrice) {
		// Callers vary the shop id, level, phone and minimum price. The name, hours, city id 385
		// and send note stay fixed.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("shopid", shopId).putExtra("shopname", "老王麻辣烫")
				.putExtra("start", "09:00").putExtra("end", "22:00").putExtra("lev", lev).putExtra("phone", phone)
				.putExtra("orderprice", orderPrice).putExtra("cityid", 385).putExtra("sendnote", "满20元起送");
	}

	private DishActivity open() {
		DishActivity a = Robolectric.buildActivity(DishActivity.class, menu(DishActivity.class, "1001", "1", "025-84561234", "20")).setup().get();
		GridView grid = a.findViewById(R.id.GridView1);
		// Both conditions must hold, so each test starts with the first page shown and no dialog
		// over it.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return a;
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View cell(GridView grid, int i) {
		return grid.getAdapter().getView(i, null, grid);
	}

	private static AlertDialog shownDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Also treats a dismissed dialog as none, so a notice that was closed is not read again.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
	}

	@Test
	public void dishesPageByPageAndATapOrdersOne() {
		DishActivity a = open();
		GridView grid = a.findViewById(R.id.GridView1);
		assertEquals("麻辣烫", text(a.getWindow().getDecorView(), R.id.Button1));
		// eight dishes and the next-page cell
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, cell(grid, 8).findViewById(R.id.linearLayout4).getVisibility());
		// Loading the next page takes the count from 9 to 13. The first GetList request carries
		// page 2, so the opening page came from another request.
		cell(grid, 8).findViewById(R.id.linearLayout4).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 13);
		assertEquals("2", server.requests("GetList").get(0).get("page"));
		// a tap toggles a dish, + and - change its count
		grid.performItemClick(cell(grid, 0), 0, 0);
		// Dish 0 costs 2.5 and dish 1 costs 2.0. One of dish 0 is 2.5, two of dish 1 added make 3
		// units for 6.5, one removed gives 4.5, and untapping dish 0 leaves 1 unit for 2.0.
		assertEquals("已点:1份 共2.5元", text(a.getWindow().getDecorView(), R.id.TextView1));
		cell(grid, 1).findViewById(R.id.Textview4).performClick();
		cell(grid, 1).findViewById(R.id.Textview4).performClick();
		assertEquals("已点:3份 共6.5元", text(a.getWindow().getDecorView(), R.id.TextView1));
		cell(grid, 1).findViewById(R.id.Textview3).performClick();
		assertEquals("已点:2份 共4.5元", text(a.getWindow().getDecorView(), R.id.TextView1));
		grid.performItemClick(cell(grid, 0), 0, 0);
		assertEquals("已点:1份 共2.0元", text(a.getWindow().getDecorView(), R.id.TextView1));
		// the title shows the dish's detail
		cell(grid, 1).findViewById(R.id.linearLayout1).performClick();
		assertEquals("鱼豆腐", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.alertmeg));
		// next takes the order to the confirm screen
		a.findViewById(R.id.Button2).performClick();
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ConfirmOrderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("orderlist").contains("鱼豆腐"));
		assertEquals(385, next.getIntExtra("cityid", 0));
	}

	@Test
	public void limitsShowTheDishsHoursAndCount() {
		DishActivity a = open();
		GridView grid = a.findViewById(R.id.GridView1);
		cell(grid, 8).findViewById(R.id.linearLayout4).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 13);
		// outside its hours
		grid.performItemClick(cell(grid, 11), 11, 11);
		assertTrue(((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString().contains("供应时间：00:01~00:02"));
		shownDialog().dismiss();
		// over its count, inside its hours: the hours shown are the dish's own
		cell(grid, 12).findViewById(R.id.Textview4).performClick();
		assertEquals("已点:1份 共9.0元", text(a.getWindow().getDecorView(), R.id.TextView1));
		cell(grid, 12).findViewById(R.id.Textview4).performClick();
		String limit = ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(limit, limit.contains("供应时间：10:00~14:00"));
		assertTrue(limit.contains("限购数量：1"));
		assertEquals("已点:1份 共9.0元", text(a.getWindow().getDecorView(), R.id.TextView1));
	}

	@Test
	public void categoriesSwitchAndAnEmptyOneSaysSo() {
		DishActivity a = open();
		ListView cats = a.findViewById(R.id.listView1);
		// Button1 opens the category panel. Row 1 shows a count of 2, matching the two dishes that
		// load when it is picked.
		a.findViewById(R.id.Button1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.LinearLayout01).getVisibility());
		assertEquals("主食(2)", text(cats.getAdapter().getView(1, null, cats), R.id.textView1));
		shadowOf(cats).performItemClick(1);
		GridView grid = a.findViewById(R.id.GridView1);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("米饭", text(cell(grid, 0), R.id.Textview1));
		// Category 2 has no dishes, so the error text is shown instead.
		shadowOf(cats).performItemClick(2);
		waitFor(() -> a.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
		assertEquals("该分类下没有菜品", text(a.getWindow().getDecorView(), R.id.errortext));
	}

	@Test
	public void offlineDataShowsTheBannerAndBlocksNext() {
		// a first visit keeps the second category's dishes
		ListView cats = open().findViewById(R.id.listView1);
		shadowOf(cats).performItemClick(1);
		waitFor(() -> server.requests("GetList").size() == 1);
		// A second screen opens the same shop. With the server stopped, picking category 1 must
		// fall back to the dishes kept from the first visit.
		DishActivity a = open();
		GridView grid = a.findViewById(R.id.GridView1);
		server.stop();
		shadowOf((ListView) a.findViewById(R.id.listView1)).performItemClick(1);
		waitFor(() -> a.findViewById(R.id.linearLayout4).getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 2);
		grid.performItemClick(cell(grid, 0), 0, 0);
		// Next is refused while offline data is shown, and a toast says why.
		a.findViewById(R.id.Button2).performClick();
		assertEquals("您现在看到的是离线数据，暂不能提交订单，请谅解！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefreshWithNoCategoriesLeavesNothingToShow() {
		open();
		// Emptying the menu element on the server makes the next load find no categories.
		server.data.getDocumentElement().getElementsByTagName("menu").item(0).setTextContent("");
		DishActivity a = Robolectric.buildActivity(DishActivity.class, menu(DishActivity.class, "1001", "1", "025-84561234", "20")).setup().get();
		waitFor(() -> text(a.getWindow().getDecorView(), R.id.Button1).equals("暂无"));
		// With no categories, no adapter is set on the grid.
		assertEquals(null, ((GridView) a.findViewById(R.id.GridView1)).getAdapter());
		waitFor(() -> true);
		// the empty menu replaced the cached one
		server.stop();
		// This offline open reads the cache, which now holds the empty menu, so the no-dishes text
		// appears.
		DishActivity offline = Robolectric.buildActivity(DishActivity.class, menu(DishActivity.class, "1001", "1", "025-84561234", "20")).setup().get();
		waitFor(() -> text(offline.getWindow().getDecorView(), R.id.errortext).equals("该商户还没有菜品"));
		assertEquals(null, ((GridView) offline.findViewById(R.id.GridView1)).getAdapter());
	}
}
