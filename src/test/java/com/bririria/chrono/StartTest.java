/*
 * Builds MainActivity and checks that it opens in tab mode with Home, New Group and Saved Groups
 * and starts SerialInputService. Selecting Saved Groups must give that tab a new list adapter.
 * Settings opens from the options menu, and a unit change made there shows on Home's label once
 * the main activity restarts. Restart.app runs first, so units and store state start from their
 * defaults.
 */
package com.bririria.chrono;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's tabs, their hooks, and Settings from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void setUp() throws Exception
	{
		Restart.app();
	}

	@Test
	public void tabsHooksAndSettings()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ActionBar bar = main.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(3, bar.getTabCount());
		assertEquals("Home", bar.getTabAt(0).getText());
		assertEquals("New Group", bar.getTabAt(1).getText());
		assertEquals("Saved Groups", bar.getTabAt(2).getText());
		// Building the launcher starts the serial service straight away.
		assertEquals(new Intent(main, SerialInputService.class).getComponent(), shadowOf(main).getNextStartedService().getComponent());

		// Saved Groups rebuilds its list in viewDidAppear when its tab is chosen.
		ListView saved = (ListView)main.findViewById(android.R.id.list);
		Object before = saved.getAdapter();
		bar.setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// A different adapter object shows the list was rebuilt, not just shown again.
		assertNotSame(before, saved.getAdapter());
		bar.setSelectedNavigationItem(0);

		TextView label = (TextView)main.findViewById(R.id.textView1);
		assertEquals("FPS", label.getText().toString());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

		// The main activity is paused and stopped while Settings is open, so its restart picks up
		// the saved change.
		controller.pause().stop();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
		// Choosing metric changes the speed unit from FPS to MPS.
		settings.get().findViewById(R.id.metric_radioButton).performClick();
		settings.pause().stop().destroy();
		// Restarting and resuming redraws the label, which now reads MPS.
		controller.restart().resume();
		assertEquals("MPS", label.getText().toString());
	}
}
