/*
 * Runs the phone-book sync against PhoneTestBase's contacts, the local contacts table and the
 * server's copy. Activation stores the book under an "All contacts" group, and a NetworkThread
 * then handles suggestions, edited contacts and profile pictures. The refresh menu re-syncs the
 * book, and the server's list has to follow it. Dirty and linked raw contacts are merged by
 * ContactsManager, and DBHelper's contact and group queries are checked on rows inserted by hand.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.Backend;

/** The phone's contacts in the app and on the server; the diffing and queries that contacts and groups rest on. */
public class ContactsTest extends PhoneTestBase {

	private List<String> phoneBook() {
		// Leaves out raw_contact_id -1, the id of the reserved rows such as "Me", so only rows
		// taken from the phone remain.
		return rows("select fname || ' ' || msisdn from contacts where raw_contact_id != -1 order by fname");
	}

	/** The users in the server's copy of the phone book. */
	private List<String> serverFriends() throws Exception {
		// The server lists each contact as an array whose third entry is the full number.
		JSONArray l = new JSONObject(Peer.call("posts/getall/" + ME, null, "token", Commons.getToken(app))).getJSONArray("contacts");
		List<String> friends = new ArrayList<String>();
		for (int i = 0; i < l.length(); i++)
			friends.add(l.getJSONArray(i).getString(2));
		return friends;
	}

	@Test
	public void contactsAreStoredFollowedByTheNetworkThreadAndResynced() throws Exception {
		contacts.put(1, "Ann", "0151 22222222");
		contacts.put(2, "Bob", "0151 33333333");
		activate(CC, ME.substring(2));
		assertEquals(Arrays.asList("All contacts"), rows("select group_name from groups"));
		// "0151 22222222" is stored as "15122222222", without the leading 0 and the space.
		assertEquals(Arrays.asList("Ann 15122222222", "Bob 15133333333"), phoneBook());
		assertEquals(2, DBHelper.getInstance(app).queryGroupChildrenCount("1"));

		NetworkThread thread = new NetworkThread("test");
		thread.start();
		// The queue methods post to the thread's handler, so they must wait until the thread has
		// created it.
		waitFor("the thread's handler", () -> thread.mHandler != null);
		thread.queueFriendSuggesstion(app);
		// Suggestions are stored as feed rows with msisdn 4, using the contact's name as the
		// caption, the kind FeedTest shows as a friend suggestion.
		waitFor("suggestions", () -> rows("select caption from feed where msisdn = 4 order by caption").equals(Arrays.asList("Ann", "Bob")));
		contacts.clean();
		contacts.put(1, "Ann B", "0151 66666666");
		thread.queueMyContactUpdated(app);
		waitFor("the edited contact", () -> phoneBook().contains("Ann B 15166666666"));
		Backend.serve("/ann.jpeg", "image/jpeg", new byte[]{1, 2, 3});
		// The array holds the local number, the picture URL and the full number, so the picture
		// belongs to Ann's new number.
		thread.queueContactProfileForUpdate(new ContactObj("[[\"15166666666\",\"https://dc.backend.example/ann.jpeg\",\"4915166666666\"]]", app));
		waitFor("the picture", () -> rows("select profile_image from contacts where hasApp = '1'").size() == 1);
		// The stored file holds the three bytes that were served.
		assertEquals(3, new File(rows("select profile_image from contacts where hasApp = '1'").get(0)).length());
		// Ends the thread once its queued work is done.
		thread.iAmDone();

		// the server's book holds Ann's new number in place of her old one
		for (String number : new String[]{"15122222222", "15133333333", "15144444444", "15166666666"})
			new Peer(number);
		// Ann's old number is gone and 15144444444 is not in the book yet, so only Bob and Ann's
		// new number remain.
		assertEquals(Arrays.asList(CC + "15133333333", CC + "15166666666"), serverFriends());
		// Bob loses his number and Cid is added, so the re-sync must remove one friend and add
		// another.
		contacts.put(2, "Bob", null);
		contacts.put(3, "Cid", "0151 44444444");
		shadowOf(Robolectric.buildActivity(ShekoMakoActivity.class).setup().get()).clickMenuItem(R.id.refresh_account);
		// the local row is stored before the server is told
		waitFor("re-sync", () -> phoneBook().equals(Arrays.asList("Ann B 15166666666", "Cid 15144444444"))
				&& serverFriends().size() == 2);
		// After the re-sync Bob is gone and Cid has taken his place.
		assertEquals(Arrays.asList(CC + "15166666666", CC + "15144444444"), serverFriends());
	}

