package com.bririria.chrono;

import android.support.v4.app.Fragment;

/**
 * Hosts SavedTemplatesFragment; the picked template's id comes back as the result.
 */
public class SavedTemplatesActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new SavedTemplatesFragment();
	}
}
