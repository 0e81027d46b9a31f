/*
 * Drives the bullet lookup from New Group the way a user would: it opens each row's full list,
 * taps an entry, and ends the screen. The test then hands that screen's result back to
 * MainActivity itself. started() checks which screen was requested and builds it, and it records
 * the request intent so that finish() can deliver the result against it. Together the tests cover
 * filling New Group, how OK and createNewFrom enable and disable, creating a bullet that later
 * lookups can find, cancelling, and an empty Create Bullet form.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New Group's bullet lookup and Create Bullet, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletLookupTest {

    /**
     * These are the five input rows in the order pickBullet fills them: manufacturer, caliber,
     * type, weight, length.
     */
    private static final int[] FIELDS = {R.id.autoCompleteTextView1, R.id.autoCompleteTextView2,
            R.id.autoCompleteTextView3, R.id.autoCompleteTextView4, R.id.autoCompleteTextView5};
    /**
     * Matches FIELDS index for index; entry n is the button that opens row n's full list.
     */
    private static final int[] SHOW_ALL = {R.id.autoCompleteTextView1ShowAll, R.id.autoCompleteTextView2ShowAll,
            R.id.autoCompleteTextView3ShowAll, R.id.autoCompleteTextView4ShowAll, R.id.autoCompleteTextView5ShowAll};

    private MainActivity mMain;
    /**
     * This is set by started() and read by finish(), so finish() must follow a started() call for
     * the same screen.
     */
    private Intent mRequest;

    @Before
    public void setUp() throws Exception {
        Restart.app();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Navigation item 1 is the New Group tab.
        mMain.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String field(int id) {
        return ((EditText) mMain.findViewById(id)).getText().toString();
    }

    /** Starts the screen the last click asked for, as the system would. */
    private <T extends Activity> T started(Class<T> cls) {
        // This takes the next activity that MainActivity started for a result and asserts that it
        // is the expected screen before building it from the same intent.
        ShadowActivity.IntentForResult next = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        mRequest = next.intent;
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    private BulletLookupActivity openLookup() {
        mMain.findViewById(R.id.lookupBulletButton).performClick();
        return started(BulletLookupActivity.class);
    }

    /** Opens row n's full list with its button and taps item in it. */
    private static void pick(Activity lookup, int n, String item) {
        lookup.findViewById(SHOW_ALL[n]).performClick();
        idle();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Items must be populated before the click; otherwise the popup's list has no child views
        // to click.
        shadowOf(list).populateItems();
        // The position comes from the AutoCompleteTextView's own adapter, which the popup shows,
        // so it is the same index the popup uses.
        int i = Arrays.asList(listed(lookup, n)).indexOf(item);
        assertTrue(item + " is not listed", i >= 0);
        shadowOf(list).performItemClick(i);
        idle();
    }

    private static String[] listed(Activity lookup, int n) {
        ListAdapter items = ((AutoCompleteTextView) lookup.findViewById(FIELDS[n])).getAdapter();
        String[] result = new String[items.getCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) items.getItem(i);
        return result;
    }

    /** Clicks a button that ends the screen and hands its result back to New Group. */
    private void finish(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        // Robolectric does not return results on its own. This passes the result code and intent
        // the screen set back to MainActivity under the recorded request, and idle() runs whatever
        // that posts.
        shadowOf(mMain).receiveResult(mRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Items fill rows 0, 1, 2 and so on. Passing fewer than five leaves the later rows unpicked.
     */
    private void pickBullet(BulletLookupActivity lookup, String... items) {
        for (int n = 0; n < items.length; n++)
            pick(lookup, n, items[n]);
    }

    @Test
    public void lookupFillsNewGroup() {
        BulletLookupActivity lookup = openLookup();
        pickBullet(lookup, "Sierra", "0.308", "HPBT MatchKing", "155.00", "1.185");
        finish(lookup, R.id.OK);

        // The description is manufacturer plus caliber, the notes hold all five picked values, and
        // the 0.504 coefficient comes from the matched table entry.
        assertEquals("Sierra 0.308", field(R.id.new_group_description));
        assertEquals("Sierra 0.308 HPBT MatchKing 155.00 1.185", field(R.id.new_group_notes1));
        assertEquals("155.00", field(R.id.new_group_weight));
        assertEquals("0.504", field(R.id.new_group_ballistic_coefficient));
    }

    @Test
    public void editingAPickedRowTakesTheButtonsBack() {
        BulletLookupActivity lookup = openLookup();
        pickBullet(lookup, "Sierra", "0.308", "HPBT MatchKing", "155.00", "1.185");
        ((EditText) lookup.findViewById(FIELDS[4])).setText("1.18");
        // Length text of "1.18" matches no listed value, so OK turns off until "1.185" is picked
        // again.
        assertFalse(lookup.findViewById(R.id.OK).isEnabled());
        pick(lookup, 4, "1.185");
        assertTrue(lookup.findViewById(R.id.OK).isEnabled());
        ((EditText) lookup.findViewById(FIELDS[2])).setText("HPBT");
        // Editing the type row also disables createNewFrom, not just OK.
        assertFalse(lookup.findViewById(R.id.OK).isEnabled());
        assertFalse(lookup.findViewById(R.id.createNewFrom).isEnabled());
    }

    @Test
    public void createNewFromAddsAnEntryTheLookupFindsAgain() {
        BulletLookupActivity lookup = openLookup();
        // Only four rows are picked and length is left empty, yet createNewFrom can still end the
        // screen.
        pickBullet(lookup, "Hornady", "0.264", "ELD Match", "140.00");
        finish(lookup, R.id.createNewFrom);

        CreateBulletActivity create = started(CreateBulletActivity.class);
        assertEquals("Hornady", ((EditText) create.findViewById(R.id.new_manufacturer)).getText().toString());
        assertEquals("0.264", ((EditText) create.findViewById(R.id.new_caliber)).getText().toString());
        assertEquals("ELD Match", ((EditText) create.findViewById(R.id.new_type)).getText().toString());
        // The picked entry's coefficient, 0.646, is carried into the Create Bullet form.
        assertEquals("0.646", ((EditText) create.findViewById(R.id.new_coeff)).getText().toString());
        ((EditText) create.findViewById(R.id.new_weight)).setText("147");
        finish(create, R.id.Create_Bullet);

        assertEquals("Hornady 0.264", field(R.id.new_group_description));
        // The typed weight "147" comes back formatted to two decimals.
        assertEquals("147.00", field(R.id.new_group_weight));
        assertEquals("0.646", field(R.id.new_group_ballistic_coefficient));

        lookup = openLookup();
        pickBullet(lookup, "Hornady", "0.264", "ELD Match");
        // The new entry now sits in the weight list, sorted, beside the existing 140.00.
        assertArrayEquals(new String[] {"140.00", "147.00"}, listed(lookup, 3));
    }

    @Test
    public void cancelShowsActionCancelled() {
        finish(openLookup(), R.id.Cancel);
        // A Cancel result makes New Group show this toast.
        assertEquals("Action cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCreateBulletFormGivesAnUndefinedEntry() {
        finish(openLookup(), R.id.createNew);
        // Nothing is typed, so the empty form creates manufacturer UNDEFINED, caliber 0, weight
        // 0.00 and coefficient 0.000.
        finish(started(CreateBulletActivity.class), R.id.Create_Bullet);

        assertEquals("UNDEFINED 0", field(R.id.new_group_description));
        assertEquals("0.00", field(R.id.new_group_weight));
        assertEquals("0.000", field(R.id.new_group_ballistic_coefficient));
        // The new manufacturer is added to the list and sorts after the others.
        assertArrayEquals(new String[] {"Berger", "Hornady", "Nosler", "Sierra", "UNDEFINED"}, listed(openLookup(), 0));
    }
}