	@Test
	public void dirtyRawContactsAreRemovedAddedOrRenamed() throws Exception {
		contacts.put(1, "Ann", "0151 22222222");
		contacts.put(2, "Bob", "0151 33333333");
		// A blank name is replaced by the number as typed without the space, which gives
		// "015177777777" in the book below.
		contacts.put(3, " ", "0151 77777777");
		activate(CC, ME.substring(2));
		contacts.clean();
		contacts.put(1, "Annie", "0151 22222222");
		contacts.put(2, "Bob", null);
		contacts.put(4, "Dan", "0151 88888888");
		// The dirty rows rename Ann, remove Bob, who has no number, and add Dan. Raw contact 3 is
		// left as it was.
		new ContactsManager(app).hanldeMyUpdatedContact();
		List<String> book = Arrays.asList("015177777777 15177777777", "Annie 15122222222", "Dan 15188888888");
		assertEquals(book, phoneBook());
		// Group 1 follows the same changes and holds three members.
		assertEquals(3, DBHelper.getInstance(app).queryGroupChildrenCount("1"));
		contacts.rows.clear();
		// With the phone's rows emptied, the stale check removes nothing, and the book stays as it
		// was.
		new ContactsManager(app).deleteStaleContacts();
		assertEquals(book, phoneBook());
	}

	@Test
	public void linkedRawContactKeepsItsOwnNumbers() throws Exception {
		contacts.put(1, "Ann", "0151 22222222");
		activate(CC, ME.substring(2));
		contacts.clean();
		contacts.put(1, "Ann", "0151 22222222");
		contacts.put(5, "Ann", "0151 99999999");
		// Raw contact 5 is merged into 1 on the phone, but each keeps its own row and number
		// locally.
		contacts.link(5, 1);
		new ContactsManager(app).hanldeMyUpdatedContact();
		assertEquals(Arrays.asList("1 15122222222", "5 15199999999"), rows("select raw_contact_id || ' ' || msisdn from contacts where raw_contact_id > 0 order by msisdn"));
	}

	@Test
	public void contactAndGroupQueries() {
		DBHelper db = DBHelper.getInstance(app);
		long all = db.insertGroup("All contacts", 0), family = db.insertGroup("Family", 0);
		long ann = db.insertContact(1, 101, "15122222222", "Ann", "", "", "-1", 1, "4915122222222");
		long bob = db.insertContact(2, 102, "15133333333", "Bob", "", "", "-1", 0, null);
		db.insertContact(-1, -1, ME, "Me", "", "", "", 2, ME);
		// A second contact with a number already stored is refused with -1.
		assertEquals(-1, db.insertContact(3, 103, "15122222222", "Twin", "", "", "-1", 0, null));
		db.addContactToGroup(ann, (int) all);
		db.addContactToGroup(bob, (int) all);
		db.addContactToGroup(ann, (int) family);
		// Ann (hasApp 1) and Bob (hasApp 0) are both in the group, yet this lists only one of
		// them.
		assertEquals(1, db.queryGroupChildren(String.valueOf(all)).getCount());
		assertEquals(1, db.queryGroupsForAdd().getCount());
		// Given the numbers still on the phone, only Bob is stale; the "Me" row with
		// raw_contact_id -1 is not reported.
		DBHelper.ContactCursor stale = db.queryStaleContacts(Arrays.asList("15122222222"));
		assertEquals(1, stale.getCount());
		stale.moveToFirst();
		assertEquals("Bob", stale.getContact().getFirstName());
		// A known full number gives the contact's first name, and an unknown one gives the number
		// itself.
		assertEquals("Ann", db.getMeTheDisplayName("4915122222222"));
		assertEquals("4915199999999", db.getMeTheDisplayName("4915199999999"));
		assertEquals(1, db.userHasFriends());
		db.deleteContactFromContacts(String.valueOf(ann));
		// Deleting Ann also removes her membership of Family.
		assertEquals(0, db.queryGroupChildrenCount(String.valueOf(family)));
		db.deleteGroup(String.valueOf(all));
		assertEquals(Arrays.asList("Family"), rows("select group_name from groups"));
		// Deleting a group removes its memberships too, so none remain for it.
		assertEquals(0, db.queryGroupChildrenCount(String.valueOf(all)));
	}
}
