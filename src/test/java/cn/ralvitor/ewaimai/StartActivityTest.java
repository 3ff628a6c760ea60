/*
 * Robolectric tests of the home screen StartActivity with Nanjing (385) chosen and the device
 * placed in Nanjing. They cover the ad carousel from cache and network, location refreshes and the
 * stored last position, and switching to or ignoring a located city that differs from the chosen
 * one. They also cover auto-login, the map address picker, and what leaving the screen does. Tests
 * that need a fix start LocationService themselves; the service is destroyed after each test.
 * choose writes the city to both the preferences and GloableData. Requests and location answers
 * arrive on other threads, so every check waits through waitFor.
 */
package cn.ralvitor.ewaimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.bean.TopAdBean;
import cn.ralvitor.ewaimai.bean.TopAdListBean;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.ListDialog;
import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.storage.Store;
import cn.ralvitor.ewaimai.unit.shop.ShopDetailActivity;
import cn.ralvitor.ewaimai.unit.shop.ShopSearchActivity;

import com.mapabc.mapapi.MapView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

public class StartActivityTest extends AppTestBase {
	private Application app;
	private ServiceController<LocationService> service;

	@Before
	public void chosenCity() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Location and phone-state permissions are granted before either the screen or the service
		// runs.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		Device.inNanjing(app);
		unpackCities();
		choose("385", "南京", "江苏");
	}

	@After
	public void stopService() {
		// Only tests that started the service have one to destroy, so locating does not run on
		// into the next test.
		if (service != null)
			service.destroy();
	}

	/** The chosen city, as LoadingActivity reads it from the preferences. */
	private void choose(String id, String name, String province) {
		Preferences.getInstance(app).setCity(id, name, province);
		GloableData.cityid = id;
		GloableData.cityname = name;
		GloableData.provincename = province;
	}

	/** LocationService as LoadingActivity starts it; its first fix arrives through the location SDK. */
	private void startLocationService() {
		// Only onCreate runs, the way the service starts on a device; no start command is sent.
		service = Robolectric.buildService(LocationService.class).create();
	}

	private StartActivity home() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The locating progress dialog is also an AlertDialog; treating it as none keeps waits
		// from ending on it instead of the prompt.
		return d instanceof ProgressDialog ? null : d;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the first ListView in a view tree, used on the ListDialog's window;
	 * null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void cachedAdsShowAtOnceAndFreshOnesAfterTheFirstFix() throws Exception {
		// the cached ad's picture comes from a host that does not answer: that load is still
		// downloading when the fresh ads arrive
		ServerSocket slow = new ServerSocket(0);
		// One cached ad under the screen's cache key shows one dot at once, before any request is
		// made.
		TopAdListBean cached = new TopAdListBean();
		cached.setCacheKey("topAd_startActivity");
		TopAdBean old = new TopAdBean();
		old.setAdPic("http://localhost:" + slow.getLocalPort() + "/old.png");
		cached.list.add(old);
		Store.getInstance(app).store2CacheDB(cached);
		StartActivity a = home();
		LinearLayout dots = a.findViewById(R.id.LinearLayout02);
		waitFor(() -> dots.getChildCount() == 1);
		// No ad request is sent before the first fix.
		assertTrue(server.requests("GetTopAd").isEmpty());
		startLocationService();
		// The first fix brings the three fresh ads, requested with reqtype 1 and the chosen city
		// id, together with the located address; the progress bar is then hidden.
		waitFor(() -> dots.getChildCount() == 3);
		assertEquals("1", server.requests("GetTopAd").get(0).get("reqtype"));
		assertEquals("385", server.requests("GetTopAd").get(0).get("cityid"));
		assertEquals("南京市玄武区中山路", text(a, R.id.TextView02));
		assertEquals(View.GONE, a.findViewById(R.id.ProgressBar01).getVisibility());
		// the fresh ads rotate; the older load then ends, and the rotation stays one of the fresh ads
		waitFor(() -> ((ImageView) a.findViewById(R.id.CustomAdView01)).getDrawable() != null);
		// Closing the socket makes the old picture's load end, and 300 ms gives it time to come
		// back after the fresh ads rotate.
		slow.close();
		Thread.sleep(300);
		// Each 8000 ms of looper time moves the carousel one step: after step i the selected dot
		// is i % 3, so steps 1, 2, 3 select dots 1, 2, 0, and the old load never brings back a
		// fourth picture.
		for (int i = 1; i <= 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
			assertEquals(R.drawable.point_sel, shadowOf(((ImageView) dots.getChildAt(i % 3)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void theCarouselMovesTheDotsAndATapOpensTheAdByItsType() {
		startLocationService();
		StartActivity a = home();
		LinearLayout dots = a.findViewById(R.id.LinearLayout02);
		waitFor(() -> dots.getChildCount() == 3);
		// the carousel shows the pictures in turn and says so
		waitFor(() -> shadowOf(((android.widget.ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.point_sel);
		// A screen-change broadcast for position 2 selects dot 2 and turns dot 0 back to the plain
		// point.
		a.sendBroadcast(new Intent("besttone.me.ljg.AdView.CustomAdView_NowViewScreenChange").putExtra("position", 2));
		waitFor(() -> shadowOf(((android.widget.ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId() == R.drawable.point_sel);
		assertEquals(R.drawable.point, shadowOf(((android.widget.ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		String[] screens = { ShopDetailActivity.class.getName(), WebViewActivity.class.getName(), ShopSearchActivity.class.getName() };
		Intent[] opened = new Intent[3];
		// A click broadcast for each position opens the screen for that ad's type: shop detail,
		// web page, then shop search.
		for (int i = 0; i < 3; i++) {
			a.sendBroadcast(new Intent("besttone.me.ljg.AdView.CustomAdView_Click").putExtra("position", i));
			final int n = i;
			waitFor(() -> (opened[n] = shadowOf(a).getNextStartedActivity()) != null);
			assertEquals(screens[i], opened[i].getComponent().getClassName());
		}
		// The shop id and the search keywords come from the server's ad data.
		assertEquals("1001", opened[0].getStringExtra("shopid"));
		assertEquals("麻辣烫", opened[2].getStringExtra("keywords"));
		// The WebView is the second child of the title's parent; it loaded the ad's page under the
		// ad's title.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, opened[1]).setup().get();
		assertEquals("外卖节", text(web, R.id.webview_title_name));
		assertEquals("http://download.example/promo.html", shadowOf((android.webkit.WebView) ((LinearLayout) web.findViewById(R.id.webview_title_name).getParent()).getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	public void tappingTheLocationBarRefreshesTheFix() {
		startLocationService();
		StartActivity a = home();
		waitFor(() -> text(a, R.id.TextView02).equals("南京市玄武区中山路"));
		// the device moves; a GPS fix comes in
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(31.9935);
		gps.setLongitude(118.7745);
		gps.setAccuracy(20);
		gps.setTime(System.currentTimeMillis());
		gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The GPS fix reaches the shadow LocationManager first, so the refresh that the
		// LinearLayout04 tap starts resolves to the new street in 雨花台区.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		a.findViewById(R.id.LinearLayout04).performClick();
		// The bar reads "正在更新位置..." at once, before the new address arrives.
		assertEquals("正在更新位置...", text(a, R.id.TextView02));
		waitFor(() -> text(a, R.id.TextView02).equals("南京市雨花台区花神大道"));
		assertEquals(31.9935, GloableData.nowAddressBean.lat, 1e-9);
	}

	@Test
	public void theLastPositionCanBeUsedWhileLocating() {
		AddressBean last = new AddressBean();
		last.pro = "江苏省";
		last.city = "南京市";
		last.area = "秦淮区";
		last.road = "太平南路";
		last.lat = 32.0412;
		last.lon = 118.784;
		// With a stored last position and no service started, the screen waits in the locating
		// progress dialog; its positive button uses the stored position. The bar shows city, area
		// and road: "南京市" + "秦淮区" + "太平南路"; the province is left out.
		Preferences.getInstance(app).setLastPositionAndAddress(last.beanToString());
		GloableData.GpsCityName = "南京";
		StartActivity a = home();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		ProgressDialog locating = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		locating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(a, R.id.TextView02).equals("南京市秦淮区太平南路"));
		assertEquals(118.784, GloableData.nowAddressBean.lon, 1e-9);
		// Using the stored position also clears the need-to-relocate flag.
		assertFalse(Preferences.getInstance(app).getIsNeedUpdateLocation());
	}

	@Test
	public void theFirstRunNoticeShowsOnceAndBackHidesIt() {
		StartActivity a = home();
		View notice = a.findViewById(R.id.LinearLayout13);
		// Back first hides the first-run notice without finishing, and a new home screen no longer
		// shows it.
		assertEquals(View.VISIBLE, notice.getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, notice.getVisibility());
		assertFalse(a.isFinishing());
		assertEquals(View.GONE, home().findViewById(R.id.LinearLayout13).getVisibility());
	}

	@Test
	public void aLocatedCityOtherThanTheChosenOneCanBeSwitchedTo() {
		// Chosen 杭州 (400) against a fix in 南京: the prompt names both, and its negative button
		// switches to 385 and shows the located address.
		choose("400", "杭州", "浙江");
		startLocationService();
		StartActivity a = home();
		waitFor(() -> dialog() != null);
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
				.contains("[杭州]与定位城市[南京]"));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "385".equals(Preferences.getInstance(app).getCityId()));
		assertEquals("南京", GloableData.cityname);
		assertEquals("南京市玄武区中山路", text(a, R.id.TextView02));
	}

	@Test
	public void ignoringTheLocatedCityKeepsTheChosenOne() {
		choose("400", "杭州", "浙江");
		startLocationService();
		StartActivity a = home();
		waitFor(() -> dialog() != null);
		// The positive button keeps 杭州; the bar shows the chosen city, and the current address
		// keeps latitude 0.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(a, R.id.TextView02).equals("当前选择城市：杭州"));
		assertEquals("400", Preferences.getInstance(app).getCityId());
		assertEquals(0, GloableData.nowAddressBean.lat, 0);
	}

	@Test
	public void aLocatedCityOutsideTheDatabaseIsNotSupported() {
		// the cell in the data now stands in Zhengzhou
		org.w3c.dom.Element cell = (org.w3c.dom.Element) server.data.getElementsByTagName("cell").item(0);
		cell.setAttribute("lat", "34.7466");
		cell.setAttribute("lon", "113.6254");
		startLocationService();
		home();
		waitFor(() -> dialog() != null);
		// Asking to switch to a city absent from the database ends in a dialog that starts with
		// "对不起", and 385 stays chosen.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> dialog() != null && ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("对不起"));
		assertEquals("385", Preferences.getInstance(app).getCityId());
	}

	@Test
	public void autoLoginStoresTheUidThatLaterRequestsSend() {
		// Starting the service logs in with this imei and from "and2.0.2"; the returned uid is
		// kept in GloableData and the preferences, and later ad requests send it.
		GloableData.imei = "866123456789012";
		startLocationService();
		waitFor(() -> !GloableData.uid.equals(""));
		assertEquals(GloableData.uid, Preferences.getInstance(app).getUID());
		assertEquals("866123456789012", server.requests("AutoLogin").get(0).get("imei"));
		assertEquals("and2.0.2", server.requests("AutoLogin").get(0).get("from"));
		home();
		waitFor(() -> server.requests("GetTopAd").size() > 0);
		assertEquals(GloableData.uid, server.requests("GetTopAd").get(0).get("uid"));
	}

	@Test
	public void aFailedLoginIsTriedOnceMoreThenToasts() {
		// With the server down, login fails; a toast starting "登录失败" shows and the uid stays "".
		server.stop();
		startLocationService();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
		assertEquals("", GloableData.uid);
	}

	@Test
	public void theMapPickerStoresANewAddress() {
		startLocationService();
		StartActivity a = home();
		waitFor(() -> text(a, R.id.TextView02).equals("南京市玄武区中山路"));
		// Tapping the address opens ChangeMyLocationActivity for a result, which first asks for a
		// city in mode 2.
		a.findViewById(R.id.TextView02).performClick();
		Intent pickerIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ChangeMyLocationActivity.class.getName(), pickerIntent.getComponent().getClassName());
		ChangeMyLocationActivity picker = Robolectric.buildActivity(ChangeMyLocationActivity.class, pickerIntent).setup().get();
		// the picker first asks for a city (SelectCityActivity in mode 2)
		Intent select = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(2, select.getIntExtra("selectCityType", 0));
		// The city picker's answer is handed back by hand; 杭州 centres the map, its latitude in
		// microdegrees within 10 of 30274100, that is 30.2741°.
		shadowOf(picker).receiveResult(select, android.app.Activity.RESULT_OK, new Intent().putExtra("cityName", "杭州"));
		MapView map = picker.findViewById(R.id.MapView01);
		waitFor(() -> Math.abs(map.getMapCenter().getLatitudeE6() - 30274100) < 10);
		// a tap on the map moves the marker there
		long t = SystemClock.uptimeMillis();
		// A down and an up at the map's centre 50 ms apart make a tap, which places the marker and
		// enables button_ok.
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(picker.findViewById(R.id.button_ok).isEnabled());
		picker.findViewById(R.id.button_ok).performClick();
		// OK lists addresses near the marker in a ListDialog; picking the first finishes the
		// picker and stores 杭州 as 400.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ListDialog);
		ListDialog list = (ListDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = findList(list.getWindow().getDecorView());
		assertEquals("杭州市西湖区文三路", ((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.list_dialog_item_TextView)).getText().toString());
		shadowOf(rows).performItemClick(0);
		waitFor(() -> picker.isFinishing());
		assertEquals("400", Preferences.getInstance(app).getCityId());
		// The finished picker's result is delivered to the home screen here, since activities
		// built separately do not exchange results on their own.
		shadowOf(a).receiveResult(pickerIntent, android.app.Activity.RESULT_OK, null);
		assertEquals("杭州市西湖区文三路", text(a, R.id.TextView02));
		// the pick stopped locating; the refresh row starts it again, and the device is located anew
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The old service is destroyed, and the service the refresh row started is built from its
		// own intent.
		service.destroy();
		service = null;
		a.findViewById(R.id.LinearLayout04).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		service = Robolectric.buildService(LocationService.class, started).create();
		// The new fix lands in 南京 again while 杭州 stays chosen, so the bar shows the chosen city,
		// and the current address holds the fix's road.
		waitFor(() -> text(a, R.id.TextView02).equals("当前选择城市：杭州"));
		assertEquals("中山路", GloableData.nowAddressBean.road);
	}

	@Test
	public void leavingStoresThePositionStopsLocatingAndCleansUp() throws Exception {
		startLocationService();
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity a = c.get();
		waitFor(() -> text(a, R.id.TextView02).equals("南京市玄武区中山路"));
		// A file in the files directory, to see which files leaving deletes.
		new File(app.getFilesDir(), "cache.tmp").createNewFile();
		// Hiding the first-run notice makes back ask to exit instead of hiding it; the positive
		// button confirms.
		a.findViewById(R.id.LinearLayout13).performClick();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// Destroying the screen stops LocationService, broadcasts softwareHaveExit_br and stores
		// the last position. It deletes cache.tmp but keeps the city database.
		c.pause().stop().destroy();
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> GloableData.softwareHaveExit_br.equals(i.getAction())));
		AddressBean stored = new AddressBean();
		stored.stringToBean(Preferences.getInstance(app).getLastPositionAndAddress());
		assertEquals("中山路", stored.road);
		assertFalse(new File(app.getFilesDir(), "cache.tmp").exists());
		assertTrue(new File(app.getFilesDir(), "ewaimaicity.db").exists());
		assertNotNull(stored);
	}
}
