/*
 * Hosts an ImageFragment built from the launching intent's path, orientation, bounds, measurement
 * and point extras; orientation defaults to 0 when that extra is absent.
 */
package com.bririria.chrono;

import android.support.v4.app.Fragment;

public class ImageActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		return ImageFragment.newInstance(
			getIntent().getStringExtra(ImageFragment.EXTRA_IMAGE_PATH),
			getIntent().getIntExtra(ImageFragment.EXTRA_IMAGE_ORIENTATION, 0),
			getIntent().getIntArrayExtra(ImageFragment.EXTRA_IMAGE_BOUNDS),
			getIntent().getIntArrayExtra(ImageFragment.EXTRA_MEASUREMENT),
			getIntent().getIntArrayExtra(ImageFragment.EXTRA_POINTS));
	}
}
