/*
 * TargetCamera: a stand-in for the phone's camera, a device that can't be had here. It is a
 * Robolectric shadow of android.hardware.Camera (on top of Robolectric's ShadowCamera) that reports
 * one back camera mounted at 90 degrees, as on a phone, and whose takePicture hands the app a real
 * JPEG, at the picture size set in the camera's parameters, of a target with a few holes in it,
 * drawn with android.graphics when the picture is taken.
 * Register it with @Config(shadows = TargetCamera.class) and run with @GraphicsMode(NATIVE), so the
 * JPEG is really encoded.
 */
package com.bririria.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class TargetCamera extends ShadowCamera {

    /** Hole centres, as fractions of the picture's width and height. */
    private static final float[][] HOLES = {{0.46f, 0.45f}, {0.55f, 0.49f}, {0.49f, 0.57f}};

    @RealObject
    private Camera mCamera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        // No raw data, as on most phones.
        if (raw != null) {
            raw.onPictureTaken(null, mCamera);
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(drawTarget(size.width, size.height), mCamera);
        }
    }

    /** Rings on white paper, a black bull, and the holes as pale dots. */
    private static byte[] drawTarget(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(width, height) * 0.45f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 50f);
        for (int ring = 1; ring <= 10; ring++) {
            canvas.drawCircle(cx, cy, radius * ring / 10f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius * 0.3f, paint);

        paint.setColor(Color.LTGRAY);
        for (float[] hole : HOLES) {
            canvas.drawCircle(width * hole[0], height * hole[1], radius / 25f, paint);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
