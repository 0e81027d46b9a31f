/*
 * Takes a saved group through the photo features: the detail screen starts the camera, the
 * measuring screen draws a line and points on the photo, and the stored measure is shown as marks
 * in the image viewer and in the PNG attached to a share. setUp saves one group, opens it from
 * Saved Groups and keeps its detail screen as a controller. This lets takePhoto and measureInEdit
 * pause and restart it around each child screen, as the system does. The result of each child
 * screen is passed back by hand with receiveResult. TargetCamera is installed as a shadow, and
 * native graphics mode lets the bitmaps be decoded and read pixel by pixel.
 */
package com.bririria.chrono;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririria.stubs.TargetCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The target photo, its measure, its view and the share's picture: a saved group, opened from
 * the launcher, takes a photo with the camera stand-in, is measured on it, shows it marked and
 * attaches it as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TargetCamera.class)
public class PhotoTest
{
	private Application mApp;
	private UUID mId;
	/**
	 * The detail is kept as a controller so each test can drive its lifecycle; tearDown destroys
	 * it.
	 */
	private ActivityController<SavedGroupActivity> mDetail;

	@Before
	public void setUp() throws Exception
	{
		Restart.app();
		mApp = RuntimeEnvironment.getApplication();
		// The phone has a camera and an email app.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo email = new ResolveInfo();
		email.activityInfo = new ActivityInfo();
		email.activityInfo.packageName = "mail.app";
		email.activityInfo.name = "mail.app.Send";
		// The share needs an app that accepts multipart/mixed ACTION_SEND_MULTIPLE; this registers
		// one.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("multipart/mixed"), email);

		ChronoData group = new ChronoData();
		group.setDescription("Target group");
		group.getShots().add(new ChronoShot((short)3000));
		mId = group.getId();
		ChronoDataStore.get(mApp).addItem(group);
		// The group is saved before MainActivity is built so that Saved Groups lists it as row 0.
		ChronoDataStore.get(mApp).save();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		ListView list = (ListView)main.findViewById(android.R.id.list);
		// Clicking row 0 starts SavedGroupActivity; its intent is then used to build the detail.
		list.performItemClick(null, 0, 0);
		mDetail = Robolectric.buildActivity(SavedGroupActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@After
	public void tearDown()
	{
		mDetail.pause().stop().destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view, float x, float y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// A down followed by an up at the same point is a tap.
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	private static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Edit mode, tap the picture, take a photo; the detail is back in front with the result.
	 */
	private String takePhoto()
	{
		SavedGroupActivity detail = mDetail.get();
		// The picture starts the camera only in edit mode, so edit mode comes first.
		shadowOf(detail).clickMenuItem(R.id.menu_item_edit_group);
		detail.findViewById(R.id.groupSize_imageView).performClick();
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		// The detail is paused and stopped while the camera is in front, as it would be behind
		// another screen.
		mDetail.pause().stop();

		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup();
		assertNull(camera.get().getSupportActionBar());
		camera.get().findViewById(R.id.camera_takePictureButton).performClick();
		// Taking a picture finishes the camera with a result.
		assertTrue(camera.get().isFinishing());
		ShadowActivity shadowCamera = shadowOf(camera.get());
		camera.pause().stop().destroy();

		// The detail is restarted, given the result, then resumed, which is the order the system
		// uses.
		mDetail.restart();
		shadowOf(detail).receiveResult(request.intent, shadowCamera.getResultCode(), shadowCamera.getResultIntent());
		mDetail.resume();
		return shadowCamera.getResultIntent().getStringExtra(CameraFragment.EXTRA_PHOTO_FILENAME);
	}

	/**
	 * Measure Grouping: crop, strike a 100-pixel line, tap three points, Done, Apply, Commit.
	 */
	private void measure()
	{
		measureInEdit();
		shadowOf(mDetail.get()).clickMenuItem(R.id.menu_item_edit_group);
		// Choosing edit again asks to commit; the positive button saves the measured group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * As measure(), with the detail left in edit mode before Commit.
	 */
	private void measureInEdit()
	{
		takePhoto();
		SavedGroupActivity detail = mDetail.get();
		// The positive button of the "Measure Grouping?" dialog that the photo opens starts the
		// measuring screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();

		ActivityController<DragAndDrawActivity> measuring = Robolectric.buildActivity(DragAndDrawActivity.class, request.intent).setup();
		idle();
		DragAndDrawActivity screen = measuring.get();
		View board = screen.findViewById(R.id.drag_and_draw_view);
		// This gives the left, top, width and height of the bitmap inside its ImageView, so the
		// crop can start and end 20 pixels inside the picture.
		int[] drawn = PictureUtils.getBitmapPositionInsideImageView((ImageView)screen.findViewById(R.id.drag_and_draw_background));
		// The drag from near the top-left to near the bottom-right is the crop.
		touch(board, MotionEvent.ACTION_DOWN, drawn[0] + 20, drawn[1] + 20);
		touch(board, MotionEvent.ACTION_MOVE, drawn[0] + drawn[2] - 20, drawn[1] + drawn[3] - 20);
		touch(board, MotionEvent.ACTION_UP, drawn[0] + drawn[2] - 20, drawn[1] + drawn[3] - 20);
		// Two taps 100 pixels apart at y 40 set the reference line.
		tap(board, 60, 40);
		tap(board, 160, 40);
		// 90, 120 and 150 pixels apart: the group is one and a half lines.
		tap(board, 100, 150);
		tap(board, 190, 150);
		tap(board, 100, 270);
		// Item 1 of the dialog that this button opens ends the screen with the measure as its
		// result.
		screen.findViewById(R.id.drag_and_draw_cancel).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(screen.isFinishing());
		ShadowActivity shadowMeasuring = shadowOf(screen);
		measuring.pause().stop().destroy();

		// The result goes to the detail still in edit mode; measure() commits it afterwards.
		shadowOf(detail).receiveResult(request.intent, shadowMeasuring.getResultCode(), shadowMeasuring.getResultIntent());
	}

	@Test
	public void takesPhotoIntoTheDetail()
	{
		String filename = takePhoto();

		BitmapFactory.Options stored = new BitmapFactory.Options();
		stored.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the size and type, not the pixels.
		BitmapFactory.decodeFile(mApp.getFileStreamPath(filename).getAbsolutePath(), stored);
		assertEquals("image/jpeg", stored.outMimeType);
		// The camera lies on its side, so the picture is shown turned upright.
		Bitmap shown = ((BitmapDrawable)((ImageView)mDetail.get().findViewById(R.id.groupSize_imageView)).getDrawable()).getBitmap();
		// The stored JPEG is wider than it is tall, while the displayed bitmap is taller than it
		// is wide.
		assertTrue(stored.outWidth > stored.outHeight && shown.getHeight() > shown.getWidth());
		assertEquals("Measure Grouping?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void measuresTheGroupAndKeepsIt() throws Exception
	{
		measure();

		// The widest spread, 150, divided by the 100-pixel line gives 1.50.
		assertEquals("1.50", ((EditText)mDetail.get().findViewById(R.id.saved_group_size_TextView)).getText().toString());
		// After Restart.app the store is read again, which shows the measure was saved to disk.
		Restart.app();
		ChronoData kept = ChronoDataStore.get(mApp).getItem(mId);
		assertEquals(1.5f, kept.getGroupSize(), 0.001f);
		assertTrue(kept.getImageBounds()[2] > 0 && kept.getImageLine()[2] > kept.getImageLine()[0]);
		// The three tapped points give six coordinates; four more values are stored with them.
		assertEquals(3 * 2 + 4, kept.getImagePoints().length);
	}

	@Test
	public void showsThePhotoWithTheMarks()
	{
		measure();
		mDetail.get().findViewById(R.id.groupSize_imageView).performClick();
		// With a measured photo, clicking the picture opens the image viewer instead of the
		// camera.
		Intent view = shadowOf(mDetail.get()).getNextStartedActivity();
		ActivityController<ImageActivity> image = Robolectric.buildActivity(ImageActivity.class, view).setup();
		idle();

		Bitmap shown = ((BitmapDrawable)((ImageView)image.get().findViewById(R.id.image_imageView)).getDrawable()).getBitmap();
		ChronoData kept = ChronoDataStore.get(mApp).getItem(mId);
		// The shown bitmap is the crop, so its width equals the stored bounds width.
		assertEquals(kept.getImageBounds()[2], shown.getWidth());
		int[] line = kept.getImageLine();
		int[] points = kept.getImagePoints();
		// Green is checked at the line's start, at its midpoint and at the first point.
		assertGreen(shown.getPixel(line[0], line[1]));
		assertGreen(shown.getPixel((line[0] + line[2]) / 2, line[1]));
		assertGreen(shown.getPixel(points[0], points[1]));
		// Away to another app and back: the photo is still there.
		image.pause().stop().restart().start().resume();
		shown = ((BitmapDrawable)((ImageView)image.get().findViewById(R.id.image_imageView)).getDrawable()).getBitmap();
		assertGreen(shown.getPixel(line[0], line[1]));
		image.pause().stop().destroy();
	}

	@Test
	public void aSizeMeasuredUnderACommaLocaleCanBeEditedAgain()
	{
		// A German default locale formats decimals with a comma.
		Locale.setDefault(Locale.GERMANY);
		measureInEdit();
		EditText size = (EditText)mDetail.get().findViewById(R.id.saved_group_size_TextView);
		size.requestFocus();
		size.setText("2");
		size.clearFocus();
		// After focus leaves the field, the typed "2" is shown as "2.00", with a dot.
		assertEquals("2.00", size.getText().toString());
	}

	@Test
	public void sharesThePhotoAsPng()
	{
		measure();
		mDetail.get().findViewById(R.id.share_button).performClick();
		// Item 0 of the share dialog starts a chooser; the email intent is carried in its
		// EXTRA_INTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent email = shadowOf(mDetail.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		ChronoData kept = ChronoDataStore.get(mApp).getItem(mId);
		// Attachment 1 is the PNG, served through the file provider's my_csv path.
		assertEquals("content://com.bririria.fileprovider/my_csv/" + kept.getFilenameForPNG(), attachments.get(1).toString());
		// The PNG is written to the cache's csv folder; it keeps the crop width and the green
		// line.
		Bitmap png = BitmapFactory.decodeFile(new File(new File(mApp.getCacheDir(), "csv"), kept.getFilenameForPNG()).getAbsolutePath());
		assertEquals(kept.getImageBounds()[2], png.getWidth());
		assertGreen(png.getPixel(kept.getImageLine()[0], kept.getImageLine()[1]));
	}

	private static void assertGreen(int pixel)
	{
		// A pixel counts as green when its green channel exceeds both red and blue by more than
		// 60.
		assertTrue(String.format("%08x is not green", pixel), Color.green(pixel) > Color.red(pixel) + 60 && Color.green(pixel) > Color.blue(pixel) + 60);
	}
}
