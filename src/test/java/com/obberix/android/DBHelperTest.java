/*
 * Calls DBHelper directly on the fresh database AppTestBase gives each test. It checks the order
 * of the feed, names joined from contacts, unique post ids and the waiting-comment counters, as
 * well as group, stale-contact and comment queries. The upgrade test rebuilds the tables of each
 * old version by hand and reopens them through DBHelper. Every version has to keep its feed row,
 * accept new posts and comments, and end with four reserved contact rows.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** DBHelper's feed, contact and comment queries and its upgrade path. */
public class DBHelperTest extends AppTestBase {
	static final String BOB = "4915122222222";

	/**
	 * Moves the shared cursor, so an earlier Feed from the same cursor should not be used after
	 * this.
	 */
	private static Feed feed(DBHelper.FeedCursor c, int position) {
		c.moveToPosition(position);
		return c.getFeed();
	}

	@Test
	public void feedOrderNamesAndWaiting() {
		DBHelper db = DBHelper.getInstance(app);
		db.insertContact(5, 5, "15122222222", "Bob", "B", "", "/p.jpeg", 1, BOB);
		assertTrue(db.newSaveFeed(null, BOB, "old", "", 100, "{}", "10", 2, 2, "", "u1") > 0);
		assertTrue(db.newSaveFeed(null, "4915199999999", "new", "", 200, "{}", "11", 2, 2, "", "u2") > 0);
		// cid is unique, so a second post with cid "10" is refused with -1.
		assertEquals(-1, db.newSaveFeed(null, BOB, "again", "", 300, "{}", "10", 2, 2, "", "u3"));
		assertTrue(db.postExist("10") && !db.postExist("12"));
		DBHelper.FeedCursor c = db.queryFeed();
		assertEquals(2, c.getCount());
		// Newest first: ts 200 comes before ts 100.
		assertEquals("new", feed(c, 0).getText());
		// No contact has the sender's number, so there is no name.
		assertNull(feed(c, 0).getFirstName());
		Feed old = feed(c, 1);
		// The first name and picture come from the contact whose full number sent the post.
		assertEquals("Bob", old.getFirstName());
		assertEquals("/p.jpeg", old.getProfileImage());
		// Times are stored in seconds and read back in milliseconds: 100 becomes 100000.
		assertEquals(100000, old.getTs());
		db.updatePostTs("10", 300);
		// Moving post 10 to 300 puts it ahead of post 11 at 200.
		assertEquals("old", feed(db.queryFeed(), 0).getText());
		// With no waiting comments there is nothing to update, so the method reports false.
		assertFalse(db.updateWaitingPosts());
		db.increasePostWaitingByOne("11");
		assertTrue(db.updateWaitingPosts());
		Feed waiting = feed(db.queryFeed(), 0);
		// The first row now is post 11, which has the waiting comment, even though post 10's time
		// of 300 is later.
		assertEquals(1, waiting.getWaiting());
		// resetPostWaiting takes the row's _id, not its cid.
		db.resetPostWaiting(String.valueOf(waiting.getId()));
		assertEquals(0, feed(db.queryFeed(), 0).getWaiting());
	}

	@Test
	public void contactsGroupsAndComments() {
		DBHelper db = DBHelper.getInstance(app);
		long bob = db.insertContact(5, 5, "151222", "Bob", "", "", "", 1, BOB);
		long ann = db.insertContact(6, 6, "151333", "Ann", "", "", "", 0, "4915133333333");
		db.insertContact(-1, -1, "1", "Friend Request", "", "", "", 2, "1");
		int g = (int) db.insertGroup("g", 0);
		db.addContactToGroup(bob, g);
		db.addContactToGroup(ann, g);
		// Takes group ids and returns the full numbers of members who have the app: Bob (hasApp 1)
		// but not Ann.
		Cursor c = db.queryJsonPermission(new HashSet<String>(Arrays.asList(String.valueOf(g))));
		assertTrue(c.moveToFirst() && c.getCount() == 1);
		assertEquals(BOB, c.getString(0));
		// The count includes members without the app.
		assertEquals(2, db.queryGroupChildrenCount(String.valueOf(g)));
		DBHelper.ContactCursor stale = db.queryStaleContacts(Arrays.asList("151222"));
		assertTrue(stale.moveToFirst() && stale.getCount() == 1);
		assertEquals("Ann", stale.getContact().getFirstName());
		assertEquals("Bob", db.getMeTheDisplayName(BOB));
		assertEquals("4915177777777", db.getMeTheDisplayName("4915177777777"));
		db.newSaveFeed(null, BOB, "post", "", 100, "{}", "10", 2, 2, "", "");
		db.newSaveComment("10", null, BOB, "later", "", 20, 0, "c1", 1);
		db.newSaveComment("10", "7", "4915177777777", "first", "/i.png", 10, 1, "c2", 1);
		// Post 99 does not exist, so this comment is left out of the queries below.
		db.newSaveComment("99", null, BOB, "orphan", "", 30, 0, "c3", 1);
		DBHelper.CommentsCursor comments = db.enhancedQueryComment("10");
		// Only the two comments on post 10 are returned.
		assertEquals(2, comments.getCount());
		comments.moveToFirst();
		// Comments are ordered by time, so "first" (10) comes before "later" (20).
		assertEquals("first", comments.getComment().getComment());
		comments.moveToNext();
		assertEquals("Bob", comments.getComment().getDisplayName());
		Cursor unsent = db.queryNotSentYetComments();
		assertTrue(unsent.moveToFirst() && unsent.getCount() == 1);
		// Only c1 is listed: c2 is marked sent, and c3's post is missing.
		assertEquals("c1", unsent.getString(unsent.getColumnIndex("uuid")));
		Cursor images = db.queryCommentImages("10");
		assertTrue(images.moveToFirst() && images.getCount() == 1);
		assertEquals("/i.png", images.getString(1));
	}

