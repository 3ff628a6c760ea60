package cn.ralvitor.ewaimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import cn.ralvitor.ewaimai.common.LocationService;
import cn.ralvitor.ewaimai.common.OrderNoticeService;
import cn.ralvitor.ewaimai.config.Preferences;

import etouch.update.UpdatePreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoadingActivityTest extends AppTestBase {
	private Application app;

	@Before
	public void grant() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Launches the splash screen and returns the next screen it asks for. */
	private Intent launch() {
		ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).setup();
		waitFor(() -> c.get().isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aFirstLaunchUnpacksTheCitiesStartsTheServicesAndAsksForACity() {
		File db = new File(app.getFilesDir(), "ewaimaicity.db");
		assertTrue(!db.exists());
		Intent next = launch();
		assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(db.length() > 0);
		Set<String> services = new HashSet<String>();
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
			services.add(s.getComponent().getClassName());
		assertTrue(services.contains(LocationService.class.getName()));
		assertTrue(services.contains(OrderNoticeService.class.getName()));
		// the update check ran and its answer is stored for the next launch
		waitFor(() -> UpdatePreferences.getInstance(app).getLastUpdateResult().contains("2.0.3"));
		// without a device id, one is made and kept
		assertTrue(Preferences.getInstance(app).getIMEI().matches(Build.MANUFACTURER + "_" + Build.DEVICE + "\\d{13}"));
	}

	@Test
	public void aLaunchWithAChosenCityGoesToTheHomeScreen() {
		Preferences.getInstance(app).setCity("385", "南京", "江苏");
		Intent next = launch();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
	}
}
