/*
 * Checks the launcher's first fragment: the licence on a fresh install with start-up state ready,
 * and the feed once an MSISDN is stored.
 */
package com.obberix.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.support.v4.app.Fragment;

/** The launcher on a fresh install and once activated. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Fragment start() {
		// setup runs the activity through create, start and resume, so the container already holds
		// its fragment.
		ShekoMakoActivity activity = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void freshInstallShowsLicence() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GlobalVariables);
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(Commons.SharedPrefExist(app, "soundSticker"));
		assertTrue(start() instanceof LicenseFragment);
	}

	@Test
	public void activatedShowsFeed() {
		// A stored MSISDN alone is what the launcher treats as activated, and commit writes it
		// before the activity starts.
		Commons.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Commons.PROPERTY_MSISDN, "4915112345678").commit();
		assertTrue(start() instanceof ShekoMakoFragment);
	}
}
