/*
 * Hosts DragAndDrawFragment with the intent's image path and orientation; a missing orientation
 * becomes 0.
 */
package com.bririria.chrono;

import android.support.v4.app.Fragment;

public class DragAndDrawActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		return DragAndDrawFragment.newInstance(
			getIntent().getStringExtra(DragAndDrawFragment.EXTRA_IMAGE_PATH),
			getIntent().getIntExtra(DragAndDrawFragment.EXTRA_IMAGE_ORIENTATION, 0));
	}
}
