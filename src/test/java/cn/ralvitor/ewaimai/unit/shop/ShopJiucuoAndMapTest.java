/*
 * Covers ShopJiucuoActivity, the error-report form for a shop, and ShowOnMapActivity. report opens
 * the form for shop 1001 through the "shopId" extra; the form's grid of check boxes is driven by
 * item clicks, and its button2 sends the ticked items or just closes. The map test opens the map
 * with a shop position and a range, then checks the overlays, the zoom, and the popup before and
 * after a tap on a range node.
 */
package cn.ralvitor.ewaimai.unit.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;

import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShopJiucuoAndMapTest extends AppTestBase {

	@Before
	public void position() {
		ShopActivityTest.inNanjing();
	}

	private ShopJiucuoActivity report() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ShopJiucuoActivity.class).putExtra("shopId", "1001");
		return Robolectric.buildActivity(ShopJiucuoActivity.class, in).setup().get();
	}

	@Test
	public void theTickedErrorsAreSentAsABitMask() {
		ShopJiucuoActivity a = report();
		GridView grid = a.findViewById(R.id.gridView1);
		CheckBox box = grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBox1);
		// The box itself takes no clicks, so a click on its grid item is what ticks it.
		assertFalse(box.isClickable());
		// Items 0, 5 and 2 are ticked and 5 is unticked again, leaving 0 and 2: bits 1 + 4 give
		// the mask 5 sent as "types".
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(5);
		shadowOf(grid).performItemClick(2);
		shadowOf(grid).performItemClick(5);
		assertTrue(((CheckBox) grid.getAdapter().getView(2, null, grid).findViewById(R.id.checkBox1)).isChecked());
		a.findViewById(R.id.button2).performClick();
		// The form finishes after a successful report, leaving its toast.
		waitFor(() -> a.isFinishing());
		assertEquals("纠错成功", ShadowToast.getTextOfLatestToast());
		assertEquals("5", server.requests("UserReport").get(0).get("types"));
		assertEquals("1001", server.requests("UserReport").get(0).get("shopid"));
	}

	@Test
	public void nothingTickedJustCloses() throws Exception {
		ShopJiucuoActivity a = report();
		a.findViewById(R.id.button2).performClick();
		// With nothing ticked the form closes at once; the pause gives a stray request time to
		// arrive before checking that none did.
		assertTrue(a.isFinishing());
		Thread.sleep(200);
		assertTrue(server.requests("UserReport").isEmpty());
	}

	@Test
	public void theMapShowsTheShopTheUserAndTheRangeWithAPopup() {
		// Five nodes, the last repeating the first so the range closes, each written as latitude,
		// space, longitude.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ShowOnMapActivity.class).putExtra("shopname", "老王麻辣烫")
				.putExtra("lat", 32.059).putExtra("lon", 118.795)
				.putExtra("shoppoly", "32.0760 118.7800,32.0760 118.8100,32.0420 118.8100,32.0420 118.7800,32.0760 118.7800");
		ShowOnMapActivity a = Robolectric.buildActivity(ShowOnMapActivity.class, in).setup().get();
		MapView map = a.findViewById(R.id.MapView01);
		// me, the range (five nodes) and the shop
		assertEquals(3, map.getOverlays().size());
		// the farthest node is about 2.2 km away: the first threshold below it (2000 m) gives zoom 12
		assertEquals(12, map.getZoomLevel());
		// The popup is the map's first child, placed by the point in its MapView.LayoutParams;
		// GeoPoint takes degrees scaled by 1E6 and truncated to int.
		View popup = map.getChildAt(0);
		assertEquals("老王麻辣烫", ((TextView) popup.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(new GeoPoint((int) (32.059 * 1E6), (int) (118.795 * 1E6)), ((MapView.LayoutParams) popup.getLayoutParams()).point);
		// a tap on a range node moves the popup there
		a.findViewById(R.id.linearLayout4).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout4).getVisibility());
		// Gives the map a size, so the projection can turn the node into pixels.
		map.layout(0, 0, 480, 800);
		Point node = map.getProjection().toPixels(new GeoPoint((int) (32.076 * 1E6), (int) (118.78 * 1E6)), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one spot, five pixels above the node's point, make the
		// tap that moves the popup onto that node.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, node.x, node.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, node.x, node.y - 5, 0));
		assertEquals("送餐范围", ((TextView) popup.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(new GeoPoint((int) (32.076 * 1E6), (int) (118.78 * 1E6)), ((MapView.LayoutParams) popup.getLayoutParams()).point);
	}
}
