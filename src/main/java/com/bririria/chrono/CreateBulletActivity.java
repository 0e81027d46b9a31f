/*
 * Supplies a new CreateBulletFragment as the fragment this activity hosts.
 */
package com.bririria.chrono;

import android.support.v4.app.Fragment;

public class CreateBulletActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new CreateBulletFragment();
    }
}
