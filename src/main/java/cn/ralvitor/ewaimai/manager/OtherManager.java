/*
 * Static helpers for user messages and conversions: short toasts from a string or a resource id, a
 * long toast drawn as white text on an orange TextView, and wrapping a Bitmap in a Drawable.
 */
package cn.ralvitor.ewaimai.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 常用的提示和转换
 */
public class OtherManager {

	public static void Toast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void Toast(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 醒目的提示：白字橙底
	 */
	public static void ToastWithColor(Context ctx, String msg) {
		// The custom view replaces the toast's default layout, so the colours and the 20 px by 12
		// px padding are all the styling it gets.
		TextView tv = new TextView(ctx);
		tv.setText(msg);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(Color.rgb(230, 110, 0));
		tv.setPadding(20, 12, 20, 12);
		Toast toast = new Toast(ctx);
		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	public static Drawable BitmapToDrawable(Bitmap bmp) {
		return new BitmapDrawable(bmp);
	}
}
