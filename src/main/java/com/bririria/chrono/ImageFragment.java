/*
 * Shows a photo and draws measurement marks onto it. newInstance packs the path, orientation, crop
 * bounds, measurement line and point list into the fragment's arguments. onCreateView loads the
 * drawable, either through getScaledDrawable or, when bounds are given, through
 * getUnscaledDrawableForScaledBounds, and registers a layout listener. After the first layout that
 * listener draws onto the loaded bitmap: an X at each end of the measurement line, the line
 * itself, circles at the point pairs and a dashed line built from the last four values. The image
 * is released in onDestroyView.
 */
package com.bririria.chrono;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

public class ImageFragment extends Fragment
{
	public final static String EXTRA_IMAGE_PATH = "com.bririria.group_size_calc.imagefragment.image_path";
	public final static String EXTRA_IMAGE_ORIENTATION = "com.bririria.group_size_calc.imagefragment.image_orientation";
	public final static String EXTRA_IMAGE_BOUNDS = "com.bririria.group_size_calc.imagefragment.image_bounds";
	public final static String EXTRA_MEASUREMENT = "com.bririria.group_size_calc.imagefragment.measurement";
	public final static String EXTRA_POINTS = "com.bririria.group_size_calc.imagefragment.points";
	
	public static final String TAG = "ImageFragment";

	ImageView mImageView = null;

	/**
	 * The arrays are stored as given; onCreateView reads indexes 0 to 3 of bounds and of the
	 * measurement, so each needs at least four values.
	 */
	public static ImageFragment newInstance(String path, int orientation, int[] bounds, int[] measurement, int[] points)
	{
		Bundle arguments = new Bundle();
		arguments.putString(EXTRA_IMAGE_PATH, path);
		arguments.putInt(EXTRA_IMAGE_ORIENTATION, orientation);
		arguments.putIntArray(EXTRA_IMAGE_BOUNDS, bounds);
		arguments.putIntArray(EXTRA_MEASUREMENT, measurement);
		arguments.putIntArray(EXTRA_POINTS, points);

		ImageFragment fragment = new ImageFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	public ImageFragment()
	{
		super();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * The photo is loaded in onCreateView, so it is freed with the view, not at every stop.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		PictureUtils.cleanImageView(mImageView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_image, container, false);
		String path = getArguments().getString(EXTRA_IMAGE_PATH);
		int orientation = getArguments().getInt(EXTRA_IMAGE_ORIENTATION);
		int[] bounds = getArguments().getIntArray(EXTRA_IMAGE_BOUNDS);
		final int[] line = getArguments().getIntArray(EXTRA_MEASUREMENT);
		final int[] points = getArguments().getIntArray(EXTRA_POINTS);
		
		mImageView = (ImageView) v.findViewById(R.id.image_imageView);
		mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener removes itself on its first call, so the marks are drawn once and
				// not on every later layout pass.
				mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Is line valid?
				boolean validLine = true;
				// When the line is all zeros nothing is drawn at all, not even the points.
				if (0 == line[0] && 0 == line[1] && 0 == line[2] && 0 == line[3])
					validLine = false; // Invalid

				// Out of memory leaves no picture to mark.
				if (validLine && mImageView.getDrawable() != null)
				{
					// Get drawable
					BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView.getDrawable();
					Bitmap bitmap = bitmapDrawable.getBitmap();
					// The canvas draws straight into the displayed bitmap, so the marks become
					// part of the image the view holds.
					Canvas canvas = new Canvas(bitmap);

					Paint measurementPaint = new Paint();
					Paint previousMeasurementPaint = new Paint();

					measurementPaint.setStrokeWidth(10.0f);
					measurementPaint.setColor(0x9900FF00);

					previousMeasurementPaint.setStrokeWidth(5.0f);
					previousMeasurementPaint.setColor(0x9900FF00);
					// Dashes of 10 pixels with 3-pixel gaps set the previous measurement apart
					// from the solid current one.
					previousMeasurementPaint.setPathEffect(new DashPathEffect(new float[]{10,3,10,3,10,3}, 0));

					PointF[] measurementLine =
					{
						new PointF(line[0], line[1]), // Point 1
						new PointF(line[2], line[3]), // Point 2
					};
					// Each endpoint gets an X made of two diagonals 20 pixels across, centred on
					// the point.
					canvas.drawLine(measurementLine[0].x - 10.0f, measurementLine[0].y - 10.0f, measurementLine[0].x + 10.0f, measurementLine[0].y + 10.0f,
							measurementPaint);
					canvas.drawLine(measurementLine[0].x + 10.0f, measurementLine[0].y - 10.0f, measurementLine[0].x - 10.0f, measurementLine[0].y + 10.0f,
							measurementPaint);
					canvas.drawLine(measurementLine[1].x - 10.0f, measurementLine[1].y - 10.0f, measurementLine[1].x + 10.0f, measurementLine[1].y + 10.0f,
							measurementPaint);
					canvas.drawLine(measurementLine[1].x + 10.0f, measurementLine[1].y - 10.0f, measurementLine[1].x - 10.0f, measurementLine[1].y + 10.0f,
							measurementPaint);
					canvas.drawLine(measurementLine[0].x, measurementLine[0].y, measurementLine[1].x, measurementLine[1].y, measurementPaint);
					
					// Does group line exist?
					if (points.length < 4)
						return;

					// Draw points
					for (int i = 0; i < (points.length - 4); i = i + 2)
						canvas.drawCircle(points[i], points[i + 1], 10.0f, measurementPaint);
					// points holds x,y pairs followed by the four coordinates of one line. With 8
					// values, circles go at (points[0],points[1]) and (points[2],points[3]), and
					// the dashed line runs from (points[4],points[5]) to (points[6],points[7]).
					canvas.drawLine(points[(points.length - 4)], points[(points.length - 3)], points[(points.length - 2)], points[(points.length - 1)], previousMeasurementPaint);
				}
			}
		});

		mImageView.setImageDrawable(null);
		BitmapDrawable b = null;
		// All-zero bounds mean no crop, so the whole photo is loaded through getScaledDrawable;
		// only the bounded load catches OutOfMemoryError.
		if (0.0f == bounds[0] && 0.0f == bounds[1] && 0.0f == bounds[2] && 0.0f == bounds[3])
			b = PictureUtils.getScaledDrawable(getActivity(), path, orientation, PictureUtils.DEFAULT_MAX_SIZE);
		else
		{
			try
			{
				b = PictureUtils.getUnscaledDrawableForScaledBounds(getActivity(), path, orientation, bounds[0], bounds[1], bounds[2], bounds[3], PictureUtils.DEFAULT_MAX_SIZE);
			}
			catch (OutOfMemoryError e)
			{
				// On out of memory b stays null and the view is left empty and unmarked.
				Toast.makeText(getActivity(), "Out of Memory", Toast.LENGTH_SHORT).show();
			}
		}
		// After an out-of-memory error this sets null, and the layout listener then finds no
		// drawable and draws nothing.
		mImageView.setImageDrawable(b);

		return v;
	}
}
