package com.bririria.chrono;

import android.support.v4.app.Fragment;

/**
 * Hosts SavedGroupFragment for the group whose id is in the intent. Back while editing asks to
 * commit first.
 */
public class SavedGroupActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new SavedGroupFragment();
	}

	@Override
	public void onBackPressed()
	{
		SavedGroupFragment fragment = (SavedGroupFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (fragment != null && fragment.shouldCommit())
			fragment.commitEdit();
		else
			super.onBackPressed();
	}
}
