/*
 * Drives DishListActivity, the list form of a shop's menu, opened at level 0 through
 * DishActivityTest's menu intent. open returns once the loading dialog is closed and the category
 * list has an adapter. The tests cover paging ten dishes at a time, toggling a dish, calling the
 * shop when nothing is chosen, and counts changed on the confirm screen. They also cover a menu
 * emptied on the server and a shop whose first category is empty.
 */
package cn.ralvitor.ewaimai.unit.dish;

import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.menu;
import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.unit.shop.ShopActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DishListActivityTest extends AppTestBase {

	@Before
	public void position() throws Exception {
		unpackCities();
		ShopActivityTest.inNanjing();
		atNoon();
	}

	private DishListActivity open(String shopId) {
		DishListActivity a = Robolectric.buildActivity(DishListActivity.class, menu(DishListActivity.class, shopId, "0", "025-84561234", "20"))
				.setup().get();
		// The category adapter shows the categories have arrived, and the closed dialog shows
		// loading has ended.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing() && ((ListView) a.findViewById(R.id.listView2)).getAdapter() != null);
		return a;
	}

	private static String condition(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.TextView1);
	}

	@Test
	public void tenDishesAPageAndATapTogglesOne() {
		DishListActivity a = open("1001");
		ListView dishes = a.findViewById(R.id.listView1);
		// The first category request asks for ten dishes, so the first page is ten rows plus the
		// footer.
		assertEquals("10", server.requests("GetShopDishCat").get(0).get("length"));
		// ten rows and the footer
		assertEquals(11, dishes.getAdapter().getCount());
		shadowOf(dishes).performItemClick(0);
		assertEquals("已点:1份 共2.5元", condition(a));
		// After the tap, the row's check image must come from check_on.
		assertEquals(R.drawable.check_on, shadowOf(((android.widget.ImageView) dishes.getAdapter().getView(0, null, dishes)
				.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		// Position 10 is the footer. Clicking it sends a GetList for ten more and raises the count
		// to 13.
		dishes.getAdapter().getView(10, null, dishes).performClick();
		waitFor(() -> dishes.getAdapter().getCount() == 13);
		assertEquals("10", server.requests("GetList").get(0).get("length"));
	}

	@Test
	public void withNothingChosenTheButtonCallsTheShop() {
		DishListActivity a = open("1001");
		// With nothing chosen, button1 dials the phone from the menu extras and reports the call
		// with a ShopCall request.
		a.findViewById(R.id.button1).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:025-84561234", dial.getDataString());
		waitFor(() -> server.requests("ShopCall").size() == 1);
	}

	@Test
	public void deselectingRemovesTheUnitsAddedOnTheConfirmScreen() {
		DishListActivity a = open("1001");
		ListView dishes = a.findViewById(R.id.listView1);
		// Dish 1 at 2.0 is chosen once. The confirm screen's textView5 then adds two more, making
		// 3 units for 6.0.
		shadowOf(dishes).performItemClick(1);
		a.findViewById(R.id.button1).performClick();
		Intent confirmIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ConfirmOrderActivity.class.getName(), confirmIntent.getComponent().getClassName());
		// preview on the confirm screen: two more of the dish, then back
		ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, confirmIntent).setup().get();
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.widget.LinearLayout) confirm.findViewById(R.id.linearLayout6)).getChildAt(0);
		rows.getChildAt(0).findViewById(R.id.textView5).performClick();
		rows.getChildAt(0).findViewById(R.id.textView5).performClick();
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.frameLayout2).getVisibility());
		confirm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The confirm screen's result intent is handed to the list by hand, so the list learns of
		// the two added units.
		shadowOf(a).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
		assertEquals("已点:3份 共6.0元", condition(a));
		// Untapping the dish removes all its units, including the two added on the confirm screen,
		// leaving zero.
		shadowOf(dishes).performItemClick(1);
		assertEquals("已点:0份 共0元", condition(a));
	}

	@Test
	public void aRefreshWithNoCategoriesLeavesNothingToShow() {
		open("1001");
		// Empties the server's menu, so the new screen finds no categories and sets no category
		// adapter.
		server.data.getDocumentElement().getElementsByTagName("menu").item(0).setTextContent("");
		DishListActivity a = Robolectric.buildActivity(DishListActivity.class, menu(DishListActivity.class, "1001", "0", "025-84561234", "20"))
				.setup().get();
		waitFor(() -> text(a.getWindow().getDecorView(), R.id.Button1).equals("暂无"));
		assertEquals(null, ((ListView) a.findViewById(R.id.listView2)).getAdapter());
		waitFor(() -> true);
	}

	@Test
	public void anEmptyFirstCategoryStillOffersTheOthers() {
		// Shop 1003's first category is empty. No dialog stays open and the error text shows, yet
		// both categories are listed.
		DishListActivity a = open("1003");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.errortext).getVisibility());
		ListView cats = a.findViewById(R.id.listView2);
		assertEquals(2, cats.getAdapter().getCount());
		shadowOf(cats).performItemClick(1);
		ListView dishes = a.findViewById(R.id.listView1);
		waitFor(() -> dishes.getAdapter().getCount() >= 1
				&& text(dishes.getAdapter().getView(0, null, dishes), R.id.textView1).equals("蟹黄小笼包"));
		// back to the empty one: no dishes, and the loading dialog goes
		shadowOf(cats).performItemClick(0);
		// Going back to the empty category sends a second GetList. The dialog wait checks that
		// loading ends even when no dishes come back.
		waitFor(() -> server.requests("GetList").size() == 2);
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("该分类下没有菜品", text(a.getWindow().getDecorView(), R.id.errortext));
	}
}
