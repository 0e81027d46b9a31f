/*
 * Checks that settings, saved groups and templates written through the screens or through
 * ChronoDataStore are read back after Restart.app(). The first two tests work in two stages: they
 * drive the activities with Robolectric, destroy them, call Restart.app(), then check fresh
 * screens or store lookups. The third test calls ChronoDataStore directly. setUp runs
 * Restart.app() before each test, so no test sees records left by another.
 */
package com.bririria.chrono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and the stores behind groups, templates and the saved list: what the screens keep
 * survives a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	@Before
	public void setUp() throws Exception
	{
		Restart.app();
	}

	/**
	 * Runs the main looper's queued work, so tab switches and dialog results take effect before
	 * the next check.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds SettingsActivity through create, start and resume, so its views are filled from the
	 * stored settings.
	 */
	private static ActivityController<SettingsActivity> settings()
	{
		return Robolectric.buildActivity(SettingsActivity.class).setup();
	}

	@Test
	public void settingsHoldAfterRestart() throws Exception
	{
		ActivityController<SettingsActivity> screen = settings();
		screen.get().findViewById(R.id.metric_radioButton).performClick();
		screen.get().findViewById(R.id.degC_radioButton).performClick();
		((EditText)screen.get().findViewById(R.id.zipcode_editText)).setText("10001");
		// The screen is torn down before the restart, so the values are read back from storage and
		// not from the old views.
		screen.pause().stop().destroy();

		Restart.app();
		SettingsActivity again = settings().get();
		assertTrue(((RadioButton)again.findViewById(R.id.metric_radioButton)).isChecked());
		assertTrue(((RadioButton)again.findViewById(R.id.degC_radioButton)).isChecked());
		assertEquals("10001", ((EditText)again.findViewById(R.id.zipcode_editText)).getText().toString());
	}

	@Test
	public void groupsAndTemplatesHoldAndClear() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Tab 1 holds the group entry fields; start and end buttons make one group, and the
		// dialog's first item (clickOnItem(0)) confirms it.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		((EditText)main.findViewById(R.id.new_group_description)).setText("Group one");
		main.findViewById(R.id.start_button).performClick();
		main.findViewById(R.id.end_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText)main.findViewById(R.id.new_group_description)).setText("Template one");
		shadowOf(main).clickMenuItem(R.id.menu_item_save_As_Template);
		controller.pause().stop().destroy();

		Restart.app();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 2 lists saved groups; exactly one row, "Group one", is expected. Templates are
		// checked on their own screen.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		ListView groups = (ListView)main.findViewById(android.R.id.list);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals("Group one", ((ChronoData)groups.getAdapter().getItem(0)).getDescription().trim());
		ListView templates = (ListView)Robolectric.buildActivity(SavedTemplatesActivity.class).setup().get().findViewById(android.R.id.list);
		assertEquals(1, templates.getAdapter().getCount());
		assertEquals("Template one", ((ChronoData)templates.getAdapter().getItem(0)).getDescription().trim());

		SettingsActivity screen = settings().get();
		TextView size = (TextView)screen.findViewById(R.id.sizeOfStore_TextView);
		String full = size.getText().toString();
		// The neutral button clears groups only: the size text changes, and after a restart the
		// store has 0 groups and still 1 template.
		screen.findViewById(R.id.clearData_Button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		String templatesOnly = size.getText().toString();
		assertNotEquals(full, templatesOnly);
		Restart.app();
		assertEquals(0, ChronoDataStore.get(RuntimeEnvironment.getApplication()).getChronoData().size());
		assertEquals(1, ChronoDataStore.get(RuntimeEnvironment.getApplication()).getTemplates().size());

		// The same settings screen is used again; the positive button also clears templates, so 0
		// remain after the next restart.
		screen.findViewById(R.id.clearData_Button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotEquals(templatesOnly, size.getText().toString());
		Restart.app();
		assertEquals(0, ChronoDataStore.get(RuntimeEnvironment.getApplication()).getTemplates().size());
	}

	@Test
	public void replaceKeepsPlaceAndDeleteFindsEitherKind()
	{
		ChronoDataStore store = ChronoDataStore.get(RuntimeEnvironment.getApplication());
		ChronoData first = new ChronoData();
		ChronoData second = new ChronoData();
		ChronoData template = new ChronoData();
		// Type 1 files the item under getTemplates, not getChronoData, which the next assertion
		// shows by listing only first and second.
		template.setType(1);
		store.addItem(first);
		store.addItem(second);
		store.addItem(template);
		assertEquals(Arrays.asList(first, second), store.getChronoData());

		ChronoData edited = new ChronoData();
		// replaceItem puts edited at first's index 0 rather than appending it.
		store.replaceItem(first, edited);
		assertEquals(Arrays.asList(edited, second), store.getChronoData());
		// deleteItem also finds an item in the template list; afterwards getItem by its id returns
		// null.
		store.deleteItem(template);
		assertEquals(new ArrayList<ChronoData>(), store.getTemplates());
		assertNull(store.getItem(template.getId()));
	}
}
