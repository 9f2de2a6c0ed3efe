/*
 * Drives the single post screen end to end against the backend. A second phone registers and
 * comments over HTTP, this phone posts, syncs its feed and opens the post's card. The tests then
 * use the comment field, the emoji and sticker popup, the gallery picker, the voice mixer and the
 * comment rows. The files a camera, microphone or gallery would leave are generated by running
 * ffmpeg, so that program must be on the path. openPost fills the shared fields and must come
 * first in each test; postImage must be set before it to make an image post. count scopes database
 * reads to the current cid, and checks that depend on background sends and syncs go through
 * waitFor.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obberix.android.runnables.SendPostRunnable;
import com.rockerhieu.emojicon.TazaEmojiAdapter;
import com.rockerhieu.emojicon.TazaSoundEmojiAdapter;
import com.rockerhieu.emojicon.emoji.People;

import server.Backend;

/** The post screen and its comments. */
public class PostTest extends AppTestBase {

	@Before
	public void noTrackPlaying() {
		SingleShekoFragment.MPLAYER_TRACK_ID = SingleShekoFragment.NO_TRACK_ID; // the player of an earlier test's screen
	}
	static final String PEER = "4917099887766";
	/**
	 * cid is the post's id, read back from the feed table. postImage, when set before openPost,
	 * makes the post an image post (type 1 instead of 2).
	 */
	String peerToken, cid, postImage;
	SingleFragmentActivityTmp post;
	SingleShekoFragment comments;

