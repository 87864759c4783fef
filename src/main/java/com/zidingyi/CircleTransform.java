/*
 * Picasso transformation that gives each image to BitmapUtils.toRoundBitmap and recycles the
 * source bitmap.
 */
package com.zidingyi;

import android.graphics.Bitmap;

import com.oblerel.util.BitmapUtils;
import com.squareup.picasso.Transformation;

/**
 * Picasso变换：把图片裁成圆形
 */
public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap result = BitmapUtils.toRoundBitmap(source);
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// Picasso puts this key into its cache key, so one key must always mean the same output.
		return "circle";
	}
}
