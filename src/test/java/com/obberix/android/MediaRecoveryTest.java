package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obberix.android.runnables.SendPostRunnable;

import server.Backend;

/** J14: from their cards in the feed, a failed download fetched again, a failed video sent again, an upload cancelled. */
public class MediaRecoveryTest extends PhoneTestBase {

	private View card(ListView list, String text) {
		for (int p = 0; p < list.getCount(); p++)
			if (((DBHelper.FeedCursor) list.getItemAtPosition(p)).getFeed().getId() == feed(text).getId()) {
				list.setSelection(p);
				shadowOf(Looper.getMainLooper()).idle();
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		throw new AssertionError(text);
	}

	private boolean visible(ListView list, int button) {
		return card(list, "video").findViewById(button).getVisibility() == View.VISIBLE;
	}

	@Test
	public void failedDownloadAndFailedVideoAreRecoveredFromTheirCards() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		ann.post("picture", file("sent.jpg", 5), ME);
		File video = file("clip.mp4", 5);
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
		assertEquals(7, feed("picture").getNotSentYet());
		assertEquals(3, feed("video").getNotSentYet());

		ListView list = (ListView) Robolectric.buildActivity(ShekoMakoActivity.class).setup().get().findViewById(android.R.id.list);
		card(list, "picture").findViewById(R.id.feedDownloadButton).performClick();
		waitFor("the download", () -> feed("picture").getNotSentYet() == 2);
		assertEquals(5, new File(new JSONArray(feed("picture").getMediaURL()).getString(0)).length());
		ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()); // a network that never answers
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(stalled.getLocalPort()));
		card(list, "video").findViewById(R.id.feedRetryButton).performClick();
		long id = feed("video").getId();
		waitFor("the upload to start", () -> TazaThreadPoolExecutor.getInstance().getHttpFromMap(id) != null && visible(list, R.id.feedCancelRequest));
		card(list, "video").findViewById(R.id.feedCancelRequest).performClick();
		waitFor("the cancel", () -> feed("video").getNotSentYet() == 3 && visible(list, R.id.feedRetryButton));
		stalled.close();
		network(true);
		card(list, "video").findViewById(R.id.feedRetryButton).performClick();
		waitFor("the upload", () -> feed("video").getNotSentYet() == 1);
		assertTrue(Backend.takePushes(ann.msisdn).get(0).get("post").contains("vid_url\":\"https"));
	}
}
