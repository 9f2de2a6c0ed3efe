package com.obberix.android;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The launcher: the feed once the app is confirmed, else the licence screen, which leads to login
 * and activation by itself.
 */
public class ShekoMakoActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return Commons.AppConfirmed(this) ? new ShekoMakoFragment() : new LicenseFragment();
	}

	// The installing notification brings this screen back (SINGLE_TOP); once the app is confirmed
	// it shows the feed.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		FragmentManager fm = getSupportFragmentManager();
		if (Commons.AppConfirmed(this) && !(fm.findFragmentById(R.id.fragmentContainer) instanceof ShekoMakoFragment))
			fm.beginTransaction().replace(R.id.fragmentContainer, new ShekoMakoFragment()).commit();
	}
}
