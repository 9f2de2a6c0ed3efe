package com.obberix.android;

import android.content.Context;
import android.net.Uri;

/**
 * The comments' loader: reloads on notifyChange of the comment content URI.
 */
public abstract class SQLiteCommentCurosrLoader extends SQLiteCursorLoader {
	public SQLiteCommentCurosrLoader(Context context) {
		super(context, Uri.parse(Commons.COMMENT_URI));
	}
}
