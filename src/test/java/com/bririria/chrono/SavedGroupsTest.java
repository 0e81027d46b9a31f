/*
 * Builds saved groups with a fixed date, weight, temperature, pressure and shot speeds, then
 * checks the saved list, the detail screen and the export text against those numbers. openList
 * stores the groups and opens the Saved Groups tab. pick checks a list row and runs one item of
 * the contextual action bar that the check opens. Exports that go to files land in a mocked
 * Downloads folder, where download finds them by name prefix. After each delete or commit,
 * Restart.app drops the store singleton so it reloads what was actually saved.
 */
package com.bririria.chrono;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import static com.bririria.chrono.ChronoSettings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved groups list (rows, sort, multi-select export and delete) and a saved
 * group's detail (Show PF, a shot deleted in edit mode, commit, save as TXT); then the export
 * formats of a known group.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedGroupsTest
{
	/**
	 * The application context used to reach the store singleton.
	 */
	private Application mApp;
	/**
	 * The Downloads folder where file exports land; download() reads them back from here.
	 */
	private File mDownloads;
	/**
	 * Built by openList only after the test's groups are stored.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception
	{
		Restart.app();
		mApp = RuntimeEnvironment.getApplication();
		// The phone has mounted storage with a Downloads folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Created so file exports have a folder to write into.
		mDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		mDownloads.mkdirs();
	}

	private static ChronoData group(String description, int day, int... fps)
	{
		ChronoData group = new ChronoData();
		group.setDescription(description);
		// Calendar months count from zero, so 2 is March: day 5 gives 03-05-2024 at 14:07:09,
		// shown as 02:07:09 PM in 12-hour form.
		group.setDate(new GregorianCalendar(2024, 2, day, 14, 7, 9).getTime());
		group.setWeight(150f);
		group.setTemperature(60);
		group.setBarometricPressure(29.92f);
		for (int v : fps)
			group.getShots().add(new ChronoShot(new Date(), (short)v));
		return group;
	}

	private ListView openList(ChronoData... groups)
	{
		for (ChronoData g : groups)
			ChronoDataStore.get(mApp).addItem(g);
		// Saved before MainActivity is built, so the tab's first load includes these groups.
		ChronoDataStore.get(mApp).save();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		mMain.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView)mMain.findViewById(android.R.id.list);
	}

	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** Checks a row, which starts the contextual action bar, and picks one of its items. */
	private static void pick(ListView list, int row, int item)
	{
		list.setItemChecked(row, true);
		// ListView holds the action mode it starts on a check in this private field and offers no
		// getter, so it is read by reflection.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// performIdentifierAction returns true only if some handler took the item.
		assertTrue(mode.getMenu().performIdentifierAction(item, 0));
	}

	private String download(String prefix) throws Exception
	{
		// Returns the first file whose name starts with the prefix; file listing order is not
		// fixed, so each prefix should match one file.
		for (File f : mDownloads.listFiles())
			if (f.getName().startsWith(prefix))
				return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		throw new AssertionError("no " + prefix + " in Downloads");
	}

	@Test
	public void listSortsExportsAndDeletes() throws Exception
	{
		ListView list = openList(group("Older", 5, 2800, 2820), group("Newer", 6, 3000, 3010, 3020));
		View row = list.getAdapter().getView(0, null, list);
		// Newest first by default (Restart sets the sort flag to true), so Newer, the second group
		// stored, is on top with set number 2.
		assertEquals("2", text(row, R.id.group_set));
		assertEquals("03-06-2024 02:07:09 PM", text(row, R.id.group_date));
		assertEquals("Newer", text(row, R.id.group_description));
		// The mean of 3000, 3010 and 3020 is 3010. The deviations -10, 0 and 10 give squares that
		// sum to 200, divided by n-1 = 2 that is 100, so the deviation is 10; divided by 3 it
		// would be 8.16.
		assertEquals("3010.00", text(row, R.id.group_average));
		assertEquals("10.00", text(row, R.id.group_stddev));

		// The sort menu item flips the order, so Older, set 1, comes to the top.
		shadowOf(mMain).clickMenuItem(R.id.menu_item_sort_order);
		row = list.getAdapter().getView(0, null, list);
		assertEquals("1", text(row, R.id.group_set));
		assertEquals("Older", text(row, R.id.group_description));

		pick(list, 0, R.id.menu_item_share_saved_group);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// Export item 4 writes a chrono_set_1_ file with the description in double quotes.
		assertTrue(download("chrono_set_1_").contains("\"Older\""));

		pick(list, 0, R.id.menu_item_delete_saved_group);
		// The row is gone from the adapter at once.
		assertEquals(1, list.getAdapter().getCount());
		// Dropping the singleton makes the store reload from disk, which shows the delete was
		// saved.
		Restart.app();
		ArrayList<ChronoData> stored = ChronoDataStore.get(mApp).getChronoData();
		assertEquals(1, stored.size());
		assertEquals("Newer", stored.get(0).getDescription().trim());
	}

	@Test
	public void detailDeletesShotInEditAndCommits() throws Exception
	{
		// Shots are kept newest first, as New Group adds them.
		ChronoData stored = group("Detail", 5, 2900, 2850, 2870);
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(openList(stored)).performItemClick(0);
		Intent started = shadowOf(mMain).getNextStartedActivity();
		SavedGroupActivity detail = Robolectric.buildActivity(SavedGroupActivity.class, started).setup().get();
		ListView shots = (ListView)detail.findViewById(R.id.saved_group_listView);
		TextView average = (TextView)detail.findViewById(R.id.saved_group_avg_TextView);
		// The weight is shown with three decimals.
		assertEquals("150.000", ((EditText)detail.findViewById(R.id.saved_group_weight)).getText().toString());
		assertEquals("2873.33", average.getText().toString());

		shadowOf(detail).clickMenuItem(R.id.menu_item_show_saved_pf);
		assertEquals("FPS/PF", ((TextView)detail.findViewById(R.id.saved_group_units)).getText().toString());
		// PF is speed times weight over 1000: 2900 × 150 / 1000 = 435.00.
		assertEquals("2900 / 435.00", text(shots.getAdapter().getView(0, null, shots), R.id.velocity_textView));

		shadowOf(detail).clickMenuItem(R.id.menu_item_edit_group);
		assertTrue(detail.findViewById(R.id.saved_group_description).isEnabled());
		// Deleting row 0, the 2900 shot, leaves 2850 and 2870, whose mean is 2860.00.
		pick(shots, 0, R.id.menu_item_delete_shot);
		assertEquals(2, shots.getAdapter().getCount());
		assertEquals("2860.00", average.getText().toString());
		// The stored object still has three shots, so deletes in edit mode touch the screen's copy
		// until committed.
		assertEquals(3, stored.getShots().size());

		shadowOf(detail).clickMenuItem(R.id.menu_item_edit_group);
		// Leaving edit mode asks to confirm, and the positive button commits the two-shot group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		detail.findViewById(R.id.share_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The TXT export is named from the group, and its average line shows the committed two
		// shots.
		assertTrue(download(stored.getFilenameForTXT()).contains("Average: 2860.00\n"));
		Restart.app();
		// Reloaded from disk, the group has two shots, so the commit was saved.
		assertEquals(2, ChronoDataStore.get(mApp).getChronoData().get(0).getShots().size());
	}

	@Test
	public void exportsFollowUnitsFormatsAndErrorShots()
	{
		// Newest first: 2800, then an ERROR 1 packet, then 2820.
		ChronoData g = group("A&B <x>", 5, 2800, 32766, 2820);
		String csv = g.createMessageAsCSV(UnitType.imperial, TempFormatType.F, DateFormatType.mmddyy, TimeFormatType._12h);
		// Rows are numbered from the shot count down, newest first. PF is 2800 × 150 / 1000 =
		// 420.00. The error row has no energy or PF values.
		assertTrue(csv.contains("\"03-05-2024 02:07:09 PM\",\"A&B <x>\",\"\",\"\",\"0.00\",\"1.000\",\"150.000\",\"60 \u00B0F\",\"29.92 inHG\",\"0.0\"\n"
				+ "\"#\",\"FPS\",\"FT-LBS\",\"PF\"\n\"3    \",\"2800\",\"2611.70\",\"420.00\"\n\"2    \",\"ERROR 1\",,\n\"1    \",\"2820\","));
		// Only the two speeds count: mean 2810, sample deviation sqrt(200 / 1) = 14.14, min 2800,
		// max 2820, spread 20.
		assertTrue(csv.endsWith("\"2810.00\",\"14.14\",\"2800\",\"2820\",\"20\",\"2810.00\",\"0.00\",\"0.00\"\n"));
		// A quote in a note is doubled, so the field ends where it should.
		g.setNotes2("9\" barrel");
		assertTrue(g.createMessageAsCSV(UnitType.imperial, TempFormatType.F, DateFormatType.mmddyy, TimeFormatType._12h)
				.contains("\"A&B <x>\",\"\",\"9\"\" barrel\",\"0.00\","));
		// Notes are cleared so the exports below match without the quote.
		g.setNotes2("");

		csv = g.createMessageAsCSV(UnitType.metric, TempFormatType.C, DateFormatType.ddmmyy, TimeFormatType._24h);
		// In day-month form with a 24-hour clock, the same date reads 05-03-2024 14:07:09.
		assertTrue(csv.contains("\"05-03-2024 14:07:09\",\"A&B <x>\","));
		// 60 °F is 15.56 °C, shown rounded as 16.
		assertTrue(csv.contains("\"16 \u00B0C\","));
		assertTrue(csv.contains("\"#\",\"MPS\",\"joules\",\"PF\"\n\"3    \",\"853\",\"3536.13\",\"420.00\"\n"));
		// Speeds are feet times 0.3048: 2810 gives 856.49, and 14.14 gives 4.31. 2820 gives 859.54
		// but is shown as 859, so whole m/s values are cut, not rounded; the spread 6 is 859 −
		// 853.
		assertTrue(csv.endsWith("\"856.49\",\"4.31\",\"853\",\"859\",\"6\",\"856.49\",\"0.00\",\"0.00\"\n"));

		String txt = g.createMessageBody(UnitType.metric, TempFormatType.F, DateFormatType.mmddyy, TimeFormatType._12h);
		// The TXT body pads its columns to fixed widths and takes metric units even with the
		// temperature in °F.
		assertTrue(txt.contains("#     MPS        joules     PF\n3     853        3536.13    420.00    \n2     ERROR 1\n"));

		String xml = g.createMessageAsXML(UnitType.imperial, TempFormatType.F, DateFormatType.mmddyy, TimeFormatType._12h);
		// &, < and > in the description are escaped as entities in XML.
		assertTrue(xml.contains("<description>A&amp;B &lt;x&gt;</description>\n"));
		assertTrue(xml.contains("<shot fps=\"2800\" mps=\"853\" ftlbs=\"2611.70\" joules=\"3536.13\" pf=\"420.00\"/>\n"
				+ "<shot fps=\"1\" mps=\"1\" ftlbs=\"-1\" joules=\"-1\" />\n"));
		assertTrue(xml.contains("<average fps=\"2810.00\" mps=\"856.49\"/>\n"));
		g.setTemperature(59);
		// (59 − 32) × 5 / 9 is exactly 15, so the Celsius value has nothing to round.
		xml = g.createMessageAsXML(UnitType.imperial, TempFormatType.F, DateFormatType.mmddyy, TimeFormatType._12h);
		assertTrue(xml.contains("<temperature c=\"15\" f=\"59\"/>\n"));
	}
}
