/*
 * Drives the saved-group screens through Robolectric, with no real device. setUp clears static
 * state, stores one group with two shots and builds MainActivity; openFirstGroup switches to the
 * Saved Groups tab, clicks row 0 and builds SavedGroupActivity from the intent the click started.
 * The tests edit a group and commit or revert it through the back-press dialog, carry a template
 * back into New Group through an activity result, and read the share attachment back through the
 * content resolver. After each tab switch or dialog click the main looper is idled, so posted work
 * has run before anything is asserted.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A saved group opened from the list, edited, committed or reverted; a
 * template picked back into New Group; the email attachment served by the file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedGroupTest
{
	/**
	 * Built once per test in setUp; every helper finds its tabs, list and New Group fields in this
	 * activity.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception
	{
		// Must run before ChronoDataStore.get, or the store singleton kept from an earlier test
		// would still hold that test's groups.
		Restart.app();
		ChronoData group = new ChronoData();
		group.setDescription("Stored group");
		group.getShots().add(new ChronoShot(new Date(), (short)2850));
		group.getShots().add(new ChronoShot(new Date(), (short)2870));
		ChronoDataStore store = ChronoDataStore.get(RuntimeEnvironment.getApplication());
		store.addItem(group);
		// The group is saved to the store before MainActivity is built, so the Saved Groups tab
		// has it when the tab first loads.
		store.save();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle()
	{
		// Runs what a tab change or dialog click posted to the main looper, so the views are
		// current before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<SavedGroupActivity> openFirstGroup()
	{
		// Index 2 is the Saved Groups tab, as StartTest checks from the tab titles.
		mMain.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		ListView list = (ListView)mMain.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		// Robolectric records the started intent but does not launch the activity, so the detail
		// screen is built from that intent, extras included.
		Intent started = shadowOf(mMain).getNextStartedActivity();
		return Robolectric.buildActivity(SavedGroupActivity.class, started).setup();
	}

	private static String description(Activity screen)
	{
		// Trimmed so spaces around the stored text don't affect the comparison.
		return ((EditText)screen.findViewById(R.id.saved_group_description)).getText().toString().trim();
	}

	private static void editDescriptionAndGoBack(ActivityController<SavedGroupActivity> group, String text, int button)
	{
		// Edit mode has to be on for the description change to count; pressing back then raises a
		// dialog, and the given button decides the outcome (positive commits, neutral reverts, as
		// the tests use them).
		shadowOf(group.get()).clickMenuItem(R.id.menu_item_edit_group);
		((EditText)group.get().findViewById(R.id.saved_group_description)).setText(text);
		group.get().onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void editCommitThenRevert()
	{
		ActivityController<SavedGroupActivity> group = openFirstGroup();
		assertEquals("Stored group", description(group.get()));
		// Two rows, one for each shot stored in setUp.
		assertEquals(2, ((ListView)group.get().findViewById(R.id.saved_group_listView)).getAdapter().getCount());

		editDescriptionAndGoBack(group, "Committed", DialogInterface.BUTTON_POSITIVE);
		// After a commit the detail screen finishes itself.
		assertTrue(group.get().isFinishing());
		// Moving to tab 0 first means the helper's switch back to tab 2 rebuilds the saved list,
		// so the committed description is read from the store and not from the old adapter.
		mMain.getSupportActionBar().setSelectedNavigationItem(0);
		ListView list = (ListView)mMain.findViewById(android.R.id.list);
		ChronoData shown = (ChronoData)openFirstGroupAdapterItem(list);
		assertEquals("Committed", shown.getDescription().trim());

		// A fresh detail screen is built, so the revert starts from the committed text.
		group = openFirstGroup();
		editDescriptionAndGoBack(group, "Thrown away", DialogInterface.BUTTON_NEUTRAL);
		// The same screen's field shows the stored text again, so reverting puts back the group's
		// stored description.
		assertEquals("Committed", description(group.get()));
	}

	/**
	 * Reselects Saved Groups, which rebuilds the list, and returns its first item.
	 */
	private Object openFirstGroupAdapterItem(ListView list)
	{
		mMain.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		return list.getAdapter().getItem(0);
	}

	@Test
	public void templatePickedBackIntoNewGroup()
	{
		// Index 1 is the New Group tab.
		mMain.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		EditText description = (EditText)mMain.findViewById(R.id.new_group_description);
		description.setText("From template");
		shadowOf(mMain).clickMenuItem(R.id.menu_item_save_As_Template);
		shadowOf(mMain).clickMenuItem(R.id.menu_item_new_Group);
		// Confirming New Group clears the form, and the next line checks that the description is
		// empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", description.getText().toString());

		shadowOf(mMain).clickMenuItem(R.id.menu_item_view_Templates);
		// The request intent is kept so the result can be sent back under the same request.
		Intent request = shadowOf(mMain).getNextStartedActivityForResult().intent;
		SavedTemplatesActivity templates = Robolectric.buildActivity(SavedTemplatesActivity.class, request).setup().get();
		ListView list = (ListView)templates.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Picking a template ends the templates screen with a result.
		assertTrue(templates.isFinishing());
		// Robolectric does not pass results between activities built on their own, so the
		// templates screen's result code and intent are handed to the main activity by hand.
		shadowOf(mMain).receiveResult(request, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
		assertEquals("From template", description.getText().toString());
	}

	@Test
	public void emailAttachmentOpensThroughProvider() throws Exception
	{
		// The share runs on a device reported to have telephony and an installed app that can take
		// a multipart send.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("multipart/mixed");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(email, new android.content.pm.ResolveInfo());
		SavedGroupActivity group = openFirstGroup().get();
		group.findViewById(R.id.share_button).performClick();
		// The first item of the share dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(group).getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> attachments = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		Uri csv = attachments.get(0);
		// The attachment is a content URI under the file provider's authority, so it is read
		// through the content resolver below.
		assertEquals("com.bririria.fileprovider", csv.getAuthority());
		InputStream in = group.getContentResolver().openInputStream(csv);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies chunks until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();
		// 2850 is one of the stored shot speeds, so the served file holds this group's data.
		assertTrue(bytes.toString("UTF-8").contains("2850"));
	}
}
