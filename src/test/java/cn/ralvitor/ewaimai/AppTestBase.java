package cn.ralvitor.ewaimai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import cn.ralvitor.ewaimai.bean.AddressBean;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.ZipManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.MediaProvider;
import stubs.StandInServer;

/** Starts the stand-in server for each test and waits for the app's background threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Statics are cleared first, so no singleton keeps the previous test's application.
		resetApp();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		server = StandInServer.start();
	}

	/** The app's singletons and globals outlive a test's application: each test starts anew. */
	static void resetApp() throws Exception {
		// Each pair is a class name and its static field. A renamed class or field makes every
		// test fail here.
		String[][] statics = { { "etouch.update.UpdatePreferences", "instance" },
				{ "cn.ralvitor.ewaimai.config.Preferences", "instance" },
				{ "cn.ralvitor.ewaimai.manager.CacheDBManager", "cacheDBManager" },
				{ "cn.ralvitor.ewaimai.manager.DBManager", "dbManager" },
				{ "cn.ralvitor.ewaimai.manager.CityManager", "dbManager" },
				{ "cn.ralvitor.ewaimai.storage.Store", "instance" },
				{ "com.autonavi.gelocator.api.LocationManagerProxy", "instance" } };
		for (String[] f : statics) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			// With the field null, the next getInstance builds anew with this test's application.
			field.set(null, null);
		}
		GloableData.nowAddressBean = new AddressBean();
		GloableData.uid = GloableData.imei = GloableData.cityid = GloableData.cityname = "";
		GloableData.provincename = GloableData.GpsCityName = "";
		GloableData.isMyShopRefresh = false;
		// The picture path points into external storage, which is then marked as mounted.
		GloableData.pictureBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ewaimai/pic/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
		// atNoon changes the default zone for the whole JVM, so it is put back after each test.
		TimeZone.setDefault(zone);
	}

	/**
	 * Captured when the class loads, before any test has moved it.
	 */
	private static final TimeZone zone = TimeZone.getDefault();

	/** A time zone in which it is now noon: the menus' and shops' hours then hold at any hour of a run. */
	public static void atNoon() {
		// ms is the time since UTC midnight. At 09:00 UTC, ms = 32,400,000 and the offset is
		// 43,200,000 − 32,400,000 = 10,800,000 (UTC+3), so local time reads 12:00.
		long ms = System.currentTimeMillis() % 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - ms), "noon"));
	}

	/** Unpacks the bundled city database, as the first launch does. */
	public static void unpackCities() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ZipManager.extractZipFileList(app.getAssets().open("ewaimaicity.zip"), app.getFilesDir().getAbsolutePath() + "/");
	}

	/** Idles the main looper until the condition holds, as the device's UI thread would run. */
	public static void waitFor(BooleanSupplier condition) {
		// A 15 s limit. waitFor(() -> true) idles the looper exactly once.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end) {
				// what the app's threads were doing, for the report
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					System.err.println(t.getKey() + " " + Arrays.toString(t.getValue()));
				throw new AssertionError("timed out");
			}
			try {
				// The pause lets background threads work between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
