package com.obberix.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import android.database.Cursor;

/** The rules under J36 and J37: ContactsManager's diffing and DBHelper's contact and group queries. */
public class ContactRulesTest extends PhoneTestBase {

	private List<String> rows(Cursor c, String column) {
		List<String> l = new ArrayList<String>();
		for (c.moveToPosition(-1); c.moveToNext();)
			l.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return l;
	}

	private List<String> phoneBook() {
		return rows(DBHelper.getInstance(app).getReadableDatabase().rawQuery(
				"select fname || ' ' || msisdn as entry from contacts where raw_contact_id != -1 order by fname", null), "entry");
	}

	@Test
	public void dirtyRawContactsAreRemovedAddedOrRenamed() throws Exception {
		contacts.put(1, "Ann", "0151 22222222");
		contacts.put(2, "Bob", "0151 33333333");
		contacts.put(3, " ", "0151 77777777");
		activate(CC, ME.substring(2));
		contacts.clean();
		contacts.put(1, "Annie", "0151 22222222");
		contacts.put(2, "Bob", null);
		contacts.put(4, "Dan", "0151 88888888");
		new ContactsManager(app).hanldeMyUpdatedContact();
		List<String> book = Arrays.asList("015177777777 15177777777", "Annie 15122222222", "Dan 15188888888");
		assertEquals(book, phoneBook());
		assertEquals(3, DBHelper.getInstance(app).queryGroupChildrenCount("1"));
		contacts.rows.clear();
		new ContactsManager(app).deleteStaleContacts();
		assertEquals(book, phoneBook());
	}

	@Test
	public void contactAndGroupQueries() {
		DBHelper db = DBHelper.getInstance(app);
		long all = db.insertGroup("All contacts", 0), family = db.insertGroup("Family", 0);
		long ann = db.insertContact(1, 101, "15122222222", "Ann", "", "", "-1", 1, "4915122222222");
		long bob = db.insertContact(2, 102, "15133333333", "Bob", "", "", "-1", 0, null);
		db.insertContact(-1, -1, "4915111111111", "Me", "", "", "", 2, "4915111111111");
		assertEquals(-1, db.insertContact(3, 103, "15122222222", "Twin", "", "", "-1", 0, null));
		db.addContactToGroup(ann, (int) all);
		db.addContactToGroup(bob, (int) all);
		db.addContactToGroup(ann, (int) family);
		assertEquals(Arrays.asList("Ann"), rows(db.queryGroupChildren(String.valueOf(all)), "fname"));
		assertEquals(Arrays.asList("Family"), rows(db.queryGroupsForAdd(), "group_name"));
		assertEquals(Arrays.asList("Bob"), rows(db.queryStaleContacts(Arrays.asList("15122222222")), "fname"));
		assertEquals("Ann", db.getMeTheDisplayName("4915122222222"));
		assertEquals("4915199999999", db.getMeTheDisplayName("4915199999999"));
		assertEquals(1, db.userHasFriends());
		db.deleteContactFromContacts(String.valueOf(ann));
		assertEquals(0, db.queryGroupChildrenCount(String.valueOf(family)));
		db.deleteGroup(String.valueOf(all));
		assertEquals(Arrays.asList("Family"), rows(db.queryGroups(), "group_name"));
		assertEquals(0, db.queryGroupChildrenCount(String.valueOf(all)));
	}
}
