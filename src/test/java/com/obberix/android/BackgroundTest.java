/*
 * Checks two background behaviours of an activated phone, with the phone book, services and
 * network handled by PhoneTestBase. Registration starts InstallationProgress twice, once to show
 * the "Installing..." foreground notification and once to stop it, and a restart with a null
 * intent must also stop it. Posts and comments saved while offline count as unsent, through
 * unsent, until a connectivity broadcast and runServices send them all. Ann then receives one push
 * for each.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obberix.android.runnables.SendCommentRunnable;
import com.obberix.android.runnables.SendPostRunnable;

import server.Backend;

/** The installing notification, and re-sending when the network is back. */
public class BackgroundTest extends PhoneTestBase {

	@Test
	public void registrationShowsInstallingAndStopsIt() throws Exception {
		activate(CC, ME.substring(2));
		// The first start of the service must carry the start action.
		Intent start = nextStarted(InstallationProgress.class);
		assertEquals(InstallationProgress.INSTALL_PROGRESS_START, start.getAction());
		InstallationProgress service = Robolectric.buildService(InstallationProgress.class, start).create().startCommand(0, 1).get();
		assertEquals("Installing...", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
		// The second start the app issued, handed in with a later start id, ends both the
		// foreground state and the service.
		service.onStartCommand(nextStarted(InstallationProgress.class), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// restarted by the system after it was killed: no intent
		service = Robolectric.buildService(InstallationProgress.class).create().get();
		// A system restart passes a null intent with the retry flag, and the service must stop
		// itself rather than fail on that intent.
		service.onStartCommand(null, Service.START_FLAG_RETRY, 3);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private int unsent() {
		// Counts rows whose not_sent_yet is 0, which these tests treat as waiting to be sent,
		// across both posts and comments.
		return rows("select _id from feed where not_sent_yet = 0").size() + rows("select _id from comments where not_sent_yet = 0").size();
	}

	@Test
	public void networkBackResendsPostsAndComments() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		int cid = ann.post("hello", null, ME);
		// Ann's post has to reach this phone before a comment can be sent on its cid.
		deliverPushes();
		network(false);
		new SendPostRunnable(new PostObject(app, new HashSet<String>(), new HashSet<String>(Arrays.asList(ann.msisdn)),
				"offline post", null, 2, 0, null)).run();
		new SendCommentRunnable(new CommentObj(String.valueOf(cid), ann.msisdn, 0, "offline comment", app, null)).run();
		// Stored directly as unsent with no media list, so even a post whose image is missing has
		// to be resent.
		DBHelper.getInstance(app).newSaveFeed(null, ME, "image gone", null, 1, "{\"msisdns\":[\"" + ann.msisdn + "\"]}", null, 0, 1, "", "u1");
		// One post, one comment and the stored row make three unsent items.
		assertEquals(3, unsent());
		network(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runServices();
		assertEquals(0, unsent());
		// Ann gets one push for each of the three, which shows they were sent to the server and
		// not just marked as sent.
		assertEquals(3, Backend.takePushes(ann.msisdn).size());
	}
}