	@Test
	public void upgradeFromEachOldVersion() throws Exception {
		// Each old version is rebuilt from scratch; 3 and 4 have no uuid column.
		for (int version : new int[]{3, 4, 6}) {
			Field f = DBHelper.class.getDeclaredField("sInstance");
			f.setAccessible(true);
			// Clearing the singleton makes getInstance open the rebuilt file, so the upgrade runs.
			f.set(null, null);
			app.deleteDatabase("shekos.sqlite");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("shekos.sqlite"), null);
			String uuid = version >= 6 ? ", uuid text" : "";
			old.execSQL("create table feed (_id integer primary key autoincrement, msisdn UNSIGNED BIG INT, caption text, img_url text, "
					+ "thumbnail text, ts integer, json_permission text, waiting int, comment_ts integer, cid UNSIGNED BIG INT unique, "
					+ "not_sent_yet int, media_type INTEGER DEFAULT -1" + uuid + ")");
			old.execSQL("create table comments (_id integer primary key, cid UNSIGNED BIG INT, bid UNSIGNED BIG INT unique, "
					+ "comment_msisdn UNSIGNED BIG INT, comment text, img_url text, ts int, not_sent_yet int" + uuid + ")");
			old.execSQL("create table contacts (_id integer primary key autoincrement, raw_contact_id int, data_table_id int, "
					+ "msisdn UNSIGNED big int, nmsisdn UNSIGNED big int, fname text, sname text, lname text, profile_image text, "
					+ "hasApp int, ischecked int, not_sent_yet int, UNIQUE(msisdn))");
			// Reserved rows before the upgrade: none for version 3, three for version 4 and four
			// for version 6.
			for (int m = 1; m <= (version == 3 ? 0 : version == 4 ? 3 : 4); m++)
				old.execSQL("insert into contacts (raw_contact_id, msisdn, nmsisdn, hasApp) values (-1, ?, ?, 2)", new Object[]{m, m});
			old.execSQL("insert into feed (msisdn, caption, ts, comment_ts, cid) values (?, 'kept', 1, 1, 5)", new Object[]{BOB});
			// The stored version decides which upgrade steps run when DBHelper opens the file.
			old.setVersion(version);
			old.close();
			DBHelper db = DBHelper.getInstance(app);
			// The row written under the old schema is still read after the upgrade.
			assertEquals("kept", feed(db.queryFeed(), 0).getText());
			assertTrue(db.newSaveFeed(null, BOB, "new", "", 2, "{}", "6", 2, 2, "", "u") > 0);
			assertTrue(db.newSaveComment("5", null, BOB, "c", "", 1, 0, "u", 3) > 0);
			DBHelper.CommentsCursor c = db.enhancedQueryComment("5");
			c.moveToFirst();
			// The message names the version, so a failure shows which upgrade broke.
			assertEquals(version + "", 3, c.getComment().getMediaType());
			Cursor reserved = db.getReadableDatabase().rawQuery("select count(*) from contacts where raw_contact_id = -1", null);
			reserved.moveToFirst();
			// Every version ends with four reserved rows, however many it started with.
			assertEquals(version + "", 4, reserved.getInt(0));
			// Closes the helper before the next round deletes and rebuilds the file.
			db.close();
		}
	}
}
