package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import server.Backend;

/** Jobs J16-J23: NewPostAct, reached from the feed's menu, sends to a contact who has the app. */
public class NewPostTest extends AppTestBase {
	static final String FRIEND = "4915100000002";

	/** Host part: the phone book holds the friend. */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1", "raw_contact_id", "data2" });
			c.addRow(new Object[] { 1, "Friend", "+" + FRIEND, 1, 2 });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// The friend joins through the server API as the app does: actv-user, verify-user, perm-user.
	private static void registerFriend() throws Exception {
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

	// Activated with the friend in the phone book; the feed's menu opens the new-post screen.
	private NewPostAct openNewPost(Intent extras) throws Exception {
		registerFriend();
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		activate("49", "15100000001");
		ShekoMakoActivity feed = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
		assertTrue(shadowOf(feed).clickMenuItem(R.id.menu_item_new_post));
		Intent i = shadowOf(feed).getNextStartedActivity();
		if (extras != null)
			i.putExtras(extras);
		return Robolectric.buildActivity(NewPostAct.class, i).setup().get();
	}

	private static GridView grid(NewPostAct a, int id) { return (GridView) a.findViewById(id); }

	private static void tap(GridView g, int position) { g.performItemClick(null, position, 0); }

	// Chooses the friend (the last item after the groups) and sends; returns the post the friend gets.
	private JSONObject send(NewPostAct a) throws Exception {
		GridView g = grid(a, R.id.contactsGridView);
		tap(g, g.getCount() - 1);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_send_new_post));
		assertTrue(a.isFinishing());
		final List<Map<String, String>> got = new java.util.ArrayList<Map<String, String>>();
		waitFor("the post at the friend", () -> got.addAll(Backend.takePushes(FRIEND)) && false || !got.isEmpty());
		assertEquals("NEW_POST", got.get(0).get("action"));
		return new JSONObject(got.get(0).get("post")).getJSONObject("post");
	}

	@Test
	public void textPostWithLink() throws Exception {
		Backend.serve("/page.html", "text/html", "<html><head><title>A page</title></head></html>".getBytes());
		NewPostAct a = openNewPost(null);
		((EditText) a.findViewById(R.id.postEditText)).setText("see https://myapp.example/page.html");
		JSONObject post = send(a);
		assertEquals("see https://myapp.example/page.html", post.getString("text"));
		waitFor("the link preview", () -> {
			Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery("select media_type, img_url from feed where media_type = ?", new String[] { "4" });
			boolean done = c.moveToFirst() && c.getString(1).contains("A page");
			c.close();
			return done;
		});
	}
}
