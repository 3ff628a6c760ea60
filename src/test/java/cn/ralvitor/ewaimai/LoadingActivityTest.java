/*
 * Robolectric tests of the splash screen LoadingActivity. They cover where a first launch and a
 * launch with a stored city lead, and how the stored result of the last update check drives the
 * update, forced-update and notice dialogs, the notice notification and SystemMsgActivity. They
 * also check that turning automatic checking off sends no version request. launch and
 * dialogAfterLoading drive the main looper until the activity finishes or a dialog appears.
 * storeLastCheck writes a serialized UpdateBean and turns off the launch's own check, so the
 * stored result is the one the launch reads.
 */
package cn.ralvitor.ewaimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.os.Build;

import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.common.OrderNoticeService;
import cn.ralvitor.ewaimai.config.Preferences;
import cn.ralvitor.ewaimai.unit.settings.SystemMsgActivity;

import etouch.update.UpdateBean;
import etouch.update.UpdatePreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoadingActivityTest extends AppTestBase {
	private Application app;

	@Before
	public void grant() {
		// Each test gets the application Robolectric builds for it; the phone-state permission is
		// granted before any launch.
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// not newer than the manifest's: a check stored early offers no update
		server.set("version/vesioncode", "202");
	}

	/** Launches the splash screen and returns the next screen it asks for. */
	private Intent launch() {
		// setup carries the activity through create, start and resume; finishing then happens on
		// background work that waitFor lets complete.
		ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).setup();
		waitFor(() -> c.get().isFinishing());
		// null when the finished activity started nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * A first launch with no stored city: the database is unpacked, both services are started and
	 * the city picker comes next.
	 */
	@Test
	public void aFirstLaunchUnpacksTheCitiesStartsTheServicesAndAsksForACity() {
		File db = new File(app.getFilesDir(), "ewaimaicity.db");
		assertTrue(!db.exists());
		Intent next = launch();
		assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(db.length() > 0);
		Set<String> services = new HashSet<String>();
		// Drains every started service intent into a set, because only membership is checked, not
		// the order of starting.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
			services.add(s.getComponent().getClassName());
		assertTrue(services.contains(LocationService.class.getName()));
		assertTrue(services.contains(OrderNoticeService.class.getName()));
		// the update check ran and its answer is stored for the next launch
		waitFor(() -> UpdatePreferences.getInstance(app).getLastUpdateResult().contains("\"vesioncode\":202"));
		// without a device id, one is made and kept
		assertTrue(Preferences.getInstance(app).getIMEI().matches(Build.MANUFACTURER + "_" + Build.DEVICE + "\\d{13}"));
	}

	/**
	 * A stored city id lets the launch skip the city picker.
	 */
	@Test
	public void aLaunchWithAChosenCityGoesToTheHomeScreen() {
		Preferences.getInstance(app).setCity("385", "南京", "江苏");
		Intent next = launch();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Tests pass code 300 to be newer than the installed version, so the update dialog shows, and
	 * code 1 to be older, so only flag and the notice fields act; must "1" makes the update
	 * forced.
	 */
	private void storeLastCheck(String must, int code, int flag, String msg, String url) {
		UpdateBean ub = new UpdateBean();
		ub.status = "1000";
		ub.must = must;
		ub.vesioncode = code;
		ub.versionname = "9.0";
		ub.flag = flag;
		ub.noticemsg = msg;
		ub.noticeurl = url;
		ub.resoucreurl = "http://download.example/d/dl.php";
		// Stored in the same serialized form that the first test finds after a real check.
		UpdatePreferences.getInstance(app).setLastUpdateResult(ub.beanToString());
		// this launch's own check would race with the stored result
		UpdatePreferences.getInstance(app).setIsAutoCheckUpdate(false);
	}

	/**
	 * The launch is not awaited to finish, since a dialog keeps it open. ProgressDialog is an
	 * AlertDialog subclass, so the loading progress dialog is skipped until a real prompt is the
	 * latest one.
	 */
	private AlertDialog dialogAfterLoading() {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * An optional update declined with the negative button lets the launch go on to the city
	 * picker, since no city is stored.
	 */
	@Test
	public void aNewerVersionFromTheLastCheckOffersTheUpdate() {
		storeLastCheck("0", 300, 1, "", "");
		AlertDialog d = dialogAfterLoading();
		assertEquals("有可用更新", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SelectCityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A forced update labels its negative button "取消", and pressing it leaves no next screen.
	 */
	@Test
	public void aForcedUpdateEndsTheAppOnCancel() {
		storeLastCheck("1", 300, 1, "", "");
		AlertDialog d = dialogAfterLoading();
		assertEquals("取消", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Flag 2 with an older code shows only the notice text; its positive button ends there with no
	 * next screen.
	 */
	@Test
	public void flag2StopsAtTheNotice() {
		storeLastCheck("0", 1, 2, "系统维护中", "http://download.example/notice");
		AlertDialog d = dialogAfterLoading();
		assertEquals("系统维护中", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The first launch posts notification 1, opening SystemMsgActivity; after cancelAll, a second
	 * launch with the same stored notice posts nothing, so the count stays 0.
	 */
	@Test
	public void aNewNoticePostsTheNotificationOnce() {
		storeLastCheck("0", 1, 1, "新店开张，满30减5", "");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		launch();
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(SystemMsgActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		nm.cancelAll();
		launch();
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Nothing can be awaited when no request is made, so the test sleeps 500 ms to give a check
	 * time to reach the server before asserting none did.
	 */
	@Test
	public void withAutoCheckOffNoVersionRequestIsMade() throws Exception {
		UpdatePreferences.getInstance(app).setIsAutoCheckUpdate(false);
		launch();
		Thread.sleep(500);
		assertTrue(server.requests("VersionCtrl").isEmpty());
	}

	/**
	 * The stored notice fills SystemMsgActivity: Button01 opens noticeurl, and with an empty URL
	 * the row holding the button is hidden.
	 */
	@Test
	public void theSystemMessageScreenShowsTheStoredNotice() {
		storeLastCheck("0", 1, 1, "新店开张", "http://download.example/notice");
		SystemMsgActivity a = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
		assertEquals("新店开张", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		a.findViewById(R.id.Button01).performClick();
		assertEquals("http://download.example/notice", shadowOf(a).getNextStartedActivity().getDataString());
		storeLastCheck("0", 1, 1, "新店开张", "");
		a = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.LinearLayout02).getVisibility());
	}
}
