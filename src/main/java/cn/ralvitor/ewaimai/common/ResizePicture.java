/*
 * Decodes an image file at full size and scales it to exactly the given width and height, ignoring
 * the aspect ratio. The float width is truncated to an int and raised to at least 1. getDrawable
 * returns the result.
 */
package cn.ralvitor.ewaimai.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 把图片文件缩放到给定的宽高
 */
public class ResizePicture {
	private Drawable drawable = null;

	public ResizePicture(String path, float width, int height) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp != null) {
			drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bmp, Math.max(1, (int) width), height, true));
		}
	}

	/**
	 * 文件不能解码时为null
	 */
	public Drawable getDrawable() {
		return drawable;
	}
}