	// The backend's API as a second phone uses it
	static JSONObject call(String path, String... fields) throws Exception {
		// A value beginning with "/" is uploaded as the file at that path under the field's name;
		// every other value goes as a form field.
		MultipartUtility m = new MultipartUtility("https://dc.backend.example/" + path, "UTF-8");
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1].startsWith("/"))
				m.addFilePart(fields[i], new File(fields[i + 1]));
			else
				m.addFormField(fields[i], fields[i + 1]);
		HttpResponseObj r = m.finish2();
		assertEquals(200, r.getHttpRespCode());
		return new JSONObject(r.gethttpRespText());
	}

	// A text, or "uploaded_file"/"uploaded_afile" and a file path
	void peerComment(String... part) throws Exception {
		// With one argument it is sent as the text field. With two, the first is the field name
		// and the last is the file path, as in peerComment("uploaded_file", photo("c")) for an
		// image comment.
		call("comments/create/" + PEER + "/" + cid, "token", peerToken, part.length == 1 ? "text" : part[0], part[part.length - 1]);
	}

	// What the phone's camera, microphone or gallery app leaves on the storage
	static String media(String name, String... ffmpegInput) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		// The command runs as ffmpeg -f lavfi -i followed by the ffmpegInput items and then the
		// output path. The first item is therefore the lavfi source and the rest are output
		// options. -y replaces any file of the same name, and a non-zero exit fails the test.
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i"));
		cmd.addAll(Arrays.asList(ffmpegInput));
		cmd.add(f.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f.getPath();
	}

	static String photo(String name) throws Exception {
		// Writes a single 64x48 red frame as a JPEG under DCIM.
		return media("DCIM/" + name + ".jpg", "color=c=red:s=64x48", "-frames:v", "1");
	}

	// Rows of this test's post (the database outlives a test)
	int count(String where, String... args) {
		// The cid always binds to the first placeholder, and args fill any placeholders in where.
		// For example, count(" and comment = ?", x) binds {cid, x}. The special value "waiting"
		// reads the post's waiting column from feed instead.
		String[] a = new String[args.length + 1];
		a[0] = cid;
		System.arraycopy(args, 0, a, 1, args.length);
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(where.equals("waiting")
				? "select waiting from feed where cid = ?" : "select count(*) from comments where cid = ?" + where, a);
		// A count(*) query always returns one row, but the waiting query needs the post's feed row
		// to exist.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** This phone posts a text to the peer, the peer comments, the feed refreshes and the post is opened. */
	void openPost(boolean engSlang, String[]... peerComments) throws Exception {
		peerToken = call("users/create/" + PEER, "actv-user", "1", "country_code", "49").getString("token");
		call("users/create/" + PEER, "verify-user", "1", "token", peerToken, "reg_code", Backend.smsCode(PEER));
		call("users/create/" + PEER, "perm-user", "1", "token", peerToken, "contacts", "[]", "gcm_regid", "peer");
		activate("49", "15112345678");
		// Sends the post synchronously on the test thread, addressed only to the peer.
		new SendPostRunnable(new PostObject(app, new HashSet<String>(), new HashSet<String>(Arrays.asList(PEER)), "hello", postImage, postImage == null ? 2 : 1, 0, null)).run();
		// The newest feed row is taken to be this post, which holds only because the send just
		// inserted it.
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery("select cid from feed order by _id desc limit 1", null);
		c.moveToFirst();
		cid = c.getString(0);
		c.close();
		// Peer comments are sent after the post exists, because they are addressed to its cid.
		for (String[] t : peerComments)
			peerComment(t);
		ShekoMakoActivity feed = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
		ShekoMakoFragment f = (ShekoMakoFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// With engSlang, the settings switch is flipped before the sync.
		// stickerFromEnabledPackIsSent depends on this to get sticker names that start with en_.
		if (engSlang) {
			shadowOf(feed).clickMenuItem(R.id.menu_item_settings);
			shadowOf(Looper.getMainLooper()).idle();
			feed.findViewById(R.id.engSiwtch).performClick();
			feed.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		f.callSyncAll();
		// The sync counts as done when every peer comment is stored and the post's waiting count
		// equals their number.
		waitFor("comments", () -> count("") == peerComments.length
				&& count("waiting") == peerComments.length);
		ListView list = f.getListView();
		int[] card = {-1};
		// Scans the feed list for the card whose cid matches and whose waiting count is already
		// the expected one, and records its index in card[0] for the click below.
		waitFor("the count on the card", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Feed p = ((DBHelper.FeedCursor) list.getAdapter().getItem(i)).getFeed();
				if (cid.equals(p.getCid()) && p.getWaiting() == peerComments.length)
					card[0] = i;
			}
			return card[0] >= 0;
		});
		// The click only records the started activity, so the post screen is built here from that
		// intent.
		list.performItemClick(null, card[0], 0);
		post = Robolectric.buildActivity(SingleFragmentActivityTmp.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		comments = (SingleShekoFragment) post.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer1);
		waitFor("rows", () -> comments.getListAdapter() != null && comments.getListAdapter().getCount() == peerComments.length);
	}

	/**
	 * The ListView's adapter has one extra leading row, so comment i sits at position i + 1.
	 * comment(i) reads the fragment's own adapter, which has no such offset.
	 */
	View row(int i) {
		ListView l = comments.getListView();
		return l.getAdapter().getView(i + 1, null, l);
	}

	static boolean onRight(View row) {
		// True when the comment layout is placed LEFT_OF another view. This is the placement
		// textCommentIsSentAndShownOnTheRight expects for this phone's own comments.
		return ((RelativeLayout.LayoutParams) row.findViewById(R.id.commentLayout).getLayoutParams()).getRule(RelativeLayout.LEFT_OF) != 0;
	}

	// The soft keyboard opens: the window's root reaches below its visible frame
	View keyboardLayout(int id) {
		View root = post.getWindow().getDecorView();
		Rect r = new Rect();
		root.getWindowVisibleDisplayFrame(r);
		// Lays the root out 300 px taller than its visible frame, then fires the global-layout
		// listeners. It returns the first window whose views contain id, which is the popup opened
		// in response.
		root.layout(0, 0, root.getWidth(), r.bottom + 300);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews())
			if (w.findViewById(id) != null)
				return w;
		throw new AssertionError("no popup");
	}

	Comment comment(int i) {
		return ((DBHelper.CommentsCursor) comments.getListAdapter().getItem(i)).getComment();
	}

	int position(Predicate<Comment> which) {
		// Has no upper bound: if no comment matches, comment(i) runs past the adapter and throws.
		for (int i = 0;; i++)
			if (which.test(comment(i)))
				return i;
	}

	// No soft keyboard opens under Robolectric: the pending popup is shown as the keyboard listener would
	void keyboardOpens() {
		post.emjiPopup.showAtBottom();
		shadowOf(Looper.getMainLooper()).idle();
	}

	GridView page(int tab, Predicate<Adapter> adapter) {
		post.emjiPopup.getContentView().findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tab is clicked and the looper idled before a depth-first search of the popup's
		// views. The search returns the first GridView whose adapter passes the predicate.
		ArrayDeque<View> views = new ArrayDeque<View>(Arrays.asList(post.emjiPopup.getContentView()));
		while (!views.isEmpty()) {
			View v = views.pop();
			if (v instanceof GridView && adapter.test(((GridView) v).getAdapter()))
				return (GridView) v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views.push(((ViewGroup) v).getChildAt(i));
		}
		throw new AssertionError("no page " + adapter);
	}

	static View item(GridView grid, int i, int id) {
		// Asks the adapter for a new view at position i and returns its child with the given id.
		return grid.getAdapter().getView(i, null, grid).findViewById(id);
	}

	Map<String, String> lastPush(String to) {
		// Returns the newest of the pushes Backend.takePushes gives for that number; an empty list
		// makes get(-1) throw.
		List<Map<String, String>> p = Backend.takePushes(to);
		return p.get(p.size() - 1);
	}

	@Test
	public void openPostShowsHeaderCommentsAndResetsWaiting() throws Exception {
		// There is one peer comment, so the sync waits for waiting = 1, and opening the post must
		// bring waiting back to 0.
		openPost(false, new String[] {"hi from peer"});
		assertEquals("hello", ((TextView) post.findViewById(R.id.feedTextInSingleSheko)).getText().toString());
		assertEquals(View.GONE, post.findViewById(R.id.feedImageInSingleSheko).getVisibility());
		assertEquals("hi from peer", ((TextView) row(0).findViewById(R.id.CommentText)).getText().toString());
		assertTrue(!onRight(row(0)));
		waitFor("waiting reset", () -> count("waiting") == 0);
	}

	@Test
	public void imagePostHeaderOpensTheViewer() throws Exception {
		postImage = photo("post");
		openPost(false);
		View image = post.findViewById(R.id.feedImageInSingleSheko);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		assertEquals(ViewPagerActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		// an image post whose media is not recorded opens too
		Feed gone = (Feed) post.getIntent().getSerializableExtra("SingleShekoFragment.feed");
		// Clearing the media URL on the deserialized feed and rebuilding the screen from it checks
		// that the header still binds the text.
		gone.setMediaURL(null);
		SingleFragmentActivityTmp again = Robolectric.buildActivity(SingleFragmentActivityTmp.class,
				new Intent(post.getIntent()).putExtra("SingleShekoFragment.feed", gone)).setup().get();
		assertEquals("hello", ((TextView) again.findViewById(R.id.feedTextInSingleSheko)).getText().toString());
	}

	@Test
	public void textCommentIsSentAndShownOnTheRight() throws Exception {
		openPost(false);
		EditText field = (EditText) post.findViewById(R.id.comment);
		field.setText("my words");
		post.findViewById(R.id.sendComment).performClick();
		// The field is emptied as soon as send is clicked. Delivery is checked afterwards through
		// not_sent_yet = 1 and the peer's push.
		assertEquals("", field.getText().toString());
		waitFor("sent", () -> count(" and not_sent_yet = 1") == 1);
		assertTrue(lastPush(PEER).get("COMMENT").contains("my words"));
		waitFor("row", () -> comments.getListAdapter().getCount() == 1);
		assertTrue(onRight(row(0)));
	}

	@Test
	public void emojiKeyboardInsertsDeletesAndKeepsRecents() throws Exception {
		openPost(false);
		EditText field = (EditText) post.findViewById(R.id.comment);
		post.findViewById(R.id.emojiButon).performClick();
		// The emoji button alone leaves the popup hidden; it shows only after keyboardOpens.
		assertFalse(post.emjiPopup.isShowing());
		keyboardOpens();
		assertTrue(post.emjiPopup.isShowing());
		// The people page is identified by an item count equal to People.DATA.length.
		GridView people = page(R.id.emojis_tab_1_people, a -> a.getCount() == People.DATA.length);
		people.performItemClick(null, 0, 0);
		assertEquals(People.DATA[0].getEmoji(), field.getText().toString());
		post.emjiPopup.getContentView().findViewById(R.id.emojis_backspace).performClick();
		assertEquals("", field.getText().toString());
		// The recents page is told apart from the people page by adapter identity, and its first
		// item must now be the emoji just used.
		page(R.id.emojis_tab_0_recents, a -> a != people.getAdapter() && a.getCount() > 0 && a.getItem(0) == People.DATA[0]);
	}

	@Test
	public void stickerFromEnabledPackIsSent() throws Exception {
		openPost(true);
		post.findViewById(R.id.emojiButon).performClick();
		keyboardOpens();
		// The stickers come from the en_ pack because openPost(true) flipped the setting.
		GridView stickers = page(R.id.emojis_ta7sheesh, a -> a instanceof TazaEmojiAdapter);
		String name = (String) stickers.getAdapter().getItem(0);
		assertTrue(name.startsWith("en_"));
		item(stickers, 0, R.id.taza_emoji_image).performClick();
		waitFor("sent", () -> count(" and not_sent_yet = 1 and comment = ?", "emoji://" + name + ";") == 1);
		assertEquals("NEW_COMMENT", lastPush(PEER).get("action"));
		waitFor("row", () -> comments.getListAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.ta7sheeshImageView).getVisibility());
	}

	@Test
	public void soundStickerPlaysWhenToggledOnAndIsSent() throws Exception {
		openPost(false);
		post.findViewById(R.id.emojiButon).performClick();
		keyboardOpens();
		GridView sounds = page(R.id.emojis_sounds, a -> a instanceof TazaSoundEmojiAdapter);
		ShadowSoundPool pool = shadowOf(Commons.soundPool);
		// Tapping the play button only previews: the sound plays, and count("") stays 0.
		item(sounds, 2, R.id.playButton).performClick();
		assertTrue(pool.wasResourcePlayed(R.raw.en_hello));
		assertEquals(0, count(""));
		pool.clearPlayed();
		// With the toggle flipped once, tapping item 0 sends it without playing en_awesome.
		// Flipping the toggle back makes a tap on item 1 play en_cool and send it too, which gives
		// two sent comments.
		post.findViewById(R.id.soundStickerToggle).performClick();
		item(sounds, 0, R.id.taza_sound_emoji_image).performClick();
		// Advances the main looper's clock so delayed steps of the sticker send run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("sent", () -> count(" and not_sent_yet = 1") == 1);
		assertFalse(pool.wasResourcePlayed(R.raw.en_awesome));
		assertEquals("sound_sticker", lastPush(PEER).get("action"));
		post.findViewById(R.id.soundStickerToggle).performClick();
		item(sounds, 1, R.id.taza_sound_emoji_image).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(pool.wasResourcePlayed(R.raw.en_cool));
		waitFor("sent", () -> count(" and not_sent_yet = 1") == 2);
	}

	@Test
	public void imageCommentsFromTheGallery() throws Exception {
		openPost(false);
		post.findViewById(R.id.attachButton).performClick();
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		// The picker is opened for result, with the selection limited to 10 images.
		assertEquals(10, pick.getIntExtra("KEY_MAX_IMAGE_SELECTION", 0));
		// The result carries two paths under all_path. Each one becomes its own image comment with
		// a non-empty img_url, and the peer's push holds an https URL.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {photo("a"), photo("b")}));
		waitFor("sent", () -> count(" and not_sent_yet = 1 and img_url != ''") == 2);
		assertTrue(new JSONObject(lastPush(PEER).get("COMMENT")).getJSONObject("comment").getString("img_url").startsWith("https://"));
		waitFor("rows", () -> comments.getListAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.commentImageView).getVisibility());
	}

	@Test
	public void voiceCommentThroughTheMixer() throws Exception {
		openPost(false);
		post.findViewById(R.id.micButton).performClick();
		View mixer = keyboardLayout(R.id.recordButton);
		mixer.findViewById(R.id.fast1).performClick();
		View record = mixer.findViewById(R.id.recordButton);
		// Record is pressed, the file is written at the mixer's recording path, and then record is
		// released, in that order. The release is what hands that file on. media_type 6 marks the
		// resulting voice comment.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		media("Taza/media/.mixer/recording.mp4", "sine=frequency=440:duration=0.5", "-c:a", "aac");
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Advances the clock so delayed steps after the release run before the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("sent", () -> count(" and not_sent_yet = 1 and media_type = 6") == 1);
		assertFalse(new JSONObject(lastPush(PEER).get("COMMENT")).getJSONObject("comment").getString("audio_url").isEmpty());
	}

	@Test
	public void commentRows() throws Exception {
		// the phone's storage fails while the image comment arrives
		File images = new File(Commons.postImagesDir);
		// A plain file placed where the image directory should be makes saving the incoming image
		// fail, which leaves its comment at not_sent_yet = 7. Deleting the file afterwards lets
		// the re-download succeed, which sets 2.
		deleteAll(images);
		images.getParentFile().mkdirs();
		images.createNewFile();
		// Three peer comments arrive: a text, a voice file and an image. Each later step finds its
		// row with position() instead of assuming an order.
		openPost(false, new String[] {"copy me"}, new String[] {"uploaded_afile", media("voice.m4a", "sine=frequency=300:duration=0.5", "-c:a", "aac")},
				new String[] {"uploaded_file", photo("c")});
		images.delete();
		ListView list = comments.getListView();
		int image = position(c -> c.getNotSentYet() == 7);
		row(image).findViewById(R.id.reDownloadImageComment).performClick();
		waitFor("downloaded", () -> comment(image).getNotSentYet() == 2 && new File(comment(image).getImgURL()).exists());
		row(image).findViewById(R.id.commentImageView).performClick();
		Intent pages = shadowOf(post).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), pages.getComponent().getClassName());
		// The viewer opened from an image comment pages over that comment alone, so its adapter
		// count is 1.
		ViewPager pager = (ViewPager) Robolectric.buildActivity(ViewPagerActivity.class, pages).setup().get().findViewById(R.id.view_pager);
		waitFor("the image comment alone", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);

		int audio = position(c -> c.getMediaType() == 6);
		Comment voice = comment(audio);
		// Gives the shadow player a 500 ms duration for the voice file so that it can be prepared.
		// The row tap then stores the comment id and the playing state in SingleShekoFragment's
		// static fields.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getImgURL()), new ShadowMediaPlayer.MediaInfo(500, 0));
		list.performItemClick(row(audio), audio + 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(voice.getId(), SingleShekoFragment.MPLAYER_TRACK_ID);
		assertEquals(SingleShekoFragment.MPLAYER_STATE_PLAYING, SingleShekoFragment.MPLAYER_STATE);

		int text = position(c -> "copy me".equals(c.getComment()));
		// The context menu needs a row that is on screen, so the child index subtracts the first
		// visible position. Menu item 0 copies the text, and item 1 starts an insert-contact
		// intent carrying the peer's number.
		View textRow = list.getChildAt(text + 1 - list.getFirstVisiblePosition());
		list.showContextMenuForChild(textRow);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		list.showContextMenuForChild(textRow);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(PEER, shadowOf(app).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// Seven taps on child 0, the leading row at position 0, bring up the easter egg toast.
		for (int i = 0; i < 7; i++)
			list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(app.getString(R.string.easter_egg_1), ShadowToast.getTextOfLatestToast());
	}

	static void deleteAll(File f) {
		// Children are deleted before their directory, since File.delete fails on a non-empty
		// directory. A plain file or a missing path goes straight to delete.
		if (f.isDirectory())
			for (File c : f.listFiles())
				deleteAll(c);
		f.delete();
	}

	@Test
	public void blankOfflineAndGifComments() throws Exception {
		openPost(false);
		EditText field = (EditText) post.findViewById(R.id.comment);
		// A blank comment stores nothing: after the GIF is sent, the post has exactly one comment
		// row.
		field.setText("   ");
		post.findViewById(R.id.sendComment).performClick();
		String gif = media("DCIM/anim.gif", "color=c=blue:s=16x16", "-frames:v", "2");
		post.findViewById(R.id.attachButton).performClick();
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("all_path", new String[] {gif}));
		// The GIF's stored img_url must equal the picked path itself.
		waitFor("gif sent as it is", () -> count(" and not_sent_yet = 1 and img_url = ?", gif) == 1);
		assertEquals(1, count(""));
		// With the backend stopped, the new comment still shows as a row, but it keeps
		// not_sent_yet = 0 and its loader icon stays visible.
		Backend.stop();
		field.setText("offline words");
		post.findViewById(R.id.sendComment).performClick();
		waitFor("row", () -> comments.getListAdapter().getCount() == 2);
		int unsent = position(c -> "offline words".equals(c.getComment()));
		assertEquals(0, comment(unsent).getNotSentYet());
		assertEquals(View.VISIBLE, row(unsent).findViewById(R.id.singleShekoLoaderIcon).getVisibility());
	}

	@Test
	public void stickerMenuAndAudioPlayback() throws Exception {
		openPost(false, new String[] {"emoji://en_cool;"}, new String[] {"uploaded_afile", media("v1.m4a", "sine=frequency=300:duration=0.5", "-c:a", "aac")},
				new String[] {"uploaded_afile", media("v2.m4a", "sine=frequency=500:duration=0.5", "-c:a", "aac")});
		ListView list = comments.getListView();
		// A sticker row's context menu has a single item.
		int sticker = position(c -> c.getComment().startsWith("emoji://"));
		assertEquals(View.VISIBLE, row(sticker).findViewById(R.id.ta7sheeshImageView).getVisibility());
		list.showContextMenuForChild(list.getChildAt(sticker + 1 - list.getFirstVisiblePosition()));
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// first and second are taken as adjacent voice comments. The first gets media info, then
		// plays and pauses on a second tap. The second's file is deleted, so tapping it shows the
		// missing-file toast.
		int first = position(c -> c.getMediaType() == 6), second = first + 1;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(comment(first).getImgURL()), new ShadowMediaPlayer.MediaInfo(500, 0));
		list.performItemClick(row(first), first + 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(row(first), first + 1, 0);
		assertEquals(SingleShekoFragment.MPLAYER_STATE_PAUSED, SingleShekoFragment.MPLAYER_STATE);
		assertTrue(new File(comment(second).getImgURL()).delete());
		list.performItemClick(row(second), second + 1, 0);
		assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mixerKeepsPlainRecordingAndMixesMusic() throws Exception {
		openPost(false);
		byte[][] takes = new byte[2][];
		int[] effects = {R.id.defaultBackgroundMusic, R.id.happyBackgroundMusic};
		// Each round opens the mixer, picks a background effect, records the same tone and waits
		// for the nth voice comment. The default effect sends the recording's bytes unchanged,
		// while the happy one sends different bytes.
		for (int i = 0; i < 2; i++) {
			post.findViewById(R.id.micButton).performClick();
			View mixer = keyboardLayout(R.id.recordButton);
			mixer.findViewById(effects[i]).performClick();
			View record = mixer.findViewById(R.id.recordButton);
			record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// The bytes are read right after the file is written and before the release; the sent
			// file is compared against them.
			takes[i] = Files.readAllBytes(Paths.get(media("Taza/media/.mixer/recording.mp4", "sine=frequency=440:duration=0.5", "-c:a", "aac")));
			record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			final int n = i + 1;
			// Waits until both the sent count and the row count reach n.
			waitFor("sent", () -> count(" and not_sent_yet = 1 and media_type = 6") == n && comments.getListAdapter().getCount() == n);
		}
		assertTrue(Arrays.equals(takes[0], Files.readAllBytes(Paths.get(comment(0).getImgURL()))));
		assertFalse(Arrays.equals(takes[1], Files.readAllBytes(Paths.get(comment(1).getImgURL()))));
	}
}
