// Stand-in for the ad carousel library (me.ljg.AdView), which is not available here: it downloads
// each picture into the folder it is given, shows one at a time, and broadcasts each change and tap.
package me.ljg.AdView;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class CustomAdView extends ImageView {
	public static final String ACTION_CLICK = "besttone.me.ljg.AdView.CustomAdView_Click";
	public static final String ACTION_CHANGE = "besttone.me.ljg.AdView.CustomAdView_NowViewScreenChange";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int longTime = 5000;
	private String[] files = new String[0];
	private int position = 0;
	private boolean running = false;
	/** Counts the loads: only the newest one starts the rotation. */
	private int loads = 0;

	public CustomAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setADLongTime(int ms) {
		longTime = ms;
	}

	public void setADContent(final String localDir, final String[] picUrls) {
		destory();
		running = true;
		final int load = ++loads;
		new Thread() {
			public void run() {
				final String[] local = new String[picUrls.length];
				for (int i = 0; i < picUrls.length; i++) {
					File file = new File(localDir, picUrls[i].substring(picUrls[i].lastIndexOf('/') + 1));
					local[i] = file.getAbsolutePath();
					if (!file.exists())
						download(picUrls[i], file);
				}
				handler.post(new Runnable() {
					public void run() {
						if (!running || load != loads)
							return;
						files = local;
						position = -1;
						next.run();
					}
				});
			}
		}.start();
	}

	private final Runnable next = new Runnable() {
		public void run() {
			if (!running || files.length == 0)
				return;
			position = (position + 1) % files.length;
			setImageBitmap(BitmapFactory.decodeFile(files[position]));
			getContext().sendBroadcast(new Intent(ACTION_CHANGE).putExtra("position", position));
			handler.postDelayed(next, longTime);
		}
	};

	private static void download(String url, File file) {
		try {
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			out.close();
			in.close();
		} catch (Exception e) {
			file.delete();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (files.length > 0)
			getContext().sendBroadcast(new Intent(ACTION_CLICK).putExtra("position", position));
		return true;
	}

	public void destory() {
		running = false;
		handler.removeCallbacks(next);
	}
}
