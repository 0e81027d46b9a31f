/*
 * Declares view lifecycle hooks that HomeFragment implements alongside Android's callbacks.
 */
package com.bririria.chrono;

import android.view.View;

public interface IIOSFragment
{
	public void viewDidLoad(View parent);

	public void viewWillAppear();
	
	public void viewDidAppear();
	
	public void viewWillDisappear();
	
	public void viewDidDisappear();

}
