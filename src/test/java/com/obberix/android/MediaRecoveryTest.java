/*
 * Recovers failed media from cards in ShekoMakoActivity. A picture download that failed while
 * offline is fetched again. A failed video upload is retried through a proxy that never answers
 * and then cancelled. Finally it is retried through a throttling proxy, so the card's progress bar
 * and the upload notification can be checked mid-transfer. card finds a feed row's view by
 * matching feed ids. The proxies are installed through the https.proxyHost and https.proxyPort
 * system properties, which redirect later HTTPS connections that use the JVM's default proxy
 * selection.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obberix.android.runnables.SendPostRunnable;

import server.Backend;

/** From their cards in the feed, a failed download fetched again, a failed video's resend cancelled, then sent with its progress shown. */
public class MediaRecoveryTest extends PhoneTestBase {

	/**
	 * Scans every adapter position for the row whose id matches feed(text), scrolls to it and
	 * idles the looper so its view exists, then turns the position into a child index. Throws
	 * AssertionError naming the text when no row matches.
	 */
	private View card(ListView list, String text) {
		for (int p = 0; p < list.getCount(); p++)
			if (((DBHelper.FeedCursor) list.getItemAtPosition(p)).getFeed().getId() == feed(text).getId()) {
				list.setSelection(p);
				shadowOf(Looper.getMainLooper()).idle();
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		throw new AssertionError(text);
	}

	/**
	 * A network whose uploads wait until let through, then stall after the first megabyte until let go. Its small fixed
	 * receive buffer keeps the kernel from taking in the rest of the clip while it stalls.
	 */
	private ServerSocket slowNetwork(CountDownLatch through, CountDownLatch go) throws Exception {
		// The receive buffer is set before bind so that the 64 KiB size (1 << 16) applies to the
		// accepted socket as well.
		ServerSocket proxy = new ServerSocket();
		proxy.setReceiveBufferSize(1 << 16);
		// Port 0 takes any free loopback port, and the backlog is 5.
		proxy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		Thread t = new Thread(() -> {
			try {
				Socket phone = proxy.accept(), server = new Socket("127.0.0.1", 443);
				InputStream in = phone.getInputStream();
				// Reads byte by byte until the blank line that ends the CONNECT request's headers.
				// A byte that breaks the \r\n\r\n sequence resets n to 0.
				for (int n = 0; n < 4;)
					n = in.read() == "\r\n\r\n".charAt(n) ? n + 1 : 0;
				// Answering 200 opens the tunnel so the client starts TLS through it. The target
				// named in the request is never read.
				phone.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				// Bytes from the server flow freely on a daemon thread, so the handshake and the
				// replies are never held back by the latches.
				Thread back = new Thread(() -> pipe(server, phone, Long.MAX_VALUE));
				back.setDaemon(true);
				back.start();
				// Bytes from the phone wait for through, then at most about 1 MiB passes before
				// the proxy waits for go. pipe checks its limit only before each read, so it can
				// overshoot by less than one 8192-byte buffer.
				through.await();
				pipe(phone, server, 1 << 20);
				go.await();
				pipe(phone, server, Long.MAX_VALUE);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		return proxy;
	}

	/**
	 * Copies until end of stream, a read error, or limit bytes. Errors are swallowed, so a closed
	 * socket simply ends the copy.
	 */
	private static void pipe(Socket from, Socket to, long limit) {
		try {
			byte[] b = new byte[8192];
			for (int n; limit > 0 && (n = from.getInputStream().read(b)) > 0; limit -= n)
				to.getOutputStream().write(b, 0, n);
		} catch (IOException e) {
		}
	}

	private boolean visible(ListView list, int button) {
		return card(list, "video").findViewById(button).getVisibility() == View.VISIBLE;
	}

	@Test
	public void closedFeedTakesNoMoreProgress() throws Exception {
		activate(CC, ME.substring(2));
		// An own row whose text is "video" lets card find it. The returned row id is the one the
		// broadcast names.
		long row = DBHelper.getInstance(app).newSaveFeed(null, ME, "video", "", 1, "{}", null, 4, 0, "", "");
		ActivityController<ShekoMakoActivity> feed = Robolectric.buildActivity(ShekoMakoActivity.class).setup();
		ListView list = (ListView) feed.get().findViewById(android.R.id.list);
		waitFor("the card", () -> list.getChildCount() > 0);
		feed.pause().stop().destroy();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NotificationService.PROGRESS_UPDATE_ACTION).putExtra("rowId", row).putExtra("progress", 10));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failedDownloadAndFailedVideoAreRecoveredFromTheirCards() throws Exception {
		activate(CC, ME.substring(2));
		Peer ann = new Peer("15122222222", ME);
		ann.post("picture", file("sent.jpg", 5), ME);
		// 12 MiB (12 << 20), so the 1 MiB let through by slowNetwork leaves most of the clip
		// unsent while the upload stalls.
		File video = file("clip.mp4", 12 << 20);
		// the phone's video decoder
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 9, "1000");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 18, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 19, "48");
		// The frame sits at 500000 microseconds, halfway through the 1000 ms duration registered
		// under key 9.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The incoming picture and the outgoing video are both handled offline, so both fail: the
		// picture row at not-sent-yet 7 and the video at 3.
		network(false);
		deliverPushes();
		new SendPostRunnable(new PostObject(app, new HashSet<String>(), new HashSet<String>(Arrays.asList(ann.msisdn)),
				"video", video.getPath(), 0, 0, null)).run();
		network(true);
		assertEquals(7, feed("picture").getNotSentYet());
		assertEquals(3, feed("video").getNotSentYet());

		ListView list = (ListView) Robolectric.buildActivity(ShekoMakoActivity.class).setup().get().findViewById(android.R.id.list);
		// The download button fetches the picture again. Success is not-sent-yet 2 and a local
		// 5-byte file in the first media slot.
		card(list, "picture").findViewById(R.id.feedDownloadButton).performClick();
		waitFor("the download", () -> feed("picture").getNotSentYet() == 2);
		assertEquals(5, new File(new JSONArray(feed("picture").getMediaURL()).getString(0)).length());
		// Connections queue in the backlog but are never accepted, so the upload hangs until it is
		// cancelled.
		ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()); // a network that never answers
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(stalled.getLocalPort()));
		card(list, "video").findViewById(R.id.feedRetryButton).performClick();
		long id = feed("video").getId();
		// Cancel is tried only once the executor holds the upload and the card shows its cancel
		// button.
		waitFor("the upload to start", () -> TazaThreadPoolExecutor.getInstance().getHttpFromMap(id) != null && visible(list, R.id.feedCancelRequest));
		card(list, "video").findViewById(R.id.feedCancelRequest).performClick();
		// Cancelling returns the row to 3 and brings back the retry button.
		waitFor("the cancel", () -> feed("video").getNotSentYet() == 3 && visible(list, R.id.feedRetryButton));
		stalled.close();

		runServices();
		// through holds the upload until the card shows it as uploading. go releases the rest only
		// after the progress and the notification have been checked.
		CountDownLatch through = new CountDownLatch(1), go = new CountDownLatch(1);
		ServerSocket proxy = slowNetwork(through, go);
		card(list, "video").findViewById(R.id.feedRetryButton).performClick();
		waitFor("the uploading card", () -> visible(list, R.id.feedCancelRequest));
		through.countDown();
		// The card's tag is its ProgressBar. Nonzero progress shows the first megabyte has gone
		// out.
		waitFor("the upload to stall", () -> ((ProgressBar) card(list, "video").getTag()).getProgress() > 0);
		Notification uploading = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		assertEquals("Uploading...", shadowOf(uploading).getContentText());
		go.countDown();
		// Not-sent-yet 1 marks the finished upload, and Ann's push must then carry an https
		// vid_url.
		waitFor("the upload", () -> feed("video").getNotSentYet() == 1);
		proxy.close();
		assertTrue(Backend.takePushes(ann.msisdn).get(0).get("post").contains("vid_url\":\"https"));
	}
}
