/*
 * Abstract base for the app's fragments: subclasses must supply reload, back presses are allowed
 * by default and the other hooks do nothing.
 */
package com.norvavik.dalratix;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

	public abstract void reload();
	
	public boolean allowBackPressed() {
	    Log.d("-- BaseFragment.allowBackPressed");
		return true;
	}
	
	public void onBackPressed() {
	}
	
	public void onMenuPressed() {
	}
	
	public void updatePlayback() {
	}
	
	public void redrawData() {
	}
}
