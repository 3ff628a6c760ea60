/*
 * Shrinks an image file to fit within a maximum width and height and writes the result as a new
 * JPEG in the picture cache directory. getCompressedPicturePath then returns that file's path. If
 * decoding or writing fails, the path keeps its previous value, which is empty at first.
 */
package cn.ralvitor.ewaimai.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 压缩图片：缩小到给定的范围内，存为jpg放在图片缓存目录
 */
public class CompressPicture {
	private String compressedPicturePath = "";

	public void compressWithBounds(String srcPath, int maxW, int maxH) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcPath, opts);
			int sample = 1;
			// The first decode reads only the dimensions. The sample size then doubles while
			// halving once more would still reach a bound: 4000x3000 with bounds 800x800 gives
			// sample 4, so the image decodes at about 1000x750.
			while (opts.outWidth / (sample * 2) >= maxW || opts.outHeight / (sample * 2) >= maxH)
				sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bmp = BitmapFactory.decodeFile(srcPath, opts);
			if (bmp == null)
				return;
			// The final scale makes the image fit exactly: 1000x750 scales by 0.8 to 800x600.
			// Images already within the bounds keep their size.
			float scale = Math.min(1f, Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight()));
			if (scale < 1f)
				bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)), Math.max(1, (int) (bmp.getHeight() * scale)), true);
			File dir = new File(GloableData.pictureBasePath);
			dir.mkdirs();
			File out = new File(dir, "compress_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream os = new FileOutputStream(out);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
			os.close();
			compressedPicturePath = out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getCompressedPicturePath() {
		return compressedPicturePath;
	}
}
