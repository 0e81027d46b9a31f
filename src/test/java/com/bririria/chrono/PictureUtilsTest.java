package com.bririria.chrono;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The coordinate rules the measuring screens rest on: the unscaled frame (turned, capped), crops
 * taken in it, the whole picture fitted to the display, and where a view draws its bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureUtilsTest
{
	private Activity mActivity;
	private String mPath;

	/**
	 * A 2000 x 1000 JPEG in quadrants: red top left, green top right, blue bottom left, white
	 * bottom right.
	 */
	@Before
	public void setUp() throws Exception
	{
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap photo = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
		for (int i = 0; i < 4; i++)
		{
			paint.setColor(colors[i]);
			canvas.drawRect(i % 2 * 1000, i / 2 * 500, i % 2 * 1000 + 1000, i / 2 * 500 + 500, paint);
		}
		File file = new File(mActivity.getFilesDir(), "quadrants.jpg");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		mPath = file.getAbsolutePath();
	}

	@Test
	public void cropsAreTakenInTheTurnedAndCappedFrame()
	{
		// Turned a quarter clockwise, the blue bottom left comes to the top left.
		assertArrayEquals(new int[] {1000, 2000}, PictureUtils.getUnscaledDrawableSize(mPath, 90, 5));
		Bitmap crop = PictureUtils.getUnscaledDrawableForScaledBounds(mActivity, mPath, 90, 100, 200, 300, 400, 5).getBitmap();
		assertEquals(300, crop.getWidth());
		assertEquals(400, crop.getHeight());
		assertColor(Color.BLUE, crop.getPixel(150, 200));
		assertTrue(crop.isMutable());

		// Over one megapixel the photo is halved, and crops follow the halved frame; a crop past
		// the edge is cut to the picture.
		assertArrayEquals(new int[] {1000, 500}, PictureUtils.getUnscaledDrawableSize(mPath, 0, 1));
		crop = PictureUtils.getUnscaledDrawableForScaledBounds(mActivity, mPath, 0, 700, 200, 600, 600, 1).getBitmap();
		assertEquals(300, crop.getWidth());
		assertEquals(300, crop.getHeight());
		assertColor(Color.GREEN, crop.getPixel(50, 20));
		assertColor(Color.WHITE, crop.getPixel(50, 280));
	}

	@Test
	public void wholePictureFitsTheDisplay()
	{
		View decor = mActivity.getWindow().getDecorView();
		BitmapDrawable whole = PictureUtils.getScaledDrawable(mActivity, mPath, 270);
		Bitmap bitmap = whole.getBitmap();
		float scale = Math.min(decor.getWidth() / 1000f, decor.getHeight() / 2000f);
		assertEquals(Math.round(1000 * scale), bitmap.getWidth());
		assertEquals(Math.round(2000 * scale), bitmap.getHeight());
		assertEquals(bitmap.getWidth(), whole.getIntrinsicWidth());
		assertTrue(bitmap.isMutable());
		// Turned three quarters, the green top right comes to the top left.
		assertColor(Color.GREEN, bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4));
		assertEquals(bitmap.getHeight(), PictureUtils.getScaledDrawable(mActivity, mPath, 270, 5).getBitmap().getHeight());
	}

	@Test
	public void viewPointsAreTakenFromTheDrawnBitmap()
	{
		ImageView view = new ImageView(mActivity);
		view.setPadding(10, 10, 10, 10);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		view.setImageDrawable(new BitmapDrawable(mActivity.getResources(), bitmap));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);

		// 280 x 280 inside the padding: the bitmap is drawn 280 x 140, centred.
		int[] bounds = PictureUtils.getBitmapPositionInsideImageView(view);
		assertArrayEquals(new int[] {10, 80, 280, 140}, bounds);
		assertArrayEquals(new int[] {40, 20}, PictureUtils.TranslateXYToBounds(bounds, 50, 100));
	}

	private static void assertColor(int expected, int actual)
	{
		assertTrue(String.format("%08x is not %08x", actual, expected),
			Math.abs(Color.red(expected) - Color.red(actual)) < 40 &&
			Math.abs(Color.green(expected) - Color.green(actual)) < 40 &&
			Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}
}
