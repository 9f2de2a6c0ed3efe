/*
 * Exercises NewPostAct end to end against the local Backend. The phone is activated with a friend
 * who first registered through the same server API. Posts are made either through the screen's
 * menu or directly with SendPostRunnable. Each result is read back from the push that Backend
 * holds for the friend, and from the newest own row in the feed table. Host answers queries for
 * the contacts and media authorities, and make builds real media files with the ffmpeg found on
 * PATH. record drives the sound mixer after moving a prepared file to where the recording is read.
 * phone must run before any post, because it registers the friend and activates the phone.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.obberix.android.exp.ExpActivity;
import com.obberix.android.gallery.pick.CustomGalleryActivity;
import com.obberix.android.runnables.SendPostRunnable;

import server.Backend;

/** NewPostAct, reached from the feed's menu, sends to a contact who has the app. */
public class NewPostTest extends AppTestBase {
	/**
	 * Kept without "+": Host adds the "+" for the phone book, while pushes are taken under this
	 * plain form.
	 */
	static final String FRIEND = "4915100000002";
	/**
	 * Static so that Host, which Robolectric creates, can read it. phone clears it at the start of
	 * each test.
	 */
	static final List<String> pictures = new ArrayList<String>();

	/** Host part: the phone book holds the friend; the media store holds the pictures. */
	public static class Host extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The media authority gets a single DATA column listing pictures. Any other authority gets
		 * the one friend contact.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			if (uri.getAuthority().equals("media")) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				for (String s : pictures)
					c.addRow(new Object[] { s });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1", "raw_contact_id", "data2" });
			c.addRow(new Object[] { 1, "Friend", "+" + FRIEND, 1, 2 });
			return c;
		}
		public Bundle call(String method, String arg, Bundle extras) { // a scan: the file's uri
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Makes a small media file with the machine's ffmpeg. */
	static String make(String name, String... args) throws Exception {
		// Files go under external storage, and missing parent folders such as DCIM are created
		// first.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		List<String> cmd = new ArrayList<String>();
		cmd.add("ffmpeg");
		cmd.add("-y");
		cmd.add("-loglevel");
		cmd.add("error");
		for (String a : args)
			cmd.add(a);
		cmd.add(f.getPath());
		// -y overwrites a file left by an earlier run, and a nonzero exit fails the test at once.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f.getPath();
	}

	static String picture(String name) throws Exception {
		// Produces one 64x48 red frame, in the format chosen by the name's extension.
		return make(name, "-f", "lavfi", "-i", "color=red:s=64x48", "-frames:v", "1");
	}

	// The friend joins through the server API as the app does: actv-user, verify-user, perm-user.
	private static void registerFriend() throws Exception {
		// Each of the three steps is a multipart POST to the same URL. The token from the first
		// answer goes with the second and third, and the registration code is taken from Backend.
		String url = "https://dc.messaging.example/users/create/" + FRIEND;
		MultipartUtility m = new MultipartUtility(url, "UTF-8");
		m.addFormField("country_code", "49");
		m.addFormField("actv-user", "None");
		String token = new JSONObject(m.finish2().gethttpRespText()).getString("token");
		m = new MultipartUtility(url, "UTF-8");
		m.addFormField("verify-user", "");
		m.addFormField("reg_code", Backend.smsCode(FRIEND));
		m.addFormField("token", token);
		assertEquals(200, m.finish2().getHttpRespCode());
		m = new MultipartUtility(url, "UTF-8");
		m.addFormField("perm-user", "");
		m.addFormField("token", token);
		m.addFormField("gcm_regid", "friend-phone");
		m.addFormField("contacts", "[]");
		assertEquals(200, m.finish2().getHttpRespCode());
	}

	// Activated with the friend in the phone book.
	private void phone() throws Exception {
		// pictures is static, so it is cleared to keep pictures from an earlier test out of the
		// gallery.
		pictures.clear();
		registerFriend();
		// Both authorities are served by Host and are set up before activate runs.
		Robolectric.setupContentProvider(Host.class, "com.android.contacts");
		Robolectric.setupContentProvider(Host.class, "media");
		activate("49", "15100000001");
	}

	private ShekoMakoActivity feed() throws Exception {
		phone();
		return Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
	}

	// The feed's menu opens the new-post screen.
	private NewPostAct newPost(ShekoMakoActivity feed, Intent extras) {
		// The started intent is only captured here. The screen is then built from it by hand, with
		// any extras merged in the way a forward would carry them.
		assertTrue(shadowOf(feed).clickMenuItem(R.id.menu_item_new_post));
		Intent i = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewPostAct.class.getName(), i.getComponent().getClassName());
		if (extras != null)
			i.putExtras(extras);
		return Robolectric.buildActivity(NewPostAct.class, i).setup().get();
	}

	private NewPostAct newPost() throws Exception { return newPost(feed(), null); }

	private static GridView grid(Activity a, int id) { return (GridView) a.findViewById(id); }

	private static void tap(GridView g, int position) { g.performItemClick(null, position, 0); }

	private static void text(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

	// Hands the result of the screen that `from` started to `from`.
	private static void answer(Activity from, int code, Intent data) {
		// Replays the next pending request with the given code and data, so onActivityResult sees
		// the request code that was originally used.
		ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(i.intent, code, data);
	}

	// Chooses the friend (the last item, after the groups) and sends; returns the post the friend gets.
	private JSONObject send(NewPostAct a) throws Exception {
		GridView g = grid(a, R.id.contactsGridView);
		// Sending must finish the screen, and the post is then read from what the friend receives.
		tap(g, g.getCount() - 1);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_send_new_post));
		assertTrue(a.isFinishing());
		return arrived();
	}

	private JSONObject arrived() throws Exception {
		final List<Map<String, String>> got = new ArrayList<Map<String, String>>();
		// addAll is true only when new pushes came in, so the wait ends once any push has been
		// collected. Pushes from several polls are gathered together.
		waitFor("the post at the friend", () -> got.addAll(Backend.takePushes(FRIEND)) || !got.isEmpty());
		assertEquals("NEW_POST", got.get(0).get("action"));
		// The post field is JSON text, and its post member holds the fields the tests check.
		return new JSONObject(got.get(0).get("post")).getJSONObject("post");
	}

	// The newest own feed row: _id, media_type, not_sent_yet, img_url
	private String[] ownRow() {
		// Ordered by _id so that moveToLast gives the newest row. Returns null when the table is
		// empty.
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery("select _id, media_type, not_sent_yet, img_url from feed order by _id", null);
		String[] r = c.moveToLast() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
		c.close();
		return r;
	}

	private int ownMediaType() { return Integer.parseInt(ownRow()[1]); }

	/**
	 * Runs SendPostRunnable on the test thread, with FRIEND as the only recipient, and bypasses
	 * the screen.
	 */
	private void post(int type, String path, String... files) {
		HashSet<String> to = new HashSet<String>();
		to.add(FRIEND);
		new SendPostRunnable(new PostObject(app, new HashSet<String>(), to, "", path, type, 0, files)).run();
	}

	// A video of `seconds` at `fps` frames of 320x240 raw pictures, as the phone's decoder reports it.
	static String video(String name, int seconds, int fps) throws Exception {
		String v = make(name, "-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=320x240:r=" + fps, "-c:v", "rawvideo", "-pix_fmt", "yuv420p");
		// The shadow retriever reports only what is registered, so the duration is added here in
		// milliseconds.
		ShadowMediaMetadataRetriever.addMetadata(v, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
		return v;
	}

	@Test
	public void groupAndDirectRecipientReachedOnce() throws Exception {
		NewPostAct a = newPost();
		// Item 0 is a group, and send also taps the friend; the friend must still appear just once
		// in msisdns.
		tap(grid(a, R.id.contactsGridView), 0);
		JSONObject post = send(a);
		assertEquals("[\"" + FRIEND + "\"]", new JSONObject(post.getString("json_permission")).getJSONArray("msisdns").toString());
	}

	@Test
	public void bigVideoTranscodedLongOneRefused() throws Exception {
		phone();
		final List<long[]> progress = new ArrayList<long[]>();
		// Records the row id and progress of every progress broadcast.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				if (i.hasExtra("progress"))
					progress.add(new long[] { i.getLongExtra("rowId", 0), i.getIntExtra("progress", 0) });
			}
		}, new IntentFilter(NotificationService.PROGRESS_UPDATE_ACTION));
		// Raw yuv420p keeps the file large: 17 s at 10 fps gives 170 frames of 320*240*1.5 =
		// 115200 bytes, which is 19584000 bytes and more than 18 << 20.
		String big = video("big.avi", 17, 10);
		assertTrue(new File(big).length() > 18 << 20);
		post(0, big);
		String[] row = ownRow();
		// Not-sent-yet "1" once the upload has succeeded.
		assertEquals("1", row[2]);
		String url = arrived().getString("vid_url");
		// The friend must receive an .mp4 that is smaller than 2 MiB.
		assertTrue(url.endsWith(".mp4") && new HttpHelper().getUrlBytes(url).length < 2 << 20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Long.parseLong(row[0]), progress.get(0)[0]);
		assertTrue(progress.size() > 2);

		progress.clear();
		// A video lasting 200 s stores no new row, and its first broadcast carries -2 as both the
		// row id and the progress.
		post(0, video("long.avi", 200, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(row[0], ownRow()[0]);
		assertEquals(-2, progress.get(0)[0]);
		assertEquals(-2, progress.get(0)[1]);
	}

	@Test
	public void failedVideoUploadKeepsTheOriginal() throws Exception {
		phone();
		String v = video("v.avi", 1, 10);
		// With Backend stopped the upload fails, and the row keeps not-sent-yet 3 with the
		// original path as img_url.
		Backend.stop();
		post(0, v);
		assertEquals("3", ownRow()[2]);
		assertEquals(v, ownRow()[3]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gifGoesUntouchedAndBadCollageStoresNothing() throws Exception {
		phone();
		// 0.3 s at 5 fps gives a small gif, which must reach the friend byte for byte.
		String gif = make("a.gif", "-f", "lavfi", "-i", "color=blue:s=32x32:d=0.3:r=5");
		post(1, gif);
		byte[] sent = new HttpHelper().getUrlBytes(arrived().getJSONArray("img_url").getString(0));
		assertEquals(new File(gif).length(), sent.length);
		String[] row = ownRow();
		// A collage whose second file does not exist adds no row and shows the error toast.
		post(3, picture("c.jpg"), gif + ".missing");
		assertEquals(row[0], ownRow()[0]);
		assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recipients() throws Exception {
		ShekoMakoActivity feed = feed();
		shadowOf(feed).clickMenuItem(R.id.menu_item_contacts);
		// An empty group named Nobody is created through ExpActivity, so that sending to it can be
		// refused later.
		ExpActivity groups = Robolectric.buildActivity(ExpActivity.class, shadowOf(feed).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(shadowOf(groups).clickMenuItem(R.id.menu_item_new_group));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name)).setText("Nobody");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		NewPostAct a = newPost(feed, null);
		final GridView g = grid(a, R.id.contactsGridView), chosen = grid(a, R.id.container);
		// Sending with no one chosen is refused with the picker title as the toast.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_send_new_post));
		assertEquals(a.getString(R.string.contact_picker_title), ShadowToast.getTextOfLatestToast());
		text(a, R.id.searchContacts, "fri");
		// The filter "fri" leaves only the friend. Tapping the friend adds them to the chosen
		// grid, and tapping them there removes them and clears their box.
		waitFor("the filter", () -> g.getCount() == 1);
		tap(g, 0);
		assertEquals(1, chosen.getCount());
		tap(chosen, 0);
		assertEquals(0, chosen.getCount());
		assertFalse(a.contactsAdapter.isBoxChecked(((PassObject) g.getItemAtPosition(0)).contactId, null));
		text(a, R.id.searchContacts, "nob");
		waitFor("the filter", () -> g.getCount() == 1);
		// Choosing only the empty group: send is refused and the screen stays open.
		tap(g, 0);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_send_new_post));
		assertEquals(a.getString(R.string.user_chose_empty_group), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void textPostWithLink() throws Exception {
		Backend.serve("/page.html", "text/html", "<html><head><title>A page</title></head></html>".getBytes());
		NewPostAct a = newPost();
		text(a, R.id.postEditText, "see https://myapp.example/page.html");
		assertEquals("see https://myapp.example/page.html", send(a).getString("text"));
		// The link preview row, media type 4, is filled in after sending, so it is polled until
		// its img_url holds the page title.
		waitFor("the link preview", () -> {
			Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery("select img_url from feed where media_type = ?", new String[] { "4" });
			boolean done = c.moveToFirst() && c.getString(0).contains("A page");
			c.close();
			return done;
		});
	}

	@Test
	public void imagePostFromGallery() throws Exception {
		NewPostAct a = newPost();
		pictures.add(picture("DCIM/a.jpg"));
		a.findViewById(R.id.galleryButton).performClick();
		// The gallery is built from the intent NewPostAct started, and its result is handed back
		// through answer.
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class,
				shadowOf(a).peekNextStartedActivityForResult().intent).setup().get();
		tap(grid(gallery, R.id.gridGallery), 0);
		gallery.findViewById(R.id.btnGalleryOk).performClick();
		answer(a, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertEquals(1, send(a).getJSONArray("img_url").length());
		assertEquals(1, ownMediaType());
	}

	@Test
	public void collagePost() throws Exception {
		NewPostAct a = newPost();
		pictures.add(picture("DCIM/a.jpg"));
		a.findViewById(R.id.collageButton).performClick();
		CollageActiviy collage = Robolectric.buildActivity(CollageActiviy.class,
				shadowOf(a).peekNextStartedActivityForResult().intent).setup().get();
		// The collage screen first receives two picked paths. After saving, the sent post is
		// expected to carry three img_url entries.
		answer(collage, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { pictures.get(0), picture("DCIM/b.jpg") }));
		assertTrue(shadowOf(collage).clickMenuItem(R.id.menu_item_save_collage_image));
		answer(a, shadowOf(collage).getResultCode(), shadowOf(collage).getResultIntent());
		assertEquals(3, send(a).getJSONArray("img_url").length());
	}

	@Test
	public void videoPost() throws Exception {
		String video = make("DCIM/v.mp4", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=10");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		NewPostAct a = newPost();
		a.findViewById(R.id.newPostVideoButton).performClick();
		answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(video))));
		assertTrue(send(a).getString("vid_url").endsWith(".mp4"));
		post(0, make("nodur.mp4", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=10")); // its duration is not known
		assertTrue(arrived().getString("vid_url").endsWith(".mp4"));
	}

	// Records through the mixer with an effect; the microphone (host part) gives `voice`. Returns the recording's size.
	private static long record(final NewPostAct a, int effect, String voice) throws Exception {
		a.findViewById(R.id.newPostMicButton).performClick();
		// The effect is chosen in the mixer popup before recording starts.
		View mixer = a.soundMixerPopup.getContentView();
		mixer.findViewById(effect).performClick();
		View record = mixer.findViewById(R.id.recordButton);
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// While the button is held down, the prepared voice file is moved to the path the mixer
		// reads, so size is the size of the unprocessed input.
		File mic = new File(Environment.getExternalStorageDirectory(), "Taza/media/.mixer/recording.mp4");
		long size = new File(voice).length();
		assertTrue(new File(voice).renameTo(mic));
		// type is set to 2 before the release and then polled until it becomes 6, which marks the
		// mixed recording as ready.
		a.type = 2;
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 0, 0, 0));
		// Advances the main looper 500 ms of fake time so that work delayed after the release
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor("the mixed recording", () -> a.type == 6);
		// The moved recording must have been consumed.
		assertFalse(mic.exists());
		return size;
	}

	@Test
	public void audioPostWithPitch() throws Exception {
		NewPostAct a = newPost();
		a.findViewById(R.id.newPostMicButton).performClick();
		// The popup must open at full width. The mic button is then clicked again before record
		// clicks it once more.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.soundMixerPopup.getWidth());
		a.findViewById(R.id.newPostMicButton).performClick();
		// fast1 must change the audio, so the result differs in size from the voice.
		assertNotEquals(record(a, R.id.fast1, make("voice.m4a", "-f", "lavfi", "-i", "sine=f=440:d=1")), new File(a.path).length());
		assertTrue(send(a).getString("audio_url").endsWith(".m4a"));
	}

	@Test
	public void musicMixedAndFailedEffectKeepsTheVoice() throws Exception {
		NewPostAct a = newPost();
		assertNotEquals(record(a, R.id.happyBackgroundMusic, make("voice.m4a", "-f", "lavfi", "-i", "sine=f=440:d=1")), new File(a.path).length());
		File junk = new File(Environment.getExternalStorageDirectory(), "junk");
		java.nio.file.Files.write(junk.toPath(), "not audio".getBytes());
		// Input that is not audio makes the effect fail, and a.path must then hold the bytes
		// exactly as given.
		record(a, R.id.slow1, junk.getPath());
		assertEquals("not audio", new String(java.nio.file.Files.readAllBytes(new File(a.path).toPath())));
	}

	@Test
	public void circleImageFromCamera() throws Exception {
		NewPostAct a = newPost();
		a.findViewById(R.id.circularCam).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).peekNextStartedActivityForResult();
		// The camera writes to the EXTRA_OUTPUT uri. A picture is moved there before answering
		// RESULT_OK with no data.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(new File(picture("cam.jpg")).renameTo(new File(out.getPath()))); // host part: the camera app
		answer(a, Activity.RESULT_OK, null);
		assertEquals(1, send(a).getJSONArray("img_url").length());
		// Expected media type 5 for the circle image.
		assertEquals(5, ownMediaType());
	}

	@Test
	public void forward() throws Exception {
		// Extras shaped like a forward: text, media type 1 and a JSON array holding one local
		// path.
		Intent extras = new Intent().putExtra(NewPostAct.TEXT, "again").putExtra(NewPostAct.MEDIA_TYPE, 1)
				.putExtra(NewPostAct.FILE_PATH, new JSONArray().put(picture("fwd.jpg")).toString());
		NewPostAct a = newPost(feed(), extras);
		JSONObject post = send(a);
		assertEquals("again", post.getString("text"));
		assertEquals(1, post.getJSONArray("img_url").length());
	}

	@Test
	public void forwardedCollageKeepsItsImagesRemoteMediaIsDropped() throws Exception {
		ShekoMakoActivity feed = feed();
		JSONArray collage = new JSONArray().put(picture("c.jpg")).put(picture("d.jpg")).put(picture("e.jpg"));
		// A forwarded collage of three local paths is expected to send all three images.
		NewPostAct a = newPost(feed, new Intent().putExtra(NewPostAct.MEDIA_TYPE, 3).putExtra(NewPostAct.FILE_PATH, collage.toString()));
		assertEquals(3, send(a).getJSONArray("img_url").length());
		// A forwarded image given only as an https URL is expected to be dropped: img_url arrives
		// empty and the own row has media type 2.
		a = newPost(feed, new Intent().putExtra(NewPostAct.TEXT, "hi").putExtra(NewPostAct.MEDIA_TYPE, 1)
				.putExtra(NewPostAct.FILE_PATH, "https://dc.backend.example/files/1.jpg"));
		assertEquals("", send(a).getString("img_url"));
		assertEquals(2, ownMediaType());
	}
}
