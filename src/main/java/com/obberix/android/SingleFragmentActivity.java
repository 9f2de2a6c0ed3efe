/*
 * Gives subclasses an activity whose layout holds a single fragment, supplied by createFragment.
 */
package com.obberix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Hosts one fragment in activity_fragment; a restored activity keeps the fragment it had.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change or a process restore, the fragment manager has already
		// re-added the old fragment to fragmentContainer. So createFragment runs only on a fresh
		// start, and no second copy is stacked on top.
		if (fm.findFragmentById(R.id.fragmentContainer) == null)
			fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
	}
}
