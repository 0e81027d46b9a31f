/*
 * Measures a group of points on a photo in multiples of a reference length the user draws, through
 * a step counter mStep. At step 0 the user may drag a box to crop the image or skip. At step 1
 * they draw a two-point reference line. From step 2 they tap group points, and the longest
 * distance between any two of them, divided by the line's length, becomes the group size. The
 * drawing view's callbacks and both buttons read mStep. SetStepTo and Reset keep labels, buttons
 * and drawing mode consistent with it. On acceptance, the size and recorded geometry are returned
 * to the host activity as intent extras.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class DragAndDrawFragment extends Fragment {
	static final String TAG = "DragAndDrawFragment";
	
	/**
	 * Argument keys that newInstance writes and onCreateView reads back.
	 */
	public static final String EXTRA_IMAGE_PATH = "com.bririria.group_size_calc.draganddrawfragment.image_path";
	public static final String EXTRA_IMAGE_ORIENTATION = "com.bririria.group_size_calc.draganddrawfragment.image_orientation";
	
	/**
	 * Result keys for the extras put on the intent returned with RESULT_OK.
	 */
	public static final String EXTRA_GROUP_SIZE = "com.bririria.group_size_calc.draganddrawfragment.group_size";
	public static final String EXTRA_SCALE_REGION = "com.bririria.group_size_calc.draganddrawfragment.scale_region";
	public static final String EXTRA_IMAGE_BOUNDS = "com.bririria.group_size_calc.draganddrawfragment.image_bounds";
	public static final String EXTRA_MEASURED_LINE = "com.bririria.group_size_calc.draganddrawfragment.measured_line";
	public static final String EXTRA_POINTS = "com.bririria.group_size_calc.draganddrawfragment.points";
	
	BoxDrawingView boxDrawingView = null;
	TextView stepLabel = null;
	ImageView mImageView = null;
	Button mUndoButton = null;
	Button mOKCancelButton = null;

	/**
	 * 0 = crop or skip, 1 = drawing the reference line, 2 = placing group points, 3 = enough
	 * points to finish.
	 */
	int mStep = 0;
	/**
	 * Reference line length in view pixels; the longest group span, also in view pixels, is
	 * divided by it.
	 */
	float mLength_of_Unit = 0;
	float mGroup_Size = 0;
	
	String mPath = null;
	int mOrientation = 0;
	float[] mRegion = {0, 0, 0, 0};
	/**
	 * Crop box as x, y, width, height, rescaled from display units by the ratio of the unscaled
	 * bitmap size to the displayed bitmap size.
	 */
	int[] mBounds = {0, 0, 0, 0};
	/**
	 * Reference line endpoints (x0, y0, x1, y1) mapped into drawable coordinates.
	 */
	int[] mLine = {0, 0, 0, 0};
	/**
	 * Group points as x,y pairs in drawable coordinates, followed by the four coordinates of the
	 * longest pair.
	 */
	int[] mPoints = {0};
	
	/**
	 * Euclidean distance; for example (0,0) to (3,4) gives 5.
	 */
	private static float CalcLengthOfLineFor(PointF p0, PointF p1) {
	    return (float)Math.sqrt(Math.pow(p0.x-p1.x, 2.0) + Math.pow(p0.y-p1.y, 2.0));
	}
	
	/**
	 * Step 0 hands off to Reset; steps 1 to 3 change only the controls that differ from the
	 * previous step and store the step. Any other value is ignored.
	 */
	private void SetStepTo(int step) {
		switch(step) {
		case 0:
			Reset();
			break;
		case 1:
			mUndoButton.setVisibility(View.VISIBLE);
			mUndoButton.setText(R.string.Undo);
			mOKCancelButton.setText(R.string.Cancel);
			stepLabel.setText(R.string.strike_a_line);
			mStep = step;
			boxDrawingView.SetMode(1);
			break;
		case 2:
			mUndoButton.setEnabled(true);
			mOKCancelButton.setText(R.string.Cancel);
			stepLabel.setText(R.string.outline_group);
			mStep = step;
			break;
		case 3:
			mOKCancelButton.setText(R.string.Done);
			mStep = step;
			break;
		}
	}
	
	/**
	 * Points 0 and 1 are the reference line and are skipped. Every pair among the remaining points
	 * is compared, so the cost grows with the square of the count.
	 */
	private void CalculateGroupSizeFrom(PointF[] points) {
		int[] boundsBitmapIsDrawnInto = PictureUtils.getBitmapPositionInsideImageView(mImageView);
		
		float[] values = new float[9];
		Matrix matrix = mImageView.getImageMatrix();

		// Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
		matrix.getValues(values);
		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		
		//(n-2)*2 => the first 2 points are the unit line and are skipped, *2 => X&Y
		//+4 for the longest line
		//what counts are the points that go down the group - the line is only for calculating the unit size
		int[] pointBuffer = new int[((points.length-2)*2)+4];
		int i; 
		int pointIndex;
		float s = 0;
		for (i=2,pointIndex=0; i<points.length; i++,pointIndex+=2) {
			PointF p0 = points[i];
			int[] imageviewxy = PictureUtils.TranslateXYToBounds(boundsBitmapIsDrawnInto, (int)p0.x, (int)p0.y);
			// Offsets inside the displayed bitmap are divided by the image matrix scale to undo
			// the on-screen zoom.
			pointBuffer[pointIndex] = (int) (imageviewxy[0]/scaleX);
			pointBuffer[pointIndex+1] = (int) (imageviewxy[1]/scaleY);
			
			// The inner loop also pairs a point with itself, but that length of 0 never passes the
			// strict comparison.
			for (int j=2; j<points.length; j++) {
				PointF p1 = points[j];
				float length = CalcLengthOfLineFor(p0, p1);
				if (length > s) {
					//record the points for this DX measure in the imageview
					imageviewxy = PictureUtils.TranslateXYToBounds(boundsBitmapIsDrawnInto, (int)p0.x, (int)p0.y);
					pointBuffer[pointBuffer.length-4] = (int) (imageviewxy[0]/scaleX);
					pointBuffer[pointBuffer.length-3] = (int) (imageviewxy[1]/scaleY);
					
					imageviewxy = PictureUtils.TranslateXYToBounds(boundsBitmapIsDrawnInto, (int)p1.x, (int)p1.y);
					pointBuffer[pointBuffer.length-2] = (int) (imageviewxy[0]/scaleX);
					pointBuffer[pointBuffer.length-1] = (int) (imageviewxy[1]/scaleY);

					s = length;
				}
			}
		}
		
		mPoints = pointBuffer;

		// For example, a span of 125 px with a 50 px unit gives 2.5.
		s = s / mLength_of_Unit;
		Log.i(TAG,String.format("s=%f", s));
		mGroup_Size = s;
	}
	
	/**
	 * Restores the state of step 0: reloads the image from mPath, replacing any cropped drawable,
	 * zeroes all results, hides Skip, and clears the drawing view.
	 */
	private void Reset() {
		PictureUtils.cleanImageView(mImageView);
		BitmapDrawable b = PictureUtils.getScaledDrawable(getActivity(), mPath, mOrientation);
		mImageView.setImageDrawable(b);
		stepLabel.setText(R.string.scale_image);
		mOKCancelButton.setText(R.string.Cancel);
		mStep = 0;
		mGroup_Size = 0;
		mLength_of_Unit = 0;
		mUndoButton.setVisibility(View.INVISIBLE);
		mUndoButton.setText(R.string.Skip);
		mRegion = new float[] {0, 0, 0, 0};
		mBounds = new int[] {0, 0, 0, 0};
		mLine = new int[] {0, 0, 0, 0};
		mPoints = new int[] {0};
		boxDrawingView.Clear();
		boxDrawingView.SetMode(0);
	}
	
	/**
	 * Stores the image path and orientation in the arguments so onCreateView can read them.
	 */
	public static DragAndDrawFragment newInstance(String path, int orientation) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_IMAGE_PATH, path);
		args.putInt(EXTRA_IMAGE_ORIENTATION, orientation);

		DragAndDrawFragment fragment = new DragAndDrawFragment();
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_drag_and_draw, parent, false);

		//Load the image
		String path = (String)getArguments().getSerializable(EXTRA_IMAGE_PATH);
		int orientation = getArguments().getInt(EXTRA_IMAGE_ORIENTATION);
		
		mPath = path;
		mOrientation = orientation;
		
		// Kept final so the drawing listener below can reuse it when loading the crop.
		final int maxSize = PictureUtils.DEFAULT_MAX_SIZE;
		BitmapDrawable b = PictureUtils.getScaledDrawable(getActivity(), path, orientation, maxSize);
		
		mImageView = (ImageView)v.findViewById(R.id.drag_and_draw_background);
		mImageView.setImageDrawable(b);
		
		stepLabel = (TextView)v.findViewById(R.id.step_label);
		stepLabel.setText(R.string.scale_image);

		mUndoButton = (Button) v.findViewById(R.id.drag_and_draw_undo);
		mUndoButton.setText(R.string.Skip);
		mUndoButton.setText(R.string.Skip);
		// At step 0 this button is Skip, which goes to line drawing without a crop. At step 1 it
		// resets. Later it removes the last point, and the drawing view reports the remaining
		// points through onUndoEvent.
		mUndoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch(mStep) {
				case 0:
					SetStepTo(1);
					break;
				case 1:
					SetStepTo(0);
					break;
				default:
					boxDrawingView.Undo();
					break;
				}
			}
		});
		// A long press resets from any later step, or skips the crop at step 0.
		mUndoButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (mStep != 0)
					SetStepTo(0);
				else {
					SetStepTo(1);
				}
				return true;
			}
		});
		
		mOKCancelButton = (Button) v.findViewById(R.id.drag_and_draw_cancel);
		mOKCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Before step 3 this button is Cancel and closes without a result.
				switch(mStep) {
				case 0:
				case 1:
				case 2:
					getActivity().finish();
					break;
				case 3:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Group Size");
					CharSequence[] items = {String.format("Group Size is %.2f inches.",mGroup_Size), "Apply", "Try Again", "Cancel"};
					DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							// The first item, which shows the size, accepts it just like Apply.
							case 0: //accept
							case 1:
								Intent i = new Intent();
								i.putExtra(EXTRA_GROUP_SIZE, mGroup_Size);
								i.putExtra(EXTRA_SCALE_REGION, mRegion);
								i.putExtra(EXTRA_IMAGE_BOUNDS, mBounds);
								i.putExtra(EXTRA_MEASURED_LINE, mLine);
								i.putExtra(EXTRA_POINTS, mPoints);
								getActivity().setResult(Activity.RESULT_OK, i);
								getActivity().finish();
								break;
							case 2: //reset
								SetStepTo(0);
								break;
							case 3: //quit
								getActivity().finish();
								break;
							}
						}
					};
					builder.setItems(items,ocl);
					builder.show();
					break;
				}
			}
		});
		
		boxDrawingView = (BoxDrawingView) v.findViewById(R.id.drag_and_draw_view);
		boxDrawingView.setCustomEventListener(new BoxDrawingView.OnCustomEventListener() {
			@Override
			public void onWillDrawEvent() {
			}
			
			@Override
			public void onUndoEvent(PointF[] pointArray) {
				// The remaining point count chooses the step. One point is half a reference line,
				// and three points are the line plus one group point. Any other count, including
				// zero, recalculates, and mStep stays where it was.
				if (pointArray.length == 0) mUndoButton.setEnabled(false);
				if (pointArray.length == 1) {
					SetStepTo(1);
					mUndoButton.setEnabled(true);
				}
				else if (pointArray.length == 3) {
					SetStepTo(2);
				} else {
					CalculateGroupSizeFrom(pointArray);
				}
			}
			
			@Override
			public void onDidDrawEvent(PointF[] pointArray) {
				switch(mStep) {
				case 0: {
					// Step 0 receives the drag's start and end points, and a box only counts when
					// dragged right and down by at least 1 px each.
					PointF beginPoint = pointArray[0];
					PointF endPoint = pointArray[1];
					
					int x = (int)beginPoint.x;
					int y = (int)beginPoint.y;
					int width = (int)(endPoint.x - beginPoint.x);
					int height = (int)(endPoint.y - beginPoint.y);
					
					if (width >= 1 && height >= 1) {
						Log.i(TAG,"Begin Scale");
						int[] unscaledBitmapSize = PictureUtils.getUnscaledDrawableSize(mPath, mOrientation, maxSize);
						Log.i(TAG,String.format("%d %d",unscaledBitmapSize[0],unscaledBitmapSize[1]));
						
						
						int[] boundsBitmapIsDrawnInto = PictureUtils.getBitmapPositionInsideImageView(mImageView);
						Rect r = new Rect(boundsBitmapIsDrawnInto[0], boundsBitmapIsDrawnInto[1], boundsBitmapIsDrawnInto[0] + boundsBitmapIsDrawnInto[2], boundsBitmapIsDrawnInto[1] + boundsBitmapIsDrawnInto[3]);
						
						
						// Only the start point is checked against the displayed bitmap rectangle;
						// a drag starting outside it is ignored.
						if (r.contains(x, y)) {
							Log.i(TAG,String.format("%d %d %d %d", boundsBitmapIsDrawnInto[0], boundsBitmapIsDrawnInto[1], boundsBitmapIsDrawnInto[2], boundsBitmapIsDrawnInto[3]));
							int[] bitmapxy = PictureUtils.TranslateXYToBounds(boundsBitmapIsDrawnInto, x, y);
							Log.i(TAG,String.format("%d %d", bitmapxy[0], bitmapxy[1]));
							x = bitmapxy[0];
							y = bitmapxy[1];
							
							// Display-to-source factor; for example, an unscaled width of 2000
							// shown 500 px wide gives 4, so a 100 px box becomes 400.
							float fX = (float)unscaledBitmapSize[0]/(float)boundsBitmapIsDrawnInto[2];
							float fY = (float)unscaledBitmapSize[1]/(float)boundsBitmapIsDrawnInto[3];
							Log.i(TAG,String.format("Factor %f %f", fX, fY));
							
							x = Math.round(x * fX);
							y = Math.round(y * fY);
							width = Math.round(width * fX);
							height = Math.round(height * fY);
							mBounds[0] = x; mBounds[1] = y; mBounds[2] = width; mBounds[3] = height;
							Log.i(TAG,String.format("Requested Bitmap Bounds %d %d %d %d", x, y, width, height));
							
							BitmapDrawable b;
							try {
								b = PictureUtils.getUnscaledDrawableForScaledBounds(getActivity(), mPath, mOrientation, x, y, width, height, maxSize);
							} catch (OutOfMemoryError e) {
								Toast.makeText(getActivity(),"Out of Memory",Toast.LENGTH_SHORT).show();
								//attempt failed
								return;
							}
							Log.i(TAG,"End Scale");
							PictureUtils.cleanImageView(mImageView);
							mImageView.setImageDrawable(b);

							SetStepTo(1);
						}
					}
					break;
				}
				case 1:
					// A single point is the start of the line, which makes undo available.
					if (pointArray.length == 1) mUndoButton.setEnabled(true);
					if (pointArray.length == 2) {
						PointF beginPoint = pointArray[0];
						PointF endPoint = pointArray[1];
						float len = CalcLengthOfLineFor(beginPoint, endPoint);
						Log.i(TAG,String.format("Unit Length = %f",len));
						
						// Stored in view pixels so it compares directly with the spans found in
						// CalculateGroupSizeFrom.
						mLength_of_Unit = len;

						//save the line
						int[] boundsBitmapIsDrawnInto = PictureUtils.getBitmapPositionInsideImageView(mImageView);
						
						float[] values = new float[9];
						Matrix matrix = mImageView.getImageMatrix();

						matrix.getValues(values);
						float scaleX = values[Matrix.MSCALE_X];
						float scaleY = values[Matrix.MSCALE_Y];
						
						int[] imageviewxy = PictureUtils.TranslateXYToBounds(boundsBitmapIsDrawnInto, (int)beginPoint.x, (int)beginPoint.y);
						mLine[0] = (int)(imageviewxy[0]/scaleX);
						mLine[1] = (int)(imageviewxy[1]/scaleY);
						imageviewxy = PictureUtils.TranslateXYToBounds(boundsBitmapIsDrawnInto, (int)endPoint.x, (int)endPoint.y);
						mLine[2] = (int)(imageviewxy[0]/scaleX);
						mLine[3] = (int)(imageviewxy[1]/scaleY);
						
						SetStepTo(2);
					}
					break;
				// Each new point recomputes the size; the fourth point (line plus two group
				// points) is the first that allows Done.
				case 2:
				case 3:
					if (pointArray.length == 4) {
						SetStepTo(3);
					}
					CalculateGroupSizeFrom(pointArray);
					break;
				}
			}
		});
		
		return v;
	}
}
