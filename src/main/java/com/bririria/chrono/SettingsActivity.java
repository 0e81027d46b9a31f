package com.bririria.chrono;

import android.support.v4.app.Fragment;

/**
 * Hosts SettingsFragment; its parent in the manifest is the main activity, so Up shows.
 */
public class SettingsActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new SettingsFragment();
	}
}
