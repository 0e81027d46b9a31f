package com.bririria.chrono;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Full-screen preview of the first camera with a button that takes the picture. The JPEG is
 * stored as it comes from the camera in the app's private files, and the result carries its
 * filename and the clockwise turn in degrees that shows it upright.
 */
public class CameraFragment extends Fragment {
	static final String TAG = "CameraFragment";

	public static final String EXTRA_PHOTO_FILENAME = "com.bririria.chrono.camerafragment.photo_filename";
	public static final String EXTRA_PHOTO_ORIENTATION = "com.bririria.chrono.camerafragment.photo_orientation";

	private static final int CAMERA_ID = 0;

	Camera mCamera = null;
	int mOrientation = 0;

	private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			String filename = UUID.randomUUID().toString() + ".jpg";
			FileOutputStream os = null;
			boolean success = true;
			try {
				os = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
				os.write(data);
			} catch (IOException e) {
				Log.e(TAG, "Error writing to file " + filename, e);
				success = false;
			} finally {
				try {
					if (os != null)
						os.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing file " + filename, e);
					success = false;
				}
			}

			// A failed write finishes with no result.
			if (success) {
				Intent i = new Intent();
				i.putExtra(EXTRA_PHOTO_FILENAME, filename);
				i.putExtra(EXTRA_PHOTO_ORIENTATION, mOrientation);
				getActivity().setResult(Activity.RESULT_OK, i);
			} else {
				getActivity().deleteFile(filename);
			}
			getActivity().finish();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_camera, parent, false);

		View takePictureButton = v.findViewById(R.id.camera_takePictureButton);
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera != null) {
					// A second picture must not be asked for while the first is taken.
					v.setEnabled(false);
					mCamera.takePicture(null, null, mJpegCallback);
				}
			}
		});

		SurfaceView surfaceView = (SurfaceView) v.findViewById(R.id.camera_surfaceView);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					if (mCamera != null)
						mCamera.setPreviewDisplay(holder);
				} catch (IOException e) {
					Log.e(TAG, "Error setting up preview display", e);
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
				if (mCamera == null)
					return;

				Camera.Parameters parameters = mCamera.getParameters();
				Camera.Size s = getLargestSize(parameters.getSupportedPreviewSizes());
				parameters.setPreviewSize(s.width, s.height);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mCamera != null)
					mCamera.stopPreview();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mCamera = Camera.open(CAMERA_ID);

		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size s = getLargestSize(parameters.getSupportedPictureSizes());
		parameters.setPictureSize(s.width, s.height);
		mCamera.setParameters(parameters);

		// The turn that shows the picture upright for the way the screen is turned. A front
		// camera's preview is mirrored, so it is turned the other way.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(CAMERA_ID, info);
		int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation()*90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mOrientation = (info.orientation + degrees) % 360;
			mCamera.setDisplayOrientation((360 - mOrientation) % 360);
		} else {
			mOrientation = (info.orientation - degrees + 360) % 360;
			mCamera.setDisplayOrientation(mOrientation);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	private static Camera.Size getLargestSize(List<Camera.Size> sizes) {
		Camera.Size largest = sizes.get(0);
		for (Camera.Size s : sizes) {
			if (s.width*s.height > largest.width*largest.height)
				largest = s;
		}
		return largest;
	}
}
