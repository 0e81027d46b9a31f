/*
 * Checks how BulletLookupTable lists and looks up bullets, using six rows written to calibers.txt
 * in the app's private files before the table is first obtained. The rows cover these cases: a
 * duplicate manufacturer, an empty type, two rows that differ only in ballistic coefficient, and
 * two lengths given out of order. Each test queries the table through its cascading manufacturer,
 * caliber, type, weight and length lookups.
 */
package com.bririria.chrono;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The lookup rules of BulletLookupTable over a calibers.txt written before first use.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletLookupTableTest {

    private BulletLookupTable mTable;

    /**
     * The format string repeats weight twice and bc four times, fills fixed zeros and a trailing
     * 1, and ends with a newline. Split on commas, the parts are caliber, manufacturer, type,
     * weight, weight, length, "0", then bc, so index 7 holds the first ballistic coefficient.
     */
    static String line(String caliber, String manufacturer, String type, String weight, String length, String bc) {
        return String.format("%s,%s,%s,%s,%s,%s,0,%s,%s,%s,%s,0,0,0,0,1\n",
                caliber, manufacturer, type, weight, weight, length, bc, bc, bc, bc);
    }

    @Before
    public void setUp() throws Exception {
        Restart.app();
        Context context = RuntimeEnvironment.getApplication();
        // The file is written and closed before BulletLookupTable.get is called, so the table is
        // built from these six rows.
        OutputStream out = context.openFileOutput("calibers.txt", Context.MODE_PRIVATE);
        out.write((line("0.308", "Zeta", "FMJ", "150.00", "1.100", "0.400")
                + line("0.224", "Alpha", "", "55.00", "0.700", "0.250")
                + line("0.308", "Alpha", "FMJ", "150.00", "1.100", "0.410")
                + line("0.308", "Alpha", "FMJ", "150.00", "1.100", "0.420")
                + line("0.308", "Alpha", "FMJ", "150.00", "1.050", "0.430")
                + line("0.224", "Alpha", "FMJ", "62.00", "0.900", "0.300")).getBytes());
        out.close();
        mTable = BulletLookupTable.get(context);
    }

    @Test
    public void emptyTypeIsListedAndLookedUpAsUndefined() {
        // The 0.224 Alpha 55.00 row has an empty type. It is listed as UNDEFINED, which sorts
        // after FMJ, and the same name is then accepted as the type key by the later lookups.
        assertArrayEquals(new String[] {"FMJ", "UNDEFINED"}, mTable.GetArrayOfTypesFor("Alpha", "0.224"));
        assertArrayEquals(new String[] {"55.00"}, mTable.GetArrayOfWeightsFor("Alpha", "0.224", "UNDEFINED"));
        assertArrayEquals(new String[] {"0.700"}, mTable.GetArrayOfLengthsFor("Alpha", "0.224", "UNDEFINED", "55.00"));
        assertEquals("0.250", mTable.getEntryAsPartsFor("Alpha", "0.224", "UNDEFINED", "55.00", "0.700")[7]);
    }

    @Test
    public void listsAreUniqueAndSorted() {
        // Alpha occurs in five rows but is listed once. Zeta is first in the file but sorts after
        // Alpha.
        assertArrayEquals(new String[] {"Alpha", "Zeta"}, mTable.GetArrayOfManufacturers());
        assertArrayEquals(new String[] {"0.224", "0.308"}, mTable.GetArrayOfCalibersFor("Alpha"));
        assertArrayEquals(new String[] {"150.00"}, mTable.GetArrayOfWeightsFor("Alpha", "0.308", "FMJ"));
        // The 1.050 row follows the two 1.100 rows in the file but is listed first.
        assertArrayEquals(new String[] {"1.050", "1.100"}, mTable.GetArrayOfLengthsFor("Alpha", "0.308", "FMJ", "150.00"));
    }

    @Test
    public void firstMatchWinsUnlessTheCoefficientIsGiven() {
        // Two rows match Alpha 0.308 FMJ 150.00 1.100, with coefficients 0.410 and 0.420. Without
        // a coefficient the earlier row is returned; passing 0.420 selects the later one.
        assertEquals("0.410", mTable.getEntryAsPartsFor("Alpha", "0.308", "FMJ", "150.00", "1.100")[7]);
        assertEquals("0.420", mTable.getEntryAsPartsFor("Alpha", "0.308", "FMJ", "150.00", "1.100", "0.420")[7]);
    }
}
