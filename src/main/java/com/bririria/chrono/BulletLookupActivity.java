/*
 * Supplies a new BulletLookupFragment through createFragment, logging a debug message each time
 * one is made.
 */
package com.bririria.chrono;

import android.support.v4.app.Fragment;
import android.util.Log;

public class BulletLookupActivity extends SingleFragmentActivity {

    private static final String TAG = "BulletLookupActivity";

    @Override
    protected Fragment createFragment() {
        Log.d(TAG, "createFragment() called.");
        return new BulletLookupFragment();
    }
}
