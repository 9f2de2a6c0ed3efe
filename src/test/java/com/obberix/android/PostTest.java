package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;

import android.database.Cursor;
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

/** The post screen: J24 to J31. */
public class PostTest extends AppTestBase {
	static final String ME = "4915112345678", PEER = "4917099887766";
	String peerToken, cid;
	SingleFragmentActivityTmp post;
	SingleShekoFragment comments;

	// The backend's API as a second phone uses it
	static JSONObject call(String path, String... fields) throws Exception {
		MultipartUtility m = new MultipartUtility("https://dc.backend.example/" + path, "UTF-8");
		for (int i = 0; i < fields.length; i += 2)
			m.addFormField(fields[i], fields[i + 1]);
		HttpResponseObj r = m.finish2();
		assertEquals(200, r.getHttpRespCode());
		return new JSONObject(r.gethttpRespText());
	}

	void peerComment(String text) throws Exception {
		call("comments/create/" + PEER + "/" + cid, "token", peerToken, "text", text);
	}

	// Rows of this test's post (the database outlives a test)
	int count(String where, String... args) {
		String[] a = new String[args.length + 1];
		a[0] = cid;
		System.arraycopy(args, 0, a, 1, args.length);
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(where.startsWith("waiting")
				? "select waiting from feed where cid = ?" : "select count(*) from comments where cid = ?" + where, a);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** This phone posts a text to the peer, the peer comments, the feed refreshes and the post is opened. */
	void openPost(boolean engSlang, String... peerComments) throws Exception {
		peerToken = call("users/create/" + PEER, "actv-user", "1", "country_code", "49").getString("token");
		call("users/create/" + PEER, "verify-user", "1", "token", peerToken, "reg_code", Backend.smsCode(PEER));
		call("users/create/" + PEER, "perm-user", "1", "token", peerToken, "contacts", "[]", "gcm_regid", "peer");
		activate("49", "15112345678");
		new SendPostRunnable(new PostObject(app, new HashSet<String>(), new HashSet<String>(Arrays.asList(PEER)), "hello", null, 2, 0, null)).run();
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery("select cid from feed order by _id desc limit 1", null);
		c.moveToFirst();
		cid = c.getString(0);
		c.close();
		for (String t : peerComments)
			peerComment(t);
		ShekoMakoActivity feed = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
		ShekoMakoFragment f = (ShekoMakoFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (engSlang) {
			shadowOf(feed).clickMenuItem(R.id.menu_item_settings);
			shadowOf(Looper.getMainLooper()).idle();
			feed.findViewById(R.id.engSiwtch).performClick();
			feed.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		f.callSyncAll();
		waitFor("comments", () -> count("") == peerComments.length
				&& count("waiting") == peerComments.length);
		ListView list = f.getListView();
		waitFor("the count on the card", () -> ((DBHelper.FeedCursor) list.getAdapter().getItem(0)).getFeed().getCid().equals(cid)
				&& ((DBHelper.FeedCursor) list.getAdapter().getItem(0)).getFeed().getWaiting() == peerComments.length);
		list.performItemClick(null, 0, 0);
		post = Robolectric.buildActivity(SingleFragmentActivityTmp.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		comments = (SingleShekoFragment) post.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer1);
		waitFor("rows", () -> comments.getListAdapter() != null && comments.getListAdapter().getCount() == peerComments.length);
	}

	View row(int i) {
		ListView l = comments.getListView();
		return l.getAdapter().getView(i + 1, null, l);
	}

	static boolean onRight(View row) {
		return ((RelativeLayout.LayoutParams) row.findViewById(R.id.commentLayout).getLayoutParams()).getRule(RelativeLayout.LEFT_OF) != 0;
	}

	// No soft keyboard opens under Robolectric: the pending popup is shown as the keyboard listener would
	void keyboardOpens() {
		post.emjiPopup.showAtBottom();
		shadowOf(Looper.getMainLooper()).idle();
	}

	GridView page(int tab, Predicate<Adapter> adapter) {
		post.emjiPopup.getContentView().findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		return grid.getAdapter().getView(i, null, grid).findViewById(id);
	}

	Map<String, String> lastPush(String to) {
		List<Map<String, String>> p = Backend.takePushes(to);
		return p.get(p.size() - 1);
	}

	@Test
	public void openPostShowsHeaderCommentsAndResetsWaiting() throws Exception {
		openPost(false, "hi from peer");
		assertEquals("hello", ((TextView) post.findViewById(R.id.feedTextInSingleSheko)).getText().toString());
		assertEquals(View.GONE, post.findViewById(R.id.feedImageInSingleSheko).getVisibility());
		assertEquals("hi from peer", ((TextView) row(0).findViewById(R.id.CommentText)).getText().toString());
		assertTrue(!onRight(row(0)));
		waitFor("waiting reset", () -> count("waiting") == 0);
	}

	@Test
	public void textCommentIsSentAndShownOnTheRight() throws Exception {
		openPost(false);
		EditText field = (EditText) post.findViewById(R.id.comment);
		field.setText("my words");
		post.findViewById(R.id.sendComment).performClick();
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
		assertFalse(post.emjiPopup.isShowing());
		keyboardOpens();
		assertTrue(post.emjiPopup.isShowing());
		GridView people = page(R.id.emojis_tab_1_people, a -> a.getCount() == People.DATA.length);
		people.performItemClick(null, 0, 0);
		assertEquals(People.DATA[0].getEmoji(), field.getText().toString());
		post.emjiPopup.getContentView().findViewById(R.id.emojis_backspace).performClick();
		assertEquals("", field.getText().toString());
		page(R.id.emojis_tab_0_recents, a -> a != people.getAdapter() && a.getCount() > 0 && a.getItem(0) == People.DATA[0]);
	}

	@Test
	public void stickerFromEnabledPackIsSent() throws Exception {
		openPost(true);
		post.findViewById(R.id.emojiButon).performClick();
		keyboardOpens();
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
		item(sounds, 2, R.id.playButton).performClick();
		assertTrue(pool.wasResourcePlayed(R.raw.en_hello));
		assertEquals(0, count(""));
		pool.clearPlayed();
		post.findViewById(R.id.soundStickerToggle).performClick();
		item(sounds, 0, R.id.taza_sound_emoji_image).performClick();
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
}
