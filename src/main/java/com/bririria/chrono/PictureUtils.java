package com.bririria.chrono;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Loads the stored photos. The size argument is the most megapixels a photo is decoded at; the
 * "unscaled" picture is the photo at that size, turned by its orientation (degrees clockwise), and
 * crops are given in its pixels. Every bitmap returned is mutable, so callers can draw on it, and
 * its drawable's intrinsic size is its size in pixels.
 */
public class PictureUtils {
	/**
	 * The size used when the caller gives none, the one the measuring screens pass.
	 */
	static final int DEFAULT_MAX_SIZE = 5;

	public static void cleanImageView(ImageView imageView) {
		if (!(imageView.getDrawable() instanceof BitmapDrawable))
			return;

		BitmapDrawable b = (BitmapDrawable)imageView.getDrawable();
		imageView.setImageDrawable(null);
		b.getBitmap().recycle();
	}

	public static BitmapDrawable getScaledDrawable(Activity a, String path, int orientation) {
		return getScaledDrawable(a, path, orientation, DEFAULT_MAX_SIZE);
	}

	/**
	 * The whole unscaled picture, shrunk to fit the display (never enlarged).
	 */
	public static BitmapDrawable getScaledDrawable(Activity a, String path, int orientation, int maxSize) {
		int[] size = getUnscaledDrawableSize(path, orientation, maxSize);
		if (size[0] <= 0 || size[1] <= 0)
			return null;

		Point display = new Point();
		a.getWindowManager().getDefaultDisplay().getSize(display);
		float scale = Math.min(1.0f, Math.min((float)display.x/size[0], (float)display.y/size[1]));

		return new BitmapDrawable(a.getResources(), render(path, orientation, maxSize, new Rect(0, 0, size[0], size[1]), scale));
	}

	/**
	 * Width and height of the unscaled picture, the coordinates that crops are given in.
	 */
	public static int[] getUnscaledDrawableSize(String path, int orientation, int maxSize) {
		BitmapFactory.Options options = getSampledBounds(path, maxSize);
		int width = options.outWidth/options.inSampleSize;
		int height = options.outHeight/options.inSampleSize;

		// A quarter or three quarter turn swaps the sides.
		if (orientation % 180 != 0)
			return new int[] {height, width};
		return new int[] {width, height};
	}

	/**
	 * The part x, y, width, height of the unscaled picture at its own size, cut to the picture.
	 */
	public static BitmapDrawable getUnscaledDrawableForScaledBounds(Activity a, String path, int orientation, int x, int y, int width, int height, int maxSize) {
		int[] size = getUnscaledDrawableSize(path, orientation, maxSize);
		Rect crop = new Rect(x, y, x + width, y + height);
		if (!crop.intersect(0, 0, size[0], size[1]))
			return null;

		return new BitmapDrawable(a.getResources(), render(path, orientation, maxSize, crop, 1.0f));
	}

	/**
	 * Left, top, width and height of the drawn bitmap inside the view, in view pixels.
	 */
	public static int[] getBitmapPositionInsideImageView(ImageView imageView) {
		int[] ret = new int[4];

		Drawable d = imageView.getDrawable();
		if (d == null)
			return ret;

		float[] values = new float[9];
		imageView.getImageMatrix().getValues(values);

		ret[0] = imageView.getPaddingLeft() + Math.round(values[Matrix.MTRANS_X]);
		ret[1] = imageView.getPaddingTop() + Math.round(values[Matrix.MTRANS_Y]);
		ret[2] = Math.round(d.getIntrinsicWidth()*values[Matrix.MSCALE_X]);
		ret[3] = Math.round(d.getIntrinsicHeight()*values[Matrix.MSCALE_Y]);

		return ret;
	}

	/**
	 * A view point as an offset from the top left of bounds (left, top, width, height).
	 */
	public static int[] TranslateXYToBounds(int[] bounds, int x, int y) {
		return new int[] {x - bounds[0], y - bounds[1]};
	}

	/**
	 * The photo's size, and as inSampleSize the power of two it is divided by to stay within
	 * maxSize megapixels.
	 */
	private static BitmapFactory.Options getSampledBounds(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while ((long)(options.outWidth/options.inSampleSize)*(options.outHeight/options.inSampleSize) > maxSize*1000000L)
			options.inSampleSize *= 2;
		return options;
	}

	/**
	 * Draws crop (in unscaled pixels) of the turned photo, scaled by scale, into a new mutable bitmap.
	 */
	private static Bitmap render(String path, int orientation, int maxSize, Rect crop, float scale) {
		BitmapFactory.Options options = getSampledBounds(path, maxSize);
		int width = options.outWidth/options.inSampleSize;
		int height = options.outHeight/options.inSampleSize;
		options.inJustDecodeBounds = false;
		Bitmap photo = BitmapFactory.decodeFile(path, options);

		// The decoder may round a divided size either way, so the photo is first brought to the
		// size getUnscaledDrawableSize reports, then turned about the origin and moved back in view.
		Matrix matrix = new Matrix();
		matrix.setScale((float)width/photo.getWidth(), (float)height/photo.getHeight());
		matrix.postRotate(orientation);
		RectF turned = new RectF(0, 0, photo.getWidth(), photo.getHeight());
		matrix.mapRect(turned);
		matrix.postTranslate(-turned.left - crop.left, -turned.top - crop.top);
		matrix.postScale(scale, scale);

		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(crop.width()*scale)), Math.max(1, Math.round(crop.height()*scale)), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(photo, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		photo.recycle();
		// Without a density the drawable is not rescaled, so its pixels are the bitmap's.
		bitmap.setDensity(Bitmap.DENSITY_NONE);

		return bitmap;
	}
}
