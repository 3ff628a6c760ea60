/*
 * Drives UpdateAppActivity against the server's VersionCtrl answer, whose fields some tests
 * override with server.set. checkNow sets the screen up and presses Button01 to start a check;
 * result gives the latest alert dialog unless it is the progress dialog shown during the check, so
 * a wait on it ends when the outcome dialog appears. The tests cover a newer version offered and
 * opened, no update, a failed request, a status other than "1000", the auto-check row, and a
 * stored newer result that turns the button into the update.
 */
package etouch.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.ralvitor.ewaimai.AppTestBase;
import cn.ralvitor.ewaimai.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateAppActivityTest extends AppTestBase {

	private UpdateAppActivity checkNow() {
		UpdateAppActivity a = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
		a.findViewById(R.id.Button01).performClick();
		return a;
	}

	/** The latest dialog other than the progress one. */
	private static AlertDialog result() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so while the check runs the latest dialog may be the
		// progress one, which is mapped to null.
		return d instanceof ProgressDialog ? null : d;
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void offersTheNewerVersionThatTheServerNames() {
		UpdateAppActivity a = checkNow();
		waitFor(() -> result() != null);
		AlertDialog d = result();
		assertEquals("有可用更新", shadowOf(d).getTitle().toString());
		// With the server's default answer the dialog names version 2.0.3, after exactly one
		// VersionCtrl request.
		assertTrue(message(d).contains("服务器版本:2.0.3"));
		assertEquals(1, server.requests("VersionCtrl").size());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the download page's intent has been started
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals("http://download.example/d/dl.php", open.getDataString());
	}

	@Test
	public void saysNoUpdateWhenTheServerVersionIsNotNewer() {
		// vesioncode, spelled as the server's field, and versionname are set to 202 and 2.0.2,
		// which the screen reports as no update, with no toast.
		server.set("version/vesioncode", "202");
		server.set("version/versionname", "2.0.2");
		checkNow();
		waitFor(() -> result() != null);
		AlertDialog d = result();
		assertEquals("无可用更新", shadowOf(d).getTitle().toString());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aFailedCheckShowsOnlyTheError() {
		server.stop();
		checkNow();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A failed request gives only the error toast and no result dialog.
		assertEquals("网络或服务器异常", ShadowToast.getTextOfLatestToast());
		assertNull(result());
	}

	@Test
	public void aStatusOtherThan1000IsAFailureToo() {
		// Status "1001" is handled as a failure: a toast and no result dialog.
		server.set("version/status", "1001");
		checkNow();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertNull(result());
	}

	@Test
	public void theAutoCheckRowTogglesAndStoresTheSetting() {
		UpdateAppActivity a = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
		CheckBox box = a.findViewById(R.id.CheckBox01);
		assertTrue(box.isChecked());
		// The box ignores clicks; pressing row LinearLayout02 toggles it and stores the new value
		// in UpdatePreferences each time.
		assertFalse(box.isClickable());
		a.findViewById(R.id.LinearLayout02).performClick();
		assertFalse(box.isChecked());
		assertFalse(UpdatePreferences.getInstance(a).getIsAutoCheckUpdate());
		a.findViewById(R.id.LinearLayout02).performClick();
		assertTrue(UpdatePreferences.getInstance(a).getIsAutoCheckUpdate());
	}

	@Test
	public void aStoredNewerResultTurnsTheButtonIntoTheUpdate() {
		UpdateBean stored = new UpdateBean();
		stored.status = "1000";
		stored.vesioncode = 300;
		stored.versionname = "3.0";
		stored.resoucreurl = "http://download.example/d/dl.php";
		// The activity is built without setup only to serve as a Context for the preferences,
		// which are written before the real screen is created.
		UpdatePreferences.getInstance(Robolectric.buildActivity(UpdateAppActivity.class).get())
				.setLastUpdateResult(stored.beanToString());
		UpdateAppActivity a = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
		Button b = a.findViewById(R.id.Button01);
		// The stored result's versionname makes the button text, and a click opens its resoucreurl
		// without asking the server again.
		assertEquals("更新到v3.0", b.getText().toString());
		b.performClick();
		assertEquals("http://download.example/d/dl.php", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(server.requests("VersionCtrl").isEmpty());
	}
}
