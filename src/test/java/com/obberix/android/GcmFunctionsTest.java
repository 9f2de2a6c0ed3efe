/*
 * Feeds JSON push payloads straight into GcmFunctions.handleGcmPost and handleGcmComment, then
 * checks the feed and comment rows and the latest notice they leave behind. Media comes from the
 * local Backend, so a URL it does not serve makes that download fail. Each payload is built by
 * item, and later steps depend on earlier ones: the comments on cid 5 need the post stored just
 * before them.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** The rules of GcmFunctions that the push jobs rest on. */
public class GcmFunctionsTest extends PhoneTestBase {
	private static final String WEB = "https://dc.backend.example/";
	/**
	 * Builds {key: {...}} with every field the handlers read set to a default, and with the bid
	 * equal to the cid. fields is read as name/value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String item(String key, int cid, Object... fields) throws Exception {
		JSONObject o = new JSONObject().put("cid", cid).put("msisdn", "4915122222222").put("comment_msisdn", "4915122222222")
				.put("bid", cid).put("text", "").put("ts", 100).put("json_permission", "{}")
				.put("img_url", "").put("vid_url", "").put("audio_url", "");
		// Pairs are applied after the defaults and replace them; for example ("text", "hi")
		// overwrites the empty text.
		for (int i = 0; i < fields.length; i += 2)
			o.put((String) fields[i], fields[i + 1]);
		return new JSONObject().put(key, o).toString();
	}

	@Test
	public void postMediaKindsAndFailedDownloads() throws Exception {
		GcmFunctions gcm = new GcmFunctions(app);
		Backend.serve("/a.jpg", "image/jpeg", new byte[]{1, 2});
		Backend.serve("/v.m4a", "audio/mp4", new byte[]{1, 2, 3});
		// One served image and one that is not served: expected media type 3 and not-sent-yet 7,
		// with the good image stored as a local 2-byte file and the failed one kept as its web URL
		// in the same position.
		gcm.handleGcmPost(item("post", 1, "img_url", new JSONArray().put(WEB + "a.jpg").put(WEB + "gone.jpg")), false);
		assertEquals(3, feed("1").getMediaType());
		assertEquals(7, feed("1").getNotSentYet());
		JSONArray paths = new JSONArray(feed("1").getMediaURL());
		assertEquals(2, new File(paths.getString(0)).length());
		assertEquals(WEB + "gone.jpg", paths.getString(1));
		// An image together with an audio URL is expected to give media type 6, and not-sent-yet 2
		// once both downloads succeed.
		gcm.handleGcmPost(item("post", 2, "img_url", new JSONArray().put(WEB + "a.jpg"), "audio_url", WEB + "v.m4a"), false);
		assertEquals(6, feed("2").getMediaType());
		assertEquals(2, feed("2").getNotSentYet());
		// A payload with no post member must add no row, so the count stays at the two posts
		// above.
		gcm.handleGcmPost("{\"nid\":3}", false);
		assertEquals(2, DBHelper.getInstance(app).queryFeed().getCount());
	}

	@Test
	public void commentsByKindAndWhereTheUserIs() throws Exception {
		GcmFunctions gcm = new GcmFunctions(app);
		Backend.serve("/c.jpg", "image/jpeg", new byte[]{1, 2});
		Backend.serve("/c.m4a", "audio/mp4", new byte[]{1, 2, 3});
		gcm.handleGcmPost(item("post", 5, "text", "hi"), false);
		assertTrue(notice().endsWith("hi"));
		// No post has cid 9, so this comment is expected to be stored nowhere.
		gcm.handleGcmComment(item("comment", 9, "text", "lost"), false);
		assertEquals(0, DBHelper.getInstance(app).enhancedQueryComment("9").getCount());
		gcm.handleGcmComment(item("comment", 5, "img_url", WEB + "c.jpg"), false);
		assertTrue(notice().endsWith("sent you a Taza image"));
		gcm.handleGcmComment(item("comment", 5, "text", "emoji://cat;", "bid", 2), false);
		assertTrue(notice().endsWith("sent you a Taza sticker"));
		gcm.handleGcmComment(item("comment", 5, "audio_url", WEB + "c.m4a", "bid", 3), false);
		assertTrue(notice().endsWith("sent you a Taza audio"));
		// The three comments on cid 5 made while the app is closed leave waiting at 3.
		assertEquals(3, feed("5").getWaiting());
		((GlobalVariables) app).setAppIsOpened(true);
		// With the app marked open, the comment still raises waiting to 4 but raises no notice, so
		// the latest notice is still the audio one.
		gcm.handleGcmComment(item("comment", 5, "text", "quiet", "bid", 4), false);
		assertEquals(4, feed("5").getWaiting());
		assertTrue(notice().endsWith("audio"));
		DBHelper.CommentsCursor c = DBHelper.getInstance(app).enhancedQueryComment("5");
		assertEquals(4, c.getCount());
		while (c.moveToNext() && c.getInt(c.getColumnIndex("media_type")) != 6);
		assertEquals(3, new File(c.getString(c.getColumnIndex("img_url"))).length());
		c.close();
	}
}
