package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.obberix.android.runnables.RegisterUser;
import com.obberix.android.runnables.SendForSms;

import server.Backend;

/** The host for the job tests: the backend stand-in runs for each test; background jobs are waited for. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected GlobalVariables app;

	@Before
	public void startBackend() throws Exception {
		Backend.start();
		app = (GlobalVariables) RuntimeEnvironment.getApplication();
		java.lang.reflect.Field db = DBHelper.class.getDeclaredField("sInstance"); // each test is a fresh install
		db.setAccessible(true);
		db.set(null, null);
	}

	@After
	public void stopBackend() {
		Backend.stop();
	}

	/** Runs the main looper while the app's threads work, until the condition holds (20 s at most). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Activates this phone as the app does: SendForSms, then RegisterUser with the code the server texted. */
	protected void activate(String countryCode, String number) {
		new SendForSms(countryCode, number, app, false, false).run();
		new RegisterUser(Backend.smsCode(countryCode + number), app).run();
		assertEquals(countryCode + number, Commons.getMsisdn(app));
	}
}
