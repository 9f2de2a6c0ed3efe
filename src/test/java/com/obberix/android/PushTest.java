/*
 * Each test activates the phone, lets a Peer act on the backend and delivers the resulting pushes.
 * It then checks the local feed, the latest notification and the server.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import server.Backend;

/** The server's pushes reach the phone through GcmBroadcastReceiver. */
public class PushTest extends PhoneTestBase {

	@Test
	public void newPostIsStoredWithItsImageNotifiedAndConfirmed() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		// The image has 5 bytes, so the later length check shows it was saved whole at the path in
		// the post's media URL.
		ann.post("hello", file("sent.jpg", 5), ME);
		deliverPushes();
		assertEquals(5, new File(new JSONArray(feed("hello").getMediaURL()).getString(0)).length());
		assertTrue(notice().endsWith("hello"));
		// No posts are left on the server for this phone, so delivery was acknowledged.
		JSONObject left = new JSONObject(Peer.call("posts/getall/" + ME, null, "token", Commons.getToken(app)));
		assertEquals(0, left.getJSONArray("feed").length());
	}

	@Test
	public void commentsCountAndNotifyOrPlayTheStickerInTheOpenPost() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		int cid = ann.post("hello", null, ME);
		deliverPushes();
		ann.comment(cid, "nice", false);
		deliverPushes();
		// The comment is counted on the post as one waiting item.
		assertEquals(1, feed("hello").getWaiting());
		assertTrue(notice().endsWith("nice"));
		// Opens the post on its own so that the next comment arrives while it is showing.
		Robolectric.buildActivity(SingleFragmentActivityTmp.class,
				new Intent(app, SingleFragmentActivityTmp.class).putExtra("SingleShekoFragment.feed", feed("hello"))).setup();
		// the phone's media decoder gives the sound's length
		DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
		// Every file descriptor resolves to "sound", so any sound the app opens reports 300 ms.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("sound"), MediaMetadataRetriever.METADATA_KEY_DURATION, "300");
		ann.comment(cid, "emoji://en_hello;", true);
		deliverPushes();
		assertTrue(shadowOf(Commons.soundPool).wasResourcePlayed(R.raw.en_hello));
		// The latest notice still ends with the earlier comment, so the sticker in the open post
		// was played rather than announced.
		assertTrue(notice().endsWith("nice"));
	}

	@Test
	public void joinedContactIsAnnouncedAndMissedPushesAreSynced() throws Exception {
		contacts.put(1, "Ann", "0151 22222222");
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		deliverPushes();
		assertEquals(Collections.singletonList("Ann " + app.getString(R.string.user_got_taza)), rows("select caption from feed where msisdn = 2"));
		assertEquals("Ann", DBHelper.getInstance(app).getMeTheDisplayName(ann.msisdn));
		assertEquals("Ann \njoined Taza", notice());
		ann.post("lost", null, ME);
		// Drops the post's push, so only a sync can bring the post in.
		Backend.takePushes(ME);
		push(Collections.singletonMap("action", "SYNC_FEED"));
		assertNotNull(feed("lost"));
		ann.post("dropped", null, ME);
		Backend.takePushes(ME);
		// The message type is read from this extra, so the app takes the deleted-messages path and
		// must still recover the post from the server.
		push(Collections.singletonMap("message_type", "deleted_messages"));
		assertNotNull(feed("dropped"));
	}
}
