/*
 * Drives ShopDetailActivity, opened by an Intent carrying the shop's "shopid" extra, at the
 * position ShopActivityTest sets. controller sets the activity up and waits for layout_hint to
 * show, which these tests take as the details being loaded, and returns the controller so a test
 * can drive the lifecycle; open just returns its activity. The tests cover the detail texts and
 * comment paging, the buttons each shop level offers and the extras they pass, collecting with the
 * result returned on back, a failed collect and its retry, the cache written on leaving, and the
 * map and error-report links.
 */
package cn.ralvitor.ewaimai.unit.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.unit.dish.DishActivity;
import cn.ralvitor.ewaimai.unit.dish.DishListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopDetailActivityTest extends AppTestBase {

	@Before
	public void position() {
		ShopActivityTest.inNanjing();
	}

	private static Intent shop(String id) {
		// The key is "shopid" here, while the error-report screen reads "shopId".
		return new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("shopid", id);
	}

	private ActivityController<ShopDetailActivity> controller(String id) {
		ActivityController<ShopDetailActivity> c = Robolectric.buildActivity(ShopDetailActivity.class, shop(id)).setup();
		// Polled because the details arrive from a server request after setup has returned.
		waitFor(() -> c.get().findViewById(R.id.layout_hint).getVisibility() == View.VISIBLE);
		return c;
	}

	private ShopDetailActivity open(String id) {
		return controller(id).get();
	}

	private static String text(ShopDetailActivity a, int id) {
		// The view under id must be a TextView, or the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theDetailsAndTheirCommentsPageByPage() {
		ShopDetailActivity a = open("1001");
		assertEquals("老王麻辣烫", text(a, R.id.TextView01));
		assertEquals("￥15", text(a, R.id.TextView03));
		assertEquals("09:00~22:00", text(a, R.id.TextView05));
		assertEquals("20元", text(a, R.id.TextView06));
		assertEquals("025-84561234", text(a, R.id.TextView11));
		assertEquals("推荐菜：麻辣烫", text(a, R.id.TextView13));
		LinearLayoutForListView comments = a.findViewById(R.id.my_list);
		// The first comment page shows five entries; LinearLayout11 loads the next, page 2 brings
		// the count to seven, and then that control hides and the second GetShopContsList request
		// carries page "2".
		waitFor(() -> comments.getChildCount() == 5);
		assertEquals("味道不错，第7次点了", ((TextView) comments.getChildAt(0).findViewById(R.id.TextView03)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.LinearLayout11).getVisibility());
		a.findViewById(R.id.LinearLayout11).performClick();
		waitFor(() -> comments.getChildCount() == 7);
		assertEquals(View.GONE, a.findViewById(R.id.LinearLayout11).getVisibility());
		assertEquals("2", server.requests("GetShopContsList").get(1).get("page"));
	}

	@Test
	public void levelZeroOffersCallAndMenuWithTheExtrasTheMenuReads() {
		ShopDetailActivity a = open("1001");
		// Shop 1001 is level 0 in the server data, which shows the menu button Button02 and hides
		// the order button button3.
		assertEquals(View.VISIBLE, a.findViewById(R.id.Button02).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button3).getVisibility());
		a.findViewById(R.id.Button02).performClick();
		Intent menu = shadowOf(a).getNextStartedActivity();
		assertEquals(DishListActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals("1001", menu.getStringExtra("shopid"));
		assertEquals("老王麻辣烫", menu.getStringExtra("shopname"));
		// start and end are the two halves of the hours text "09:00~22:00", orderprice is "20"
		// without the unit shown in "20元", and cityid is passed as the int 385 rather than the
		// string "385".
		assertEquals("09:00", menu.getStringExtra("start"));
		assertEquals("22:00", menu.getStringExtra("end"));
		assertEquals("0", menu.getStringExtra("lev"));
		assertEquals("20", menu.getStringExtra("orderprice"));
		assertEquals(385, menu.getExtras().getInt("cityid"));
		// the call is counted, then the dialer opens
		a.findViewById(R.id.button1).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:025-84561234", dial.getDataString());
		// The dial intent is there as soon as the click returns, while the ShopCall request has to
		// be waited for.
		waitFor(() -> server.requests("ShopCall").size() == 1);
		assertEquals("1001", server.requests("ShopCall").get(0).get("shopid"));
	}

	@Test
	public void otherLevelsOfferTheOrderButton() {
		// Shop 1002 has another level, so the menu button is gone and button3 opens DishActivity
		// with the level, phone and int city id.
		ShopDetailActivity a = open("1002");
		assertEquals(View.GONE, a.findViewById(R.id.Button02).getVisibility());
		a.findViewById(R.id.button3).performClick();
		Intent order = shadowOf(a).getNextStartedActivity();
		assertEquals(DishActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(385, order.getIntExtra("cityid", 0));
		assertEquals("1", order.getStringExtra("lev"));
		assertEquals("025-84560002", order.getStringExtra("phone"));
	}

	@Test
	public void collectThenUncollectIsKeptByTheServerAndReturnedOnBack() {
		ShopDetailActivity a = open("1001");
		ToggleButton toggle = a.findViewById(R.id.ToggleButton01);
		assertFalse(toggle.isChecked());
		// A click flips the toggle and sends CollectShop with type "1"; the success toast is
		// awaited before the state is checked.
		toggle.performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(toggle.isChecked());
		assertEquals("1", server.requests("CollectShop").get(0).get("type"));
		// the server now says collected
		ShopDetailActivity again = open("1001");
		assertTrue(((ToggleButton) again.findViewById(R.id.ToggleButton01)).isChecked());
		// The first screen is still live and uncollects the shop.
		toggle.performClick();
		waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(toggle.isChecked());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After a collect and an uncollect the flag is true, even though the toggle ends where it
		// began.
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isCollectStatusChanged", false));
	}

	@Test
	public void aFailedCollectChangesNothing() {
		ShopDetailActivity a = open("1001");
		ToggleButton toggle = a.findViewById(R.id.ToggleButton01);
		toggle.performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts lets the null check below show that the failed request toasted
		// nothing.
		ShadowToast.reset();
		server.stop();
		toggle.performClick();
		// The progress dialog shown during the request is an AlertDialog too, so the wait skips it
		// until the error dialog is the latest.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接失败，请检查网络后重试", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// On failure the toggle keeps its checked state.
		assertTrue(toggle.isChecked());
		// Runs the main looper's pending work first, so a toast posted late would still be caught.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		// the shop is still collected: a retry asks again to remove it
		try {
			// The restarted server counts requests from zero, so the single CollectShop seen is
			// the retry.
			server = stubs.StandInServer.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.requests("CollectShop").size() == 1);
		assertEquals("0", server.requests("CollectShop").get(0).get("type"));
	}

	@Test
	public void leavingCachesTheDetailsUnderTheShopId() {
		ActivityController<ShopDetailActivity> c = controller("1001");
		// Taking the first screen through pause, stop and destroy writes its details to the cache;
		// with the server then stopped, the new screen can only fill its name from that cache.
		c.pause().stop().destroy();
		server.stop();
		ShopDetailActivity a = Robolectric.buildActivity(ShopDetailActivity.class, shop("1001")).setup().get();
		waitFor(() -> text(a, R.id.TextView01).equals("老王麻辣烫"));
		// the background refresh failed: the notice says the details are cached
		waitFor(() -> a.findViewById(R.id.textView9).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theRangeOpensTheMapAndErrorsCanBeReported() {
		ShopDetailActivity a = open("1001");
		a.findViewById(R.id.layout_fanwei).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowOnMapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the shop's position and the range as text, nodes separated by commas with
		// latitude then longitude, starting with its first node.
		assertEquals(32.059, map.getDoubleExtra("lat", 0), 1e-9);
		assertTrue(map.getStringExtra("shoppoly").startsWith("32.0760 118.7800"));
		a.findViewById(R.id.button2).performClick();
		// button2 opens the error report, whose extra key is "shopId".
		assertEquals("1001", shadowOf(a).getNextStartedActivity().getStringExtra("shopId"));
	}
}
