/*
 * Checks the feed screen of an activated phone: one card per post type, the viewers of pictures
 * and collages, pull-to-refresh against the server, and the options and context menus. Posts are
 * written with DBHelper, or by a second user through api, which sends form fields to the backend
 * the way the app does. open builds the activity and waits for the feed adapter, and card renders
 * one row afresh so its views can be checked.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obberix.android.exp.ExpActivity;
import com.obberix.android.gcm.Gcm;

import pl.droidsonroids.gif.GifDrawable;
import server.Backend;

/** The feed (ShekoMakoFragment) of an activated phone. */
public class FeedTest extends AppTestBase {
	/**
	 * Full numbers with country code 49; ME is this phone once activated.
	 */
	static final String ME = "4915111111111", FRIEND = "4915122222222", OTHER = "4915133333333";
	ShekoMakoActivity activity;
	ShekoMakoFragment feed;
	String friendToken;

	private ListView open() throws Exception {
		activity = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
		feed = (ShekoMakoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The adapter is set only after the feed has loaded off the main thread.
		waitFor("the feed", () -> feed.getListAdapter() != null);
		return feed.getListView();
	}

	/**
	 * fields holds name and value pairs, so it must have an even length; a status other than 200
	 * fails the test, with the path as the message.
	 */
	private static JSONObject api(String path, String... fields) throws Exception {
		MultipartUtility m = new MultipartUtility("https://dc.backend.example/" + path, "UTF-8");
		for (int i = 0; i < fields.length; i += 2)
			m.addFormField(fields[i], fields[i + 1]);
		HttpResponseObj r = m.finish2();
		assertEquals(path, 200, r.getHttpRespCode());
		return new JSONObject(r.gethttpRespText());
	}

	// A second user joins through the server's API, as the app does, knowing this phone
	private void friendJoins() throws Exception {
		// Creating the user returns a token that the next two calls need.
		friendToken = api("users/create/" + FRIEND, "country_code", "49", "actv-user", "None").getString("token");
		api("users/create/" + FRIEND, "token", friendToken, "verify-user", "", "reg_code", Backend.smsCode(FRIEND));
		// Listing ME among the friend's contacts is what lets the friend's posts reach this phone.
		api("users/create/" + FRIEND, "token", friendToken, "perm-user", "", "gcm_regid", "", "contacts", new JSONArray().put(ME).toString());
	}

	private int friendPosts(String text) throws Exception {
		// Each post is seen by ME and OTHER.
		String to = new JSONObject().put("msisdns", new JSONArray().put(ME).put(OTHER)).toString();
		// The text also serves as the uuid, so each text is used only once per test.
		return api("posts/create/" + FRIEND, "token", friendToken, "text", text, "uuid", text, "json_permi", to).getInt("cid");
	}

	private View card(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so checks never see a recycled
		// view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	private static boolean shown(View card, int id) {
		return card.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String file(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// Writes a 4×4 PNG and returns its absolute path.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}

	@Test
	public void cardsPerType() throws Exception {
		activate("49", "15111111111");
		DBHelper db = DBHelper.getInstance(app);
		String perm = new JSONObject().put("msisdns", new JSONArray().put(ME).put(OTHER).put(FRIEND).put("4915144444444").put("4915155555555")).toString();
		String img = file("a.png"), gif = file("b.gif");
		String[][] rows = {{"1", "Friend"}, {"2", "Announce"}, {"3", "Ad"}, {"4", "Bob"}, {ME, "text"},
				{ME, "link"}, {ME, "image"}, {ME, "gif"}, {ME, "collage"}, {ME, "video"}, {ME, "audio"}, {ME, "no media"}};
		String[] media = {"", "", "", "", "", new JSONArray().put("http://x.example/p.png").put("<b>Title</b>").toString(),
				new JSONArray().put(img).toString(), new JSONArray().put(gif).toString(),
				new JSONArray().put(img).put(img).toString(), img, img, null};
		// The post type per row, matched by position to rows and media.
		int[] types = {2, 2, 2, 2, 2, 4, 1, 1, 3, 0, 6, 1};
		for (int i = 0; i < rows.length; i++)
			db.newSaveFeed1(null, rows[i][0], rows[i][1], media[i], 1700000000L - i, i == 4 ? perm : i == 5 ? "{\"msisdns\":[\"" + OTHER + "\"]}" : "{\"msisdns\":[]}",
					String.valueOf(100 + i), i == 10 ? 0 : 2, types[i], i == 9 ? img : "", "");
		// Gives card 4 one waiting comment.
		db.increasePostWaitingByOne("104");
		ListView list = open();
		assertEquals(12, list.getAdapter().getCount());
		// Rows with sender 1 to 4 are shown as a friend request, an announcement, an ad and a
		// friend suggestion.
		assertTrue(text(card(list, 0), R.id.status).endsWith(app.getString(R.string.friend_request)));
		assertEquals("Announce", text(card(list, 1), R.id.status));
		assertEquals("Ad", text(card(list, 2), R.id.status));
		assertTrue(text(card(list, 3), R.id.status).startsWith(app.getString(R.string.friend_sugg) + " Bob"));
		View c = card(list, 4);
		assertEquals("text", text(c, R.id.status));
		// This phone's own posts are labelled "Me " with a trailing space.
		assertEquals("Me ", text(c, R.id.from));
		assertEquals("1 Taza comment", text(c, R.id.waitingComments));
		assertTrue(text(c, R.id.feedTs).contains("2023"));
		// The link's title follows the caption after a blank line, with the HTML tags removed.
		assertEquals("link\n\nTitle", text(card(list, 5), R.id.status));
		assertTrue(shown(card(list, 6), R.id.feed_imageView));
		assertTrue(((ImageView) card(list, 7).findViewById(R.id.feed_imageView)).getDrawable() instanceof GifDrawable);
		assertTrue(shown(card(list, 8), R.id.fullScreen));
		assertTrue(shown(card(list, 9), R.id.feedPlayButton));
		c = card(list, 10);
		// An unsent audio post shows the waiting clock in place of its time.
		assertTrue(shown(c, R.id.feedPlayButton) && shown(c, R.id.feedWaitingClock) && !shown(c, R.id.feedTs));
		assertFalse(shown(c, R.id.waitingComments));
		assertEquals("no media", text(card(list, 11), R.id.status));
		// the "+N" badge after 3 avatars lists who sees the post
		ViewGroup who = (ViewGroup) card(list, 4).findViewById(R.id.whoSeesThisLayout);
		// Five viewers give three avatars plus the "+N" badge at index 3.
		assertEquals(4, who.getChildCount());
		who.getChildAt(3).performClick();
		waitFor("who sees this", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// This phone is listed as "Me", and a number without a contact is listed as the bare
		// number.
		assertEquals("Me", d.getListView().getAdapter().getItem(0).toString());
		assertEquals(OTHER, d.getListView().getAdapter().getItem(1).toString());
		// a post seen only by someone not in the address book lists that number
		((ViewGroup) card(list, 5).findViewById(R.id.whoSeesThisLayout)).getChildAt(1).performClick();
		waitFor("who sees the link", () -> ShadowAlertDialog.getLatestAlertDialog() != d);
		assertEquals(OTHER, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void viewers() throws Exception {
		activate("49", "15111111111");
		DBHelper db = DBHelper.getInstance(app);
		String img = file("a.png");
		// Gives the "Me" contact a picture, so the profile image opens a viewer with one page.
		db.updateContactUsingMsisdn(file("me.jpeg"), ME, ME);
		db.newSaveFeed1(null, ME, "collage", new JSONArray().put(img).put(img).put(file("b.gif")).toString(), 1, "{}", "9", 2, 3, "", "");
		ListView list = open();
		card(list, 0).findViewById(R.id.shekoMakoProfileImage).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), i.getComponent().getClassName());
		ViewPager pager = (ViewPager) Robolectric.buildActivity(ViewPagerActivity.class, i).setup().get().findViewById(R.id.view_pager);
		waitFor("the photo", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
		card(list, 0).findViewById(R.id.fullScreen).performClick();
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreenCollage.class.getName(), i.getComponent().getClassName());
		// Set before the collage is built, so it lays itself out for that density.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		FullScreenCollage collage = Robolectric.buildActivity(FullScreenCollage.class, i).setup().visible().get();
		ViewGroup tiles = (ViewGroup) collage.findViewById(R.id.fullScreenCollageRelativeLayout);
		waitFor("the collage", () -> tiles.getChildCount() == 3);
		// Tile 1 is a fifth of the container's width.
		assertEquals(tiles.getWidth() / 5, tiles.getChildAt(1).getLayoutParams().width);
		FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class,
				new Intent(app, FullScreenImageActivity.class).putExtra("filePath", img)).setup().get();
		waitFor("the image", () -> ((ImageView) full.findViewById(R.id.imgDisplay)).getDrawable() != null);
	}

	@Test
	public void refreshStoresAndGoesUp() throws Exception {
		activate("49", "15111111111");
		friendJoins();
		// Bob is stored as a contact with the friend's number, so the friend's posts show his
		// name.
		long contact = DBHelper.getInstance(app).insertContact(7, 7, FRIEND, "Bob", "", "", "", 0, null);
		new ContactsManager(app).createContacOnTheBackend(contact, FRIEND);
		int first = friendPosts("first");
		for (int i = 0; i < 8; i++)
			DBHelper.getInstance(app).newSaveFeed1(null, ME, "old" + i, "", 1000 + i, "{\"msisdns\":[]}", null, 2, 2, "", "");
		ListView list = open();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshContainer);
		swipe.setRefreshing(true);
		// Acts as a pull gesture; it calls the layout's listener directly.
		refresh(swipe);
		// 8 local posts plus the friend's first one make 9.
		waitFor("the first post", () -> list.getAdapter().getCount() == 9);
		MultipartUtility m = new MultipartUtility("https://dc.backend.example/users/update/" + FRIEND, "UTF-8");
		m.addFormField("token", friendToken);
		m.addFilePart("uploaded_file", new File(file("pic.png")));
		assertEquals(200, m.finish2().getHttpRespCode());
		// Posts are sorted by second, so the next post must come at least a second later to be
		// sorted above this one.
		Thread.sleep(1000); // the feed sorts by the second: the second post comes a second later
		friendPosts("second");
		api("comments/create/" + FRIEND + "/" + first, "token", friendToken, "text", "hi", "uuid", "c1");
		refresh(swipe);
		// Also waits for the refresh to end and for the comment on the first post, now second in
		// the list.
		waitFor("the second post and the comment", () -> list.getAdapter().getCount() == 10 && !swipe.isRefreshing()
				&& "1 Taza comment".equals(text(card(list, 1), R.id.waitingComments)));
		// Bob's name comes from the contact, and his uploaded picture was stored as a file.
		assertEquals("Bob ", text(card(list, 0), R.id.from));
		assertEquals("1 Taza comment", text(card(list, 1), R.id.waitingComments));
		Feed f = ((DBHelper.FeedCursor) list.getAdapter().getItem(0)).getFeed();
		assertTrue(new File(f.getProfileImage()).isFile());
		// After the refresh the list is not at the top, and the go-up bar is offered.
		assertEquals(2, list.getFirstVisiblePosition());
		View bar = activity.findViewById(R.id.goUpBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		activity.findViewById(R.id.goupbar_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing the bar hides it and scrolls back to the first row.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(0, list.getFirstVisiblePosition());
	}

	private static void refresh(SwipeRefreshLayout swipe) throws Exception {
		// Reads the listener from the private field, since the layout offers no public way to call
		// it.
		java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
	}

	@Test
	public void optionsMenu() throws Exception {
		activate("49", "15111111111");
		DBHelper db = DBHelper.getInstance(app);
		db.newSaveFeed1(null, ME, "older", "", 1, "{}", "1", 2, 2, "", "");
		db.newSaveFeed1(null, ME, "newer", "", 2, "{}", "2", 2, 2, "", "");
		ListView list = open();
		// Silent mode is stored in Commons, and the menu item then offers the opposite.
		shadowOf(activity).clickMenuItem(R.id.menu_item_silent);
		assertTrue(Commons.isSilent(app));
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem silent = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_silent);
		assertEquals(app.getString(R.string.not_silent), silent.getTitle().toString());
		assertEquals(R.drawable.ic_bell_slash, shadowOf(silent.getIcon()).getCreatedFromResId());
		shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
		// Sorting with no waiting comments only shows a toast.
		assertEquals(app.getString(R.string.unread_comment), ShadowToast.getTextOfLatestToast());
		db.increasePostWaitingByOne("1");
		shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
		// Once the older post has a waiting comment, sorting puts it first.
		waitFor("the sort", () -> ((DBHelper.FeedCursor) list.getAdapter().getItem(0)).getFeed().getCid().equals("1"));
		shadowOf(activity).clickMenuItem(R.id.menu_item_invite);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		// An empty registration id makes refresh_account register the device again.
		new Gcm(app).storeRegistrationId(app, "");
		shadowOf(activity).clickMenuItem(R.id.refresh_account);
		waitFor("registered again", () -> new Gcm(app).getRegistrationId(app).length() > 0);
		shadowOf(activity).clickMenuItem(R.id.menu_item_contacts);
		assertEquals(ExpActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof Profile);
	}

	@Test
	public void contextMenu() throws Exception {
		activate("49", "15111111111");
		DBHelper.getInstance(app).newSaveFeed1(null, ME, "see http://x.example", "", 1700000000L, "{\"msisdns\":[]}", "5", 2, 2, "", "");
		ListView list = open();
		// Each item is chosen after a fresh long click on the first row, which opens the context
		// menu for that row.
		int[] items = {R.id.menu_item_copy_post_text, R.id.menu_item_forward_post, R.id.menu_item_call_contact, R.id.menu_item_share, R.id.menu_item_delete_post};
		for (int id : items) {
			list.getChildAt(0).performLongClick();
			activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
		}
		assertEquals("see http://x.example", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// Robolectric returns started intents newest first, so the share, call and forward intents
		// are checked in the reverse of the order they were picked.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		assertEquals("tel:" + ME, shadowOf(app).getNextStartedActivity().getDataString());
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals(NewPostAct.class.getName(), forward.getComponent().getClassName());
		// Forwarding opens a new post prefilled with the text.
		assertEquals("see http://x.example", forward.getStringExtra("NewPostAct.text"));
		waitFor("the delete", () -> list.getAdapter().getCount() == 0);
		// Deleting removes the card and shows the undo bar.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.undoBar).getVisibility());
		activity.findViewById(R.id.undobar_button).performClick();
		waitFor("the undo", () -> list.getAdapter().getCount() == 1);
		// Undo brings back the same post, cid 5.
		assertEquals("5", ((DBHelper.FeedCursor) list.getAdapter().getItem(0)).getFeed().getCid());
	}
}
