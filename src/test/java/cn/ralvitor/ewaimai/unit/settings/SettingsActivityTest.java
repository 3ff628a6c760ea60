/*
 * Tests the settings screen: the city row, the location interval and the two toggles kept in
 * Preferences, the cache size and its clearing, and the screens the settings rows open. Also
 * covers the app's about and disclaimer pages and the library's app list and about pages, which
 * are reached through EtouchProject. open() returns once the cache size label has text, so each
 * test starts after that size has been computed.
 */
package cn.ralvitor.ewaimai.unit.settings;

import static cn.ralvitor.ewaimai.unit.dish.DishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.SelectCityActivity;
import cn.ralvitor.ewaimai.bean.TopAdBean;
import cn.ralvitor.ewaimai.bean.TopAdListBean;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.storage.Store;

import cn.ralvitor.androidapi.moreandabout.EtouchProject;
import cn.ralvitor.androidapi.moreandabout.MoreSoftActivity;

import etouch.update.UpdateAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTestBase {

	private SettingsActivity open() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitFor(() -> text(a.getWindow().getDecorView(), R.id.textView12).length() > 0);
		return a;
	}

	private static String label(Activity a, int id) {
		// Reads a TextView's text from anywhere in the window by id.
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void theCityRowChangesTheCityAndItsLabel() {
		Preferences p = Preferences.getInstance(RuntimeEnvironment.getApplication());
		p.setCity("385", "南京", "江苏");
		SettingsActivity a = open();
		assertEquals("南京", label(a, R.id.textView_nowCity));
		a.findViewById(R.id.linearLayout_changeCity).performClick();
		Intent select = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SelectCityActivity.class.getName(), select.getComponent().getClassName());
		// The city picker opens with selectCityType 1.
		assertEquals(1, select.getIntExtra("selectCityType", 0));
		// The test changes the stored city itself and returns a result with no data, so the label
		// must be read again from Preferences.
		p.setCity("400", "杭州", "浙江");
		shadowOf(a).receiveResult(select, Activity.RESULT_OK, null);
		assertEquals("杭州", label(a, R.id.textView_nowCity));
	}

	@Test
	public void theIntervalAndTheTogglesAreStored() {
		SettingsActivity a = open();
		Preferences p = Preferences.getInstance(a);
		assertEquals("30秒", label(a, R.id.textView3));
		a.findViewById(R.id.linearLayout3).performClick();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Item 2 is 60 seconds, stored in milliseconds as 60000.
		shadowOf(choices).performItemClick(2);
		assertEquals(60000, p.getLocationUpdateTime());
		assertEquals("60秒", label(a, R.id.textView3));
		// recording history: the toggle shows it, the preference keeps its opposite
		ToggleButton history = a.findViewById(R.id.toggleButton1);
		assertTrue(history.isChecked());
		history.performClick();
		assertTrue(p.getViewHistory());
		ToggleButton pictures = a.findViewById(R.id.togglebutton3);
		assertTrue(pictures.isChecked());
		pictures.performClick();
		// The pictures toggle starts checked, and one click stores false.
		assertFalse(p.getAutoDownPic());
		// A freshly opened screen still shows "60秒", so the interval comes from storage and not
		// from the old screen.
		assertEquals("60秒", label(open(), R.id.textView3));
	}

	@Test
	public void theCacheSizeShowsTwoDecimalsAndShrinksWhenCleared() {
		TopAdListBean big = new TopAdListBean();
		big.setCacheKey("topAd_startActivity");
		// Writes 2000 ads under one cache key so the cache is large enough for clearing to lower
		// the shown size.
		for (int i = 0; i < 2000; i++) {
			TopAdBean ad = new TopAdBean();
			ad.setAdName("广告" + i);
			big.list.add(ad);
		}
		Store.getInstance(RuntimeEnvironment.getApplication()).store2CacheDB(big);
		SettingsActivity a = open();
		String before = label(a, R.id.textView12);
		// The size shows two decimals followed by " KB", for example "12.34 KB".
		assertTrue(before, before.matches("\\d+\\.\\d\\d KB"));
		a.findViewById(R.id.linearLayout7).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the label has changed and no progress dialog is showing, so the new size is
		// final.
		waitFor(() -> !label(a, R.id.textView12).equals(before) && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		String after = label(a, R.id.textView12);
		// Compares the numbers in front of " KB".
		assertTrue(after, Double.parseDouble(after.split(" ")[0]) < Double.parseDouble(before.split(" ")[0]));
	}

	@Test
	public void feedbackShareAndTheOtherScreens() {
		SettingsActivity a = open();
		a.findViewById(R.id.textView5).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// The feedback row opens a chooser that wraps the mail intent.
		Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@mail.example", inner.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		a.findViewById(R.id.textView8).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://download.example/d/dl.php"));
		// Each row is paired by index with the screen it must open.
		int[] rows = { R.id.textView6, R.id.textView7, R.id.linearLayout6, R.id.textView11 };
		Class<?>[] screens = { AboutActivity.class, DisclaimerActivity.class, UpdateAppActivity.class, MoreSoftActivity.class };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutAndDisclaimerShowTheirText() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("v2.0.2", label(about, R.id.ver));
		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// The disclaimer's content view holds a ScrollView whose first child is the text.
		android.widget.ScrollView page = (android.widget.ScrollView) ((android.view.ViewGroup) disclaimer.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) page.getChildAt(0)).getText().toString().startsWith("本应用提供的商家"));
	}

	@Test
	public void theSoftListAndItsPopup() {
		SettingsActivity settings = open();
		// the list keeps its icons in /sdcard itself: no card here, so nothing is written outside the test
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		EtouchProject.openMoreSoftActivity(settings);
		MoreSoftActivity a = Robolectric.buildActivity(MoreSoftActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView lv = a.findViewById(R.id.moreActivity_listView);
		waitFor(() -> lv.getVisibility() == View.VISIBLE);
		// The library's list shows two apps.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("易天气", text(lv.getAdapter().getView(1, null, lv), R.id.moreActivity_item_name));
		shadowOf(lv).performItemClick(0);
		View pop = a.findViewById(R.id.moreActivity_popDialog);
		assertEquals(View.VISIBLE, pop.getVisibility());
		// Clicking item 0 opens the popup with that app's name, version and title.
		assertEquals("名称:易日历", label(a, R.id.moreActivity_popDialog_name));
		assertEquals("版本:3.1", label(a, R.id.moreActivity_popDialog_version));
		assertEquals("万年历和黄历", label(a, R.id.moreActivity_popDialog_title));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back first closes the popup instead of finishing the screen.
		assertEquals(View.GONE, pop.getVisibility());
		assertFalse(a.isFinishing());
		shadowOf(lv).performItemClick(1);
		a.findViewById(R.id.moreActivity_popDialog_download).performClick();
		// The popup's download button opens the app's download URL.
		assertEquals("http://download.example/soft/weather.apk", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void theLibrarysAboutPageShowsTheVersion() {
		SettingsActivity settings = open();
		EtouchProject.openAboutActivity(settings);
		Intent in = shadowOf(settings).getNextStartedActivity();
		cn.ralvitor.androidapi.moreandabout.AboutActivity a = Robolectric
				.buildActivity(cn.ralvitor.androidapi.moreandabout.AboutActivity.class, in).setup().get();
		// The library's about page shows the same version as the app's own about page.
		assertEquals("v2.0.2", label(a, R.id.TextView_version));
	}
}
