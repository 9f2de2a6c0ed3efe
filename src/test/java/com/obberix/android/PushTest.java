package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import server.Backend;

/** J32, J33, J34: pushes from the server reach the phone through GcmBroadcastReceiver. */
public class PushTest extends PhoneTestBase {

	private String notice() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	private Feed feed() {
		DBHelper.FeedCursor c = DBHelper.getInstance(app).queryFeed();
		assertTrue(c.moveToFirst());
		Feed f = c.getFeed();
		c.close();
		return f;
	}

	private List<String> texts() {
		List<String> l = new ArrayList<String>();
		for (DBHelper.FeedCursor c = DBHelper.getInstance(app).queryFeed(); c.moveToNext();)
			l.add(c.getFeed().getText());
		return l;
	}

	private String pending() throws Exception {
		return Peer.call("posts/getall/" + ME, null, "token", Commons.getToken(app));
	}

	@Test
	public void newPostIsStoredWithItsImageNotifiedAndConfirmed() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		File image = new File(app.getCacheDir(), "sent.jpg");
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		out.close();
		ann.post("hello", image, ME);
		deliverPushes();
		Feed f = feed();
		assertEquals("hello", f.getText());
		assertEquals(5, new File(new JSONArray(f.getMediaURL()).getString(0)).length());
		assertTrue(notice().endsWith("hello"));
		assertEquals(0, new JSONObject(pending()).getJSONArray("feed").length());
	}

	@Test
	public void commentsCountAndNotifyOrPlayTheStickerInTheOpenPost() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		int cid = ann.post("hello", null, ME);
		deliverPushes();
		ann.comment(cid, "nice", false);
		deliverPushes();
		assertEquals(1, feed().getWaiting());
		assertTrue(notice().endsWith("nice"));
		Robolectric.buildActivity(SingleFragmentActivityTmp.class,
				new Intent(app, SingleFragmentActivityTmp.class).putExtra("SingleShekoFragment.feed", feed())).setup();
		// the phone's media decoder gives the sound's length
		DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("sound"), MediaMetadataRetriever.METADATA_KEY_DURATION, "300");
		ann.comment(cid, "emoji://en_hello;", true);
		deliverPushes();
		assertTrue(shadowOf(Commons.soundPool).wasResourcePlayed(R.raw.en_hello));
		assertTrue(notice().endsWith("nice"));
	}

	@Test
	public void joinedContactIsAnnouncedAndMissedPushesAreSynced() throws Exception {
		contacts.put(1, "Ann", "0151 22222222");
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		deliverPushes();
		assertTrue(feed().getText().endsWith(app.getString(R.string.user_got_taza)));
		assertEquals("Ann", DBHelper.getInstance(app).getMeTheDisplayName(ann.msisdn));
		assertTrue(notice().endsWith("joined Taza"));
		ann.post("lost", null, ME);
		Backend.takePushes(ME);
		push(Collections.singletonMap("action", "SYNC_FEED"));
		assertTrue(texts().contains("lost"));
		ann.post("dropped", null, ME);
		Backend.takePushes(ME);
		push(Collections.singletonMap("message_type", "deleted_messages"));
		assertTrue(texts().contains("dropped"));
	}
}
