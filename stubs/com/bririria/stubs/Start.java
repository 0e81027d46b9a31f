/*
 * Start: the app's start command (see README). It does the host's part and no more: under
 * Robolectric it launches the launcher activity, creates the input service the activity starts,
 * plugs in the chronograph stand-in with a few shots, points WeatherConditions at the local
 * weather stand-in and lets the camera stand-in serve any picture. It then prints what the
 * screen shows and saves a PNG screenshot to target/start.png.
 * Run it with: mvn test -Dtest=Start
 */
package com.bririria.stubs;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririria.chrono.MainActivity;
import com.bririria.chrono.SerialInputService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TargetCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		WeatherService weather = new WeatherService();
		weather.start();
		System.setProperty("chrono.weather.url", weather.getBaseUrl());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		new Chronograph().shot(2850, 7200, 0).shot(2873, 7200, 0).error(3, 7200, 0).plugIn();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceController<SerialInputService> service =
			Robolectric.buildService(SerialInputService.class, shadowOf(main).getNextStartedService()).create();
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; )
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		ActionBar bar = main.getSupportActionBar();
		StringBuilder tabs = new StringBuilder("Tabs:");
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : "  ").append(bar.getTabAt(i).getText()).append(i == bar.getSelectedNavigationIndex() ? "]" : " ");
		System.out.println(tabs);

		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(main.findViewById(android.R.id.content));

		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream png = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Screenshot: target/start.png");

		service.destroy();
		Chronograph.unplug();
		weather.stop();
	}

	/** Prints every text shown on the page in view, Home's list rows included. */
	private static void print(View view)
	{
		if (!view.isShown() || view.getGlobalVisibleRect(new android.graphics.Rect()) == false)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText().toString().trim());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
