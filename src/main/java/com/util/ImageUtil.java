/*
 * Singleton of bitmap helpers: saving to a file, decoding with a size limit, shrinking, rotating
 * and turning the EXIF orientation into degrees. The value from getAngle is in the form rotate
 * takes, and getFileBitmap keeps memory down before reduce fits an exact size.
 */
package com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	private static ImageUtil instance;

	public static synchronized ImageUtil get() {
		if (instance == null) {
			instance = new ImageUtil();
		}
		return instance;
	}

	// 保存图片到文件
	public void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// Quality 100 is the highest setting; for PNG the quality value is ignored.
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 读取图片，边长超过1280时按2的倍数采样缩小
	 */
	public Bitmap getFileBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// decoded.
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Example: 4000x3000 tries 1, then 2 (2000x1500), then 4 (1000x750), so the sample is 4. A
		// file that cannot be read leaves the sizes negative, the loop ends at 1 and the decode
		// below returns null.
		while (opts.outWidth / sample > 1280 || opts.outHeight / sample > 1280) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 缩小到w*h以内；keepRatio为true时保持宽高比，图片本来就小则原样返回
	 */
	public Bitmap reduce(Bitmap bitmap, int w, int h, boolean keepRatio) {
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		if (bw <= w && bh <= h) {
			return bitmap;
		}
		if (keepRatio) {
			// Example: 2560x1440 into 1280x1280 gives min(0.5, 0.889) = 0.5, so the result is
			// 1280x720.
			float scale = Math.min((float) w / bw, (float) h / bh);
			// The floor of 1 keeps a very thin image from rounding to a zero side, which
			// createScaledBitmap rejects.
			w = Math.max(1, Math.round(bw * scale));
			h = Math.max(1, Math.round(bh * scale));
		}
		// Without keepRatio the image is stretched to exactly w by h.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	// 旋转图片
	public Bitmap rotate(Bitmap bitmap, int degrees) {
		// Any multiple of 360, including 0 and -360, returns the same bitmap without making a
		// copy.
		if (degrees % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	// 读取EXIF方向，换成角度
	public int getAngle(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored and transverse orientations fall through to 0.
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
