package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.obberix.android.runnables.SendPostRunnable;

import server.Backend;

/** J14: a failed download fetched again, a failed video sent again, from their cards in the feed. */
public class MediaRecoveryTest extends PhoneTestBase {

	private File file(String name) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		out.close();
		return f;
	}

	private Feed row(String text) {
		DBHelper.FeedCursor c = DBHelper.getInstance(app).queryFeed();
		Feed f = null;
		while (c.moveToNext())
			if (c.getFeed().getText().equals(text))
				f = c.getFeed();
		c.close();
		return f;
	}

	private View card(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (row(text).getId() == ((DBHelper.FeedCursor) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getFeed().getId())
				return list.getChildAt(i);
		throw new AssertionError(text);
	}

	@Test
	public void failedDownloadAndFailedVideoAreRecoveredFromTheirCards() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		ann.post("picture", file("sent.jpg"), ME);
		File video = file("clip.mp4");
		// the phone's video decoder
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 9, "1000");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 18, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 19, "48");
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		network(false);
		deliverPushes();
		new SendPostRunnable(new PostObject(app, new HashSet<String>(), new HashSet<String>(Arrays.asList(ann.msisdn)),
				"video", video.getPath(), 0, 0, null)).run();
		network(true);
		assertEquals(7, row("picture").getNotSentYet());
		assertEquals(3, row("video").getNotSentYet());

		ListView list = (ListView) Robolectric.buildActivity(ShekoMakoActivity.class).setup().get().findViewById(android.R.id.list);
		card(list, "picture").findViewById(R.id.feedDownloadButton).performClick();
		waitFor("the download", () -> row("picture").getNotSentYet() == 2);
		assertEquals(5, new File(new JSONArray(row("picture").getMediaURL()).getString(0)).length());
		card(list, "video").findViewById(R.id.feedRetryButton).performClick();
		waitFor("the upload", () -> row("video").getNotSentYet() == 1);
		assertTrue(Backend.takePushes(ann.msisdn).get(0).get("post").contains("vid_url\":\"https"));
	}
}
