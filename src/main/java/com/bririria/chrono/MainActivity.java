/*
 * Keeps tabs and pager in step both ways: a tab tap moves the pager, and a swipe selects the tab,
 * which runs onTabSelected. mFragments records each page's fragment as the adapter makes or
 * restores it, and mSelected the page last reported, so onTabSelected can tell the old page it
 * disappeared and the new one it appeared. Permissions are asked for at creation, and the service
 * starts whether or not they are granted.
 */
package com.bririria.chrono;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * The launcher: three action-bar tabs, Home, New Group and Saved Groups, over a ViewPager that
 * keeps all three fragments alive. Switching tabs calls the IIOSFragment hooks, and the
 * chronograph input service is started here.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener
{
	/**
	 * Request code for the permission request made in onCreate.
	 */
	private static final int PERMISSIONS_REQUEST = 1;

	private ViewPager mViewPager;
	/**
	 * Indexed by page; an entry stays null until that page's fragment exists.
	 */
	private Fragment[] mFragments = new Fragment[3];
	/**
	 * Starts at 0, the pager's first page. Selecting the tab at mSelected only moves the pager and
	 * calls neither hook.
	 */
	private int mSelected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager)findViewById(R.id.pager);
		// A limit of 2 with 3 pages keeps every page's fragment alive, so entries in mFragments
		// are not destroyed by swiping.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
			{
				@Override
				public Fragment getItem(int position)
				{
					// Positions run 0 to 2 because of getCount, so default means position 2.
					switch(position)
					{
						case 0:
							return HomeFragment.createInstance();
						case 1:
							return NewGroupFragment.createInstance();
						default:
							return SavedGroupsFragment.createInstance();
					}
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position)
				{
					// Also returns the fragment the system restored, so the hooks reach it.
					mFragments[position] = (Fragment)super.instantiateItem(container, position);
					return mFragments[position];
				}

				@Override
				public int getCount()
				{
					// The page count is the array length, 3, so the two cannot disagree.
					return mFragments.length;
				}
			});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					// Selecting the tab runs onTabSelected, so a swipe fires the same hooks as a
					// tap.
					actionBar.setSelectedNavigationItem(position);
				}
			});

		actionBar.addTab(actionBar.newTab().setText(R.string.title_section1).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section2).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_section3).setTabListener(this));

		// The jack, the target photo and the exports into Downloads need these at run time.
		String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// The first missing permission triggers one request for the whole array, then the loop
		// stops.
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
				break;
			}
		}
		// If the service is already running, this does not start a second copy.
		startService(new Intent(this, SerialInputService.class));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// New Group asks for the location when Lat/Long is chosen; once granted, it registers.
		if (requestCode != PERMISSIONS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
			&& mFragments[1] instanceof NewGroupFragment)
			((NewGroupFragment)mFragments[1]).setLocationServices();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		int position = tab.getPosition();
		// The pager moves before the early return, so a repeated selection still shows the page.
		mViewPager.setCurrentItem(position);
		if (position == mSelected)
			return;

		// The old page hears viewDidDisappear before the new one hears viewDidAppear; instanceof
		// is false for a null entry, so pages not yet made are skipped.
		if (mFragments[mSelected] instanceof IIOSFragment)
			((IIOSFragment)mFragments[mSelected]).viewDidDisappear();
		mSelected = position;
		if (mFragments[position] instanceof IIOSFragment)
			((IIOSFragment)mFragments[position]).viewDidAppear();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Any other item is left to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
