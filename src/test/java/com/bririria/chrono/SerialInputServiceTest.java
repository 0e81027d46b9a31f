/*
 * Runs SerialInputService with its reading thread live, against the Chronograph stub, which plays
 * queued packets into the jack once plugged in. In the first test MainActivity starts the service,
 * and the test builds it from that start intent; shots and sync state then reach Home as
 * broadcasts on the main looper, which waitFor keeps idling until a condition holds. Settings
 * choices are made either through SettingsActivity (choose) or by setting the shared
 * ChronoSettings object while the service runs. tearDown destroys the service and unplugs the
 * stub, so no thread or signal carries into the next test.
 */
package com.bririria.chrono;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bririria.stubs.Chronograph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chronograph's packets on the jack reach the screens through SerialInputService and
 * SerialDecoder; BTC in Settings keeps the jack unread.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialInputServiceTest
{
	/**
	 * Kept so tearDown can destroy whichever service a test built.
	 */
	private ServiceController<SerialInputService> mService = null;

	@Before
	public void setUp() throws Exception
	{
		Restart.app();
		// Granted before any service is built, so a permission check can't keep it from reading.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void tearDown()
	{
		if (mService != null)
			mService.destroy();
		// Unplugged even if a test fails, so the next test starts with no signal on the jack.
		Chronograph.unplug();
	}

	@Test
	public void shotsOnTheJackReachHome() throws Exception
	{
		// Four packets in order: 2850, a 2900 with a bad checksum, 2873, and error 3. The list
		// below ends with three rows, so the bad-checksum packet is dropped.
		new Chronograph().shot(2850, 7200, 0).badChecksum(2900, 7200, 0).shot(2873, 7200, 0).error(3, 7200, 0).plugIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built from the intent MainActivity started, as the system would start it.
		mService = Robolectric.buildService(SerialInputService.class, shadowOf(main).getNextStartedService()).create();

		ListView list = (ListView) main.findViewById(R.id.home_listView);
		TextView label = (TextView) main.findViewById(R.id.textView1);
		// Waits for the three rows and for the label to turn black, the state it shows while
		// synced.
		waitFor(() -> list.getAdapter().getCount() >= 3 && ((ColorDrawable) label.getBackground()).getColor() == Color.BLACK);

		assertEquals(3, list.getAdapter().getCount());
		assertEquals(Color.BLACK, ((ColorDrawable) label.getBackground()).getColor());
		assertEquals(main.getString(R.string.error), label.getText().toString());
		TextView newest = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.velocity_textView);
		// Newest first, so the error packet is row 0, shown in red.
		assertEquals("ERROR 3", newest.getText().toString());
		assertEquals(Color.RED, newest.getCurrentTextColor());
		assertEquals("2873", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.velocity_textView)).getText().toString());
		assertEquals("2850", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.velocity_textView)).getText().toString());

		// BTC in Settings lets the jack go and Home shows it unsynced; serial again brings both back.
		choose(R.id.btcEnabled_radioButton);
		// Red is how Home shows the jack unsynced once BTC is chosen.
		waitFor(() -> ((ColorDrawable) label.getBackground()).getColor() == Color.RED);
		// A fresh packet is queued before serial is chosen again, so the restarted read has a shot
		// to deliver.
		new Chronograph().shot(2900, 7200, 0).plugIn();
		choose(R.id.serialEnabled_radioButton);
		waitFor(() -> list.getAdapter().getCount() == 4 && ((ColorDrawable) label.getBackground()).getColor() == Color.BLACK);
		// This shot's row shows its unit as well as the speed.
		assertEquals("2900 FPS", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.velocity_textView)).getText().toString());
	}

	/** Opens Settings, clicks one of its radio buttons and leaves, which saves the choice. */
	static void choose(int radioButton)
	{
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(radioButton).performClick();
		// Leaving Settings saves the choice that the service and Home then pick up.
		settings.pause().stop().destroy();
	}

	@Test
	public void btcKeepsTheJackUnreadAndCompatibilityModeComesFromSettings() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		ChronoSettings settings = ChronoSettingsStore.get(app).getChronoSettings();
		// These fields are set on the store's own object, which the running service reads, so no
		// save is needed.
		settings.mBluetoothEnabled = true;
		// An upside-down signal decodes only in compatibility mode.
		settings.mCompatibilityMode = true;
		ArrayList<Intent> shots = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				shots.add(intent);
			}
		}, new IntentFilter(Typed.SHOT_NOTIFICATION));
		// The stub sends an upside-down signal carrying 2850, battery 7200 and unit 1.
		new Chronograph(true).shot(2850, 7200, 1).plugIn();
		mService = Robolectric.buildService(SerialInputService.class).create();

		// The stand-in's signal lasts under half a second once read.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is broadcast while Bluetooth is on, even though the signal has been played.
		assertEquals(0, shots.size());

		// Switching it off while the service runs lets the next read decode.
		settings.mBluetoothEnabled = false;
		waitFor(() -> shots.size() > 0);
		assertEquals(1, shots.size());
		Intent shot = shots.get(0);
		assertEquals(2850, shot.getShortExtra(Typed.SHOT_VELOCITY_EXTRA, (short) 0));
		assertEquals(7200, shot.getShortExtra(Typed.SHOT_BATTERY_EXTRA, (short) 0));
		assertEquals(1, shot.getShortExtra(Typed.SHOT_UNIT_EXTRA, (short) 0));
		// The default is -1, so a missing error extra can't pass as 0.
		assertEquals(0, shot.getShortExtra(Typed.SHOT_ERR_EXTRA, (short) -1));
	}

	/**
	 * The service's thread runs for real: lets the main looper deliver its broadcasts until done
	 * holds, for at most ten seconds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Deadline ten seconds from now.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			// Idling each pass delivers broadcasts that the service thread posted in the meantime.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails here if the deadline passed before the condition held.
		assertTrue(done.getAsBoolean());
	}
}
