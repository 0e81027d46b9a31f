/*
 * Covers a whole group's life: shots are recorded on New Group through SerialInputService and
 * broadcasts, the statistics and energy are shown, the group is saved, and it is reopened from
 * Saved Groups. It also covers restoring a running group after a simulated process restart, Home's
 * error dialog and metric rows, and the per-shot energy and shots-per-second arithmetic. Before
 * each test, Restart.app runs and a local WeatherService is started. Its URL is put in the system
 * property WeatherConditions reads, so every start fetches conditions from it. After each test,
 * any built service is destroyed and the Chronograph is unplugged.
 */
package com.bririria.chrono;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririria.stubs.Chronograph;
import com.bririria.stubs.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group recorded on New Group, saved, and opened from Saved Groups with the conditions it
 * started with; the running group offered back after a restart; Home's error dialog and metric
 * rows; the energy and rate rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGroupTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final WeatherService mWeather = new WeatherService();
	/**
	 * Only the recording test builds this service; tearDown destroys it when it is set.
	 */
	private ServiceController<SerialInputService> mService = null;

	@Before
	public void setUp() throws Exception
	{
		Restart.app();
		mWeather.start();
		// This has to be set before any screen starts, because New Group fetches conditions when
		// it opens.
		System.setProperty(WeatherConditions.URL_PROPERTY, mWeather.getBaseUrl());
	}

	@After
	public void tearDown()
	{
		if (mService != null)
			mService.destroy();
		Chronograph.unplug();
		mWeather.stop();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String row(Activity screen, int list, int position)
	{
		ListView view = (ListView) screen.findViewById(list);
		// A fresh row view is built from the adapter so its "velocity / energy" text can be read
		// without laying out the list.
		return ((TextView) view.getAdapter().getView(position, null, view).findViewById(R.id.velocity_textView)).getText().toString();
	}

	private static MainActivity newGroup()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		return main;
	}

	/** Fills weight 150 and altitude 5000 (41 °F, 24.90 inHG at the stand-in) and starts a group. */
	private static void start(Activity main)
	{
		((EditText) main.findViewById(R.id.new_group_weight)).setText("150");
		((EditText) main.findViewById(R.id.new_group_altitude)).setText("5000");
		// Starting a group fetches conditions for the typed altitude and locks the weight field
		// until the group ends.
		main.findViewById(R.id.start_button).performClick();
	}

	/** A shot_event as SerialInputService sends it. */
	private void shot(int velocity, int error, int battery)
	{
		// The extras are shorts because the receiver reads them as short; idle() delivers the
		// broadcast before the caller checks anything.
		LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(Typed.SHOT_NOTIFICATION)
			.putExtra(Typed.SHOT_VELOCITY_EXTRA, (short) velocity).putExtra(Typed.SHOT_ERR_EXTRA, (short) error)
			.putExtra(Typed.SHOT_BATTERY_EXTRA, (short) battery));
		idle();
	}

	@Test
	public void recordGroupSaveAndOpenItWithItsConditions() throws Exception
	{
		// Here the Celsius setting is only changed in memory; nothing in this test restarts the
		// app.
		ChronoSettingsStore.get(mApp).getChronoSettings().mTempFmtType = ChronoSettings.TempFormatType.C;
		shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity main = newGroup();
		((EditText) main.findViewById(R.id.new_group_description)).setText("Load A");
		((EditText) main.findViewById(R.id.new_group_distance_to_chrono)).setText("15");
		((EditText) main.findViewById(R.id.new_group_ballistic_coefficient)).setText("0.5");
		start(main);
		// The 41 °F returned for 5000 ft is shown in Celsius as 5 °C.
		assertEquals("5 \u00B0C", text(main, R.id.temperature_textview));
		assertFalse(main.findViewById(R.id.new_group_weight).isEnabled());

		new Chronograph().shot(2850, 7200, 0).error(3, 7200, 0).shot(2870, 7200, 0).shot(2890, 7200, 0).plugIn();
		// start() asked for SerialInputService; it is created from that intent after the
		// Chronograph is plugged in with three shots and one error queued.
		mService = Robolectric.buildService(SerialInputService.class, shadowOf(main).getNextStartedService()).create();
		ListView list = (ListView) main.findViewById(R.id.new_group_listView);
		// This waits until all four readings, including the error, have reached the list.
		SerialInputServiceTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

		// 2890² × 150 / 450240 ≈ 2782.6 ft-lbs; the app's constant gives 2782.3.
		assertEquals("2890 / 2782.29", row(main, R.id.new_group_listView, 0));
		// The newest reading is row 0, so the error, third of the four, is row 2.
		assertEquals("ERROR 3", row(main, R.id.new_group_listView, 2));
		assertEquals("2890 FPS", text(main, R.id.new_group_velocity));
		assertEquals("2782.29 FT-LBS", text(main, R.id.new_group_energy));
		// The error is left out: mean 2870, sample std dev sqrt(800 / 2) = 20,
		// true MV 2870 × e^((15 / 0.5) / 8816) = 2879.78.
		assertEquals("2870.00", text(main, R.id.new_group_avg_TextView));
		assertEquals("20.00", text(main, R.id.new_group_stddev_TextView));
		assertEquals("2850", text(main, R.id.new_group_min_TextView));
		assertEquals("2890", text(main, R.id.new_group_max_TextView));
		assertEquals("40", text(main, R.id.new_group_spread_TextView));
		assertEquals("2879.78", text(main, R.id.new_group_muzzlevelocity_TextView));

		shadowOf(main).clickMenuItem(R.id.menu_item_show_pf);
		// Power factor is velocity × weight / 1000: 2890 × 150 / 1000 = 433.50.
		assertEquals("2890 / 433.50", row(main, R.id.new_group_listView, 0));
		assertEquals("433.50 PF", text(main, R.id.new_group_energy));
		shadowOf(main).clickMenuItem(R.id.menu_item_show_more);
		assertEquals(View.VISIBLE, main.findViewById(R.id.more_layout).getVisibility());

		main.findViewById(R.id.end_button).performClick();
		// Item 0 of the end dialog saves the group; the save shows up as one entry in
		// ChronoDataStore.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(main.findViewById(R.id.new_group_weight).isEnabled());
		assertEquals(1, ChronoDataStore.get(mApp).getChronoData().size());

		// Navigation item 2 is Saved Groups.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		SavedGroupActivity detail = Robolectric.buildActivity(SavedGroupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The saved group shows the conditions it started with.
		assertEquals("5 \u00B0C", text(detail, R.id.saved_group_temperature_textview));
		assertEquals("24.90 inHG", text(detail, R.id.saved_group_barometric_pressure_textview));
		assertEquals("2870.00", text(detail, R.id.saved_group_avg_TextView));
	}

	@Test
	public void runningGroupIsOfferedBackAfterRestart() throws Exception
	{
		ChronoSettingsStore.get(mApp).getChronoSettings().mTempFmtType = ChronoSettings.TempFormatType.C;
		// The setting is saved because Restart.app below drops what is held only in memory.
		ChronoSettingsStore.get(mApp).save();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		start(first.get());
		shot(2800, 0, 7200);
		// Destroying the screen while a group runs leaves the group in the "tmp" file.
		first.pause().stop().destroy();
		File tmp = mApp.getFileStreamPath("tmp");
		assertTrue(tmp.exists());

		// A new process: statics gone, the header fetched anew for altitude 0 (15 °C, 29.92 inHG).
		Restart.app();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = second.get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resume Session", shadowOf(ask).getTitle());
		// Accepting Resume Session restores the group and deletes tmp.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(tmp.exists());
		assertEquals("150.000", text(main, R.id.new_group_weight));
		// Energy for the one restored shot: 2800² × 150 at the same constant gives 2611.70.
		assertEquals("2800 / 2611.70", row(main, R.id.new_group_listView, 0));
		// The temperature comes from the restored group, not from the altitude-0 fetch at startup.
		assertEquals("5 \u00B0C", text(main, R.id.temperature_textview));
		assertEquals("5000.0", text(main, R.id.new_group_altitude));

		// A pause and resume must not replace the restored conditions with a new fetch.
		second.pause().resume();
		assertEquals("5 \u00B0C", text(main, R.id.temperature_textview));
		assertEquals("24.90 inHG", text(main, R.id.barometric_pressure_textview));
	}

	@Test
	public void homeErrorDialogAndMetricRows()
	{
		ChronoSettingsStore.get(mApp).getChronoSettings().mUnitType = ChronoSettings.UnitType.metric;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shot(3000, 0, 7200);
		// 3000 fps × 0.3048 = 914.4 m/s, which is shown truncated as 914.
		assertEquals("914 MPS", text(main, R.id.textView1));
		shot(0, 4, 7200);
		// The last reading is error code 4; tapping the velocity display opens the dialog with the
		// err3 title and message.
		main.findViewById(R.id.textView1).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.err3Title), dialog.getTitle());
		assertEquals(main.getString(R.string.err3Message1), dialog.getMessage());
		// The error is row 0, so the earlier 914 shot is row 1.
		assertEquals("914", row(main, R.id.home_listView, 1));
		shadowOf(main).clickMenuItem(R.id.menu_item_clear);
		assertEquals(0, ((ListView)main.findViewById(R.id.home_listView)).getAdapter().getCount());
		// With the list cleared, the display falls back to the unit alone.
		assertEquals("MPS", text(main, R.id.textView1));
	}

	@Test
	public void showMoreHoldsForTheNextScreen()
	{
		shadowOf(newGroup()).clickMenuItem(R.id.menu_item_show_more);
		// Show More, chosen on one screen, is still on for a newly built New Group.
		assertEquals(View.VISIBLE, newGroup().findViewById(R.id.more_layout).getVisibility());
	}

	@Test
	public void metricRowsGiveJoulesAndPowerFactorFromFps()
	{
		ChronoSettingsStore.get(mApp).getChronoSettings().mUnitType = ChronoSettings.UnitType.metric;
		MainActivity main = newGroup();
		start(main);
		shot(2800, 0, 7200);
		// 2800 fps is cut to 853 m/s; 150 gr is 0.00971985 kg: 0.5 × 0.00971985 × 853² = 3536.13 J.
		assertEquals("853 / 3536.13", row(main, R.id.new_group_listView, 0));
		assertEquals("3536.13 joules", text(main, R.id.new_group_energy));
		shadowOf(main).clickMenuItem(R.id.menu_item_show_pf);
		// Power factor still uses fps: 2800 × 150 / 1000 = 420.00, even though the row shows 853
		// m/s.
		assertEquals("853 / 420.00", row(main, R.id.new_group_listView, 0));
	}

	@Test
	public void shotsPerSecondCountsEveryShotOverWholeSeconds()
	{
		ChronoData group = new ChronoData();
		for (long ms : new long[] { 2900, 1800, 1200, 0 })
			group.getShots().add(new ChronoShot(new Date(ms), (short) (ms == 1800 ? 32764 : 2800)));
		assertEquals(2.0f, group.getShotsPerSecond(), 0);
	}
}
