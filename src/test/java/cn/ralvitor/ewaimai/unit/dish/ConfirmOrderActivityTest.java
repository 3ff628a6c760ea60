/*
 * Exercises ConfirmOrderActivity, which takes a chosen dish list, a contact and an address and
 * sends a CommitMyOrder request. Setup unpacks cities, places the user in Nanjing with a full
 * located address and fixes the clock at noon, which the time checks rely on. Most tests build the
 * screen with confirm, which fakes the intent a menu sends. One test instead walks from the shop
 * detail screen through DishActivity. dialog and the server's request log let each test see what
 * the screen showed and what it sent.
 */
package cn.ralvitor.ewaimai.unit.dish;

import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.menu;
import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.bean.DishBean;
import cn.ralvitor.ewaimai.bean.OrderListBean;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.manager.DBManager;
import cn.ralvitor.ewaimai.unit.order.OrderContentActivity;
import cn.ralvitor.ewaimai.unit.shop.ShopActivityTest;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfirmOrderActivityTest extends AppTestBase {

	@Before
	public void position() throws Exception {
		unpackCities();
		ShopActivityTest.inNanjing();
		// The located province and city come before the typed road in the sent address. The area
		// set here does not appear in the address the commit test expects.
		GloableData.nowAddressBean.pro = "江苏省";
		GloableData.nowAddressBean.city = "南京市";
		GloableData.nowAddressBean.area = "玄武区";
		GloableData.nowAddressBean.road = "中山路";
		// Noon is the reference time: a delivery at 11:00 falls before it and is refused.
		atNoon();
	}

	/** An order of count units of one dish of shop 1001, as the menus hand it on. */
	private ConfirmOrderActivity confirm(int count) {
		// Uses 09:00 to 22:00 as the shop's hours.
		return confirm(count, "09:00", "22:00");
	}

	private ConfirmOrderActivity confirm(int count, String start, String end) {
		// Builds one dish at 2.5 per unit. A count of 2 totals 5.0, under the minimum of 20, and a
		// count of 10 totals 25.0, over it.
		OrderListBean order = new OrderListBean();
		DishBean dish = new DishBean();
		dish.setDish_id("101");
		dish.setDish_name("牛肉丸");
		dish.setDish_price("2.5");
		dish.setOrder_count(count);
		order.getAl_OrderList().add(dish);
		order.setAllCount(count);
		order.setTotalPrice(2.5f * count);
		// Reuses the menu extras and adds the order string, the minimum price and the hours, which
		// the confirm screen reads from start and end.
		Intent in = menu(ConfirmOrderActivity.class, "1001", "1", "025-84561234", "20").putExtra("orderlist", order.beanToString())
				.putExtra("orderPrice", "20").putExtra("start", start).putExtra("end", end);
		return Robolectric.buildActivity(ConfirmOrderActivity.class, in).setup().get();
	}

	private static void type(ConfirmOrderActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null for a loading dialog or for no dialog, so callers see only real notices.
		return d == null || d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void fromTheShopsOrderButtonToTheStoredOrderAndItsDetail() {
		ShopDetailActivity shop = Robolectric.buildActivity(ShopDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("shopid", "1002")).setup().get();
		waitFor(() -> shop.findViewById(R.id.button3).getVisibility() == View.VISIBLE && shop.findViewById(R.id.layout_hint).getVisibility() == View.VISIBLE);
		shop.findViewById(R.id.button3).performClick();
		DishActivity menu = Robolectric.buildActivity(DishActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
		GridView grid = menu.findViewById(R.id.GridView1);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Tapping dish 0 and pressing dish 1's Textview4 twice builds the order whose total the
		// confirm screen shows.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.Textview4).performClick();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.Textview4).performClick();
		menu.findViewById(R.id.Button2).performClick();
		// The confirm screen is built from the intent the menu started, so it sees exactly what
		// the menu sent.
		ConfirmOrderActivity a = Robolectric.buildActivity(ConfirmOrderActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent)
				.setup().get();
		assertEquals("￥24.0", text(a.getWindow().getDecorView(), R.id.TextView2));
		// Button2 raises the count shown on Button6 to 2. The sent dishorder carries this count as
		// people.
		a.findViewById(R.id.Button2).performClick();
		assertEquals("2", ((TextView) a.findViewById(R.id.Button6)).getText().toString());
		// Button5 moves on to the contact step held in s_scrollView1.
		a.findViewById(R.id.Button5).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.s_scrollView1).getVisibility());
		type(a, R.id.s_editText1, "张三");
		type(a, R.id.s_editText2, "13812345678");
		type(a, R.id.s_editText3, "中山路1号");
		a.findViewById(R.id.s_button3).performClick();
		// Sending finishes both the confirm screen and the menu screen behind it.
		waitFor(() -> a.isFinishing());
		assertTrue(menu.isFinishing());
		java.util.Map<String, String> sent = server.requests("CommitMyOrder").get(0);
		// The address joins province, city and the typed road, without the area. No note was
		// typed, so a fixed default is sent as the note.
		assertEquals("江苏省南京市中山路1号", sent.get("addr"));
		assertEquals("无备注", sent.get("note"));
		assertTrue(sent.get("dishorder").contains("\"people\":2"));
		// The contact and address are stored once in the address history.
		assertEquals(1, DBManager.open(a).getHistoryAddr().size());
		// the new order's detail, fetched by its id
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderContentActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen fetches order 20001 through getOrderDetail and then lists two dish
		// rows.
		OrderContentActivity order = Robolectric.buildActivity(OrderContentActivity.class, detail).setup().get();
		LinearLayout dishes = order.findViewById(R.id.linearLayout14);
		waitFor(() -> dishes.getChildCount() == 2);
		assertEquals("20001", server.requests("getOrderDetail").get(0).get("orderid"));
		assertEquals("未处理", text(order.getWindow().getDecorView(), R.id.textView29));
		assertEquals("张三", text(order.getWindow().getDecorView(), R.id.textView22));
		assertEquals("2", text(order.getWindow().getDecorView(), R.id.textView18));
	}

	@Test
	public void anOrderUnderTheMinimumPriceCannotGoOn() {
		ConfirmOrderActivity a = confirm(2);
		a.findViewById(R.id.Button5).performClick();
		// Two units at 2.5 make 5.0, below the minimum of 20. The message names the minimum and
		// the contact step stays hidden.
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("未达到起送价格(20)元"));
		assertEquals(View.GONE, a.findViewById(R.id.s_scrollView1).getVisibility());
	}

	@Test
	public void aWrongPhoneIsRefusedAndTheTimeMustFallInTheShopsHours() throws Exception {
		ConfirmOrderActivity a = confirm(10);
		a.findViewById(R.id.Button5).performClick();
		type(a, R.id.s_editText1, "张三");
		type(a, R.id.s_editText2, "12345");
		type(a, R.id.s_editText3, "中山路1号");
		a.findViewById(R.id.s_button3).performClick();
		// The number 12345 fails the phone check. The error is set on the field, and nothing is
		// sent.
		assertEquals("您的手机号码格式不正确~", ((EditText) a.findViewById(R.id.s_editText2)).getError().toString());
		// 23:30 is past the shop's hours; 11:00 is before now
		a.findViewById(R.id.s_editText4).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(23, 30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the toast posted by the time check appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您选择的送餐时间不在09:00~22:00"));
		a.findViewById(R.id.s_editText4).performClick();
		picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(11, 0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("时间设置不正确,请选择当前时间之后的时间", ShadowToast.getTextOfLatestToast());
		// The sleep gives any commit time to reach the server before the log is checked for none.
		Thread.sleep(200);
		assertTrue(server.requests("CommitMyOrder").isEmpty());
	}

	/** To the last step, with a contact and a road typed in. */
	private static void contact(ConfirmOrderActivity a) {
		a.findViewById(R.id.Button5).performClick();
		type(a, R.id.s_editText1, "张三");
		type(a, R.id.s_editText2, "13812345678");
		type(a, R.id.s_editText3, "中山路1号");
	}

	@Test
	public void aShopOpenAllDayTakesTheOrder() {
		// equal start and end times: open all day
		ConfirmOrderActivity a = confirm(10, "00:00", "00:00");
		contact(a);
		// No delivery time is picked, and with equal start and end times the commit still goes out
		// once.
		a.findViewById(R.id.s_button3).performClick();
		waitFor(() -> server.requests("CommitMyOrder").size() == 1);
	}

	@Test
	public void theNoLocationNoticeClosedWithBackLetsTheOrderBeSentAgain() {
		// Resetting the located address makes the first send show a notice instead of committing.
		GloableData.nowAddressBean.reset();
		ConfirmOrderActivity a = confirm(10);
		contact(a);
		a.findViewById(R.id.s_button3).performClick();
		AlertDialog notice = dialog();
		assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("还没有获取到您的位置信息"));
		// Cancelling the notice, as back would, must not leave the screen stuck: a second press
		// shows a new dialog.
		notice.cancel();
		a.findViewById(R.id.s_button3).performClick();
		assertTrue(dialog() != notice && dialog().isShowing());
	}

	@Test
	public void aHistoryEntryFillsTheContactAndTheWholeAddress() {
		AddressBean old = new AddressBean();
		old.pro = "江苏省";
		old.city = "南京市";
		old.road = "太平南路12号";
		// The history entry has a province, a city and a road, but no area.
		DBManager.open(RuntimeEnvironment.getApplication()).insertAddr(old, "李四", "15912345678");
		// no located address: province and city come from the entry
		GloableData.nowAddressBean.reset();
		ConfirmOrderActivity a = confirm(10);
		a.findViewById(R.id.Button5).performClick();
		// Opening the contact step fills the name from the stored history entry.
		assertEquals("李四", ((EditText) a.findViewById(R.id.s_editText1)).getText().toString());
		a.findViewById(R.id.s_button1).performClick();
		ListView entries = dialog().getListView();
		// The row shows province and city before the road, so stripping them leaves only the road.
		assertEquals("太平南路12号", text(entries.getAdapter().getView(0, null, entries), R.id.TextView3).replace("江苏省南京市", ""));
		shadowOf(entries).performItemClick(0);
		a.findViewById(R.id.s_button3).performClick();
		waitFor(() -> server.requests("CommitMyOrder").size() == 1);
		// Picking the entry supplies the province and city that the reset located address lacks.
		assertEquals("江苏省南京市太平南路12号", server.requests("CommitMyOrder").get(0).get("addr"));
	}
}
