package com.obberix.android;

import android.content.Context;

/**
 * A JSON array of contact entries from the server, with the context to handle it in.
 */
public class ContactObj {
	String json;
	private Context context;

	public ContactObj(String json, Context context) {
		this.json = json;
		this.context = context;
	}

	public String getJson() { return json; }

	public Context getContext() { return context; }
}
