package com.bririria.chrono;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts the single fragment returned by createFragment in R.id.fragmentContainer.
 */
public abstract class SingleFragmentActivity extends ActionBarActivity
{
	/**
	 * Called only when the container is empty, and it should return a new instance.
	 */
	protected abstract Fragment createFragment();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		// Lets have the container host a fragment. If the OS restarted us it
		// will retain the reference to the hosted fragment, however, it could
		// be missing the first time so check for null and add as needed.
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
		if(fragment == null)
		{
			fragment = createFragment();
			// Adding without the null check would stack a second copy on top of the fragment
			// restored after recreation.
			fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}
}
