// Stand-in for the device: runs the app's launcher activity under Robolectric and does the
// system's part and no more (starts what the app starts, grants the manifest's permissions, idles
// the main looper). Each screen reached is printed and saved as target/screens/<n>-<Activity>.png.
// Run by the README's start command: mvn -B test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	/** How long the app runs, in ms (-Ddevice.time). */
	private static final long RUN_TIME = Long.getLong("device.time", 20000);

	private final List<Activity> screens = new ArrayList<Activity>();

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Robolectric.setupContentProvider(MediaProvider.class, "media");
			inNanjing(app);
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			launch(launcher);
			long end = System.currentTimeMillis() + RUN_TIME;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
					startService(s);
				for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null;)
					launch(a);
				Thread.sleep(50);
			}
			for (Activity a : screens)
				if (!a.isFinishing())
					save(a, "end");
		} finally {
			server.stop();
		}
	}

	/** The device's radio: a GSM cell in Nanjing that the stand-in server's data knows. */
	public static void inNanjing(Application app) {
		ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
		tm.setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4113, 12345);
		tm.setCellLocation(cell);
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		System.out.println("service started: " + cls.getSimpleName());
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		if (intent.getComponent() == null) {
			System.out.println("asks the system for: " + intent);
			return;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			screens.add(a);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("screen: " + cls.getSimpleName());
			save(a, "open");
		} catch (Throwable e) {
			System.out.println("screen failed: " + intent.getComponent().getShortClassName() + ": " + e);
		}
	}

	private void save(Activity a, String when) {
		try {
			View v = a.getWindow().getDecorView();
			if (v.getWidth() == 0 || v.getHeight() == 0)
				return;
			Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bmp));
			File dir = new File(System.getProperty("user.dir"), "target/screens");
			dir.mkdirs();
			File f = new File(dir, screens.indexOf(a) + "-" + a.getClass().getSimpleName() + "-" + when + ".png");
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  saved " + f);
		} catch (Throwable e) {
			System.out.println("  no picture: " + e);
		}
	}
}
