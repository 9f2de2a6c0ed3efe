/*
 * Serves contact rows from an in-memory list to queries on three kinds of path: raw contacts,
 * phone data rows, and aggregated contacts. Tests change the list through put, link and clean, and
 * query builds a new MatrixCursor from it on every call, so each change shows in the next query. A
 * row whose number is null counts as deleted: raw contact queries report it with deleted = 1, and
 * the other two paths leave it out.
 */
package com.obberix.android;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The phone's contacts app: one phone row per raw contact, aggregated with the same id unless linked. */
public class PhoneContacts extends ContentProvider {
	// {raw id, name, number or null when deleted, dirty, contact id}
	final List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * An existing raw id gets its name and number overwritten and is marked dirty again. A new raw
	 * id starts dirty with its own id as contact id, so put(5, n, x) adds {5, n, x, 1, 5}.
	 */
	public void put(int raw, String name, String number) {
		for (Object[] r : rows)
			if ((Integer) r[0] == raw) {
				r[1] = name; r[2] = number; r[3] = 1;
				return;
			}
		rows.add(new Object[]{raw, name, number, 1, raw});
	}

	/** Links the raw contact into another's aggregate contact. */
	public void link(int raw, int contact) {
		for (Object[] r : rows)
			if ((Integer) r[0] == raw)
				r[4] = contact;
	}

	/**
	 * Sets dirty to 0 on every row, so raw contact queries report 0 until a later put.
	 */
	public void clean() {
		for (Object[] r : rows)
			r[3] = 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		MatrixCursor c;
		if (path.startsWith("/raw_contacts")) {
			c = new MatrixCursor(new String[]{"_id", "contact_id", "deleted", "dirty"});
			for (Object[] r : rows)
				c.addRow(new Object[]{r[0], r[4], r[2] == null ? 1 : 0, r[3]});
		} else if (path.startsWith("/data/phones")) {
			c = new MatrixCursor(new String[]{"_id", "contact_id", "raw_contact_id", "data1", "data2", "display_name", "has_phone_number"});
			// The selection text picks the key. If it starts with raw_contact_id, args[0] is
			// matched against the raw id; otherwise it is matched against the contact id. Each
			// phone row's _id is 100 plus the raw id.
			for (Object[] r : rows)
				if (r[2] != null && String.valueOf(r[selection.startsWith("raw_contact_id") ? 0 : 4]).equals(args[0]))
					c.addRow(new Object[]{100 + (Integer) r[0], r[4], r[0], r[2], 2, r[1], 1});
		} else {
			c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number", "times_contacted"});
			List<Object> seen = new ArrayList<Object>();
			for (Object[] r : rows)
				if (r[2] != null && !seen.contains(r[4]) && seen.add(r[4]))
					c.addRow(new Object[]{r[4], r[1], 1, r[4]});
		}
		return c;
	}

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
