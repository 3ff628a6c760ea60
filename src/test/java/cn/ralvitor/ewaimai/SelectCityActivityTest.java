/*
 * Robolectric tests of SelectCityActivity over the unpacked city database. They cover picking a
 * hot city, going from province to city with back stepping back, and tapping the located city.
 * They also cover how the selectCityType extra changes the result: with no extra the city is
 * stored and StartActivity opens; 1 stores it, updates the globals and broadcasts; 2 only returns
 * the name, or isExit on back. open builds the screen in a mode, and tap clicks the row with a
 * given text. Both idle the main looper afterwards.
 */
package cn.ralvitor.ewaimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SelectCityActivityTest extends AppTestBase {

	@Before
	public void cities() throws Exception {
		// Every test starts with the city database unpacked, as after the first launch.
		unpackCities();
	}

	private SelectCityActivity open(int type) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SelectCityActivity.class);
		// Type 0 sends no extra, leaving the activity in its default mode.
		if (type != 0)
			in.putExtra("selectCityType", type);
		SelectCityActivity a = Robolectric.buildActivity(SelectCityActivity.class, in).setup().get();
		// A condition that is already true makes waitFor idle the main looper exactly once,
		// running work posted during setup.
		waitFor(() -> true);
		return a;
	}

	/** Taps the row whose text is that name. */
	private static void tap(Activity a, int listId, String name) {
		ListView lv = a.findViewById(listId);
		// A measured and laid-out list has its rows as child views, which performItemClick needs
		// for the position it clicks; 480 by 4000 px leaves room for every row.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 4000);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A fresh row view is built for each index only to read its text, which must equal the
			// name exactly.
			TextView row = lv.getAdapter().getView(i, null, lv).findViewById(R.id.textView1);
			if (row.getText().toString().equals(name)) {
				shadowOf(lv).performItemClick(i);
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError(name + " not in the list");
	}

	private static int page(Activity a) {
		// Page 0 holds the hot cities, 1 the provinces and 2 a province's cities, as the tests
		// below step through them.
		return ((ViewFlipper) a.findViewById(R.id.viewFlipper1)).getDisplayedChild();
	}

	/**
	 * Tapping 南京 stores id 385 with province 江苏, opens the home screen and finishes.
	 */
	@Test
	public void aHotCityIsStoredAndTheHomeScreenFollows() {
		SelectCityActivity a = open(0);
		tap(a, R.id.listView1, "南京");
		Preferences p = Preferences.getInstance(a);
		assertEquals("385", p.getCityId());
		assertEquals("南京", p.getCityName());
		assertEquals("江苏", p.getProvinceName());
		assertEquals(StartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * button1 flips to the provinces; 浙江 lists two cities; back from that page returns to the
	 * provinces instead of leaving; 江苏 then 苏州 stores id 386.
	 */
	@Test
	public void provincesThenTheirCitiesAndBackStepsBack() {
		SelectCityActivity a = open(0);
		a.findViewById(R.id.button1).performClick();
		waitFor(() -> true);
		assertEquals(1, page(a));
		tap(a, R.id.listView2, "浙江");
		assertEquals(2, page(a));
		assertEquals(2, ((ListView) a.findViewById(R.id.listView3)).getAdapter().getCount());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, page(a));
		tap(a, R.id.listView2, "江苏");
		tap(a, R.id.listView3, "苏州");
		assertEquals("386", Preferences.getInstance(a).getCityId());
	}

	/**
	 * Before any fix, the row reads "正在定位..."; the location broadcast with GpsCityName set
	 * refreshes it, and tapping it stores 杭州 as id 400.
	 */
	@Test
	public void theLocatedCityCanBeTapped() {
		SelectCityActivity a = open(0);
		TextView gps = a.findViewById(R.id.textView_gpsCity);
		assertEquals("正在定位...", gps.getText().toString());
		GloableData.GpsCityName = "杭州";
		a.sendBroadcast(new Intent(GloableData.updateMyLocation_br));
		waitFor(() -> gps.getText().toString().equals("杭州"));
		gps.performClick();
		assertEquals("400", Preferences.getInstance(a).getCityId());
	}

	@Test
	public void settingsModeStoresAndBroadcastsAChangedCity() {
		// Starting from 385 makes 广州 a change: the result is RESULT_OK, id 500 is stored, the
		// current address takes the city and province, the need-to-relocate flag is cleared and
		// the location broadcast goes out.
		GloableData.cityid = "385";
		SelectCityActivity a = open(1);
		tap(a, R.id.listView1, "广州");
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals("500", Preferences.getInstance(a).getCityId());
		assertEquals("广州", GloableData.nowAddressBean.city);
		assertEquals("广东", GloableData.nowAddressBean.pro);
		assertFalse(Preferences.getInstance(a).getIsNeedUpdateLocation());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> GloableData.updateMyLocation_br.equals(i.getAction())));
	}

	@Test
	public void mapModeReturnsTheNameOrIsExit() {
		// Mode 2 stores nothing, so the city id stays "", and the name comes back in the result's
		// cityName.
		SelectCityActivity a = open(2);
		tap(a, R.id.listView1, "上海");
		assertEquals("上海", shadowOf(a).getResultIntent().getStringExtra("cityName"));
		assertEquals("", Preferences.getInstance(a).getCityId());
		a = open(2);
		// Back in mode 2 answers isExit true and finishes.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isExit", false));
		assertTrue(a.isFinishing());
	}
}
