package com.obberix.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor of loadCursor() off the main thread and delivers it as it is. No provider
 * backs the content URI, so the loader watches it itself and reloads on every notifyChange.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
	private final Uri uri;
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private boolean observing;
	private Cursor mCursor;

	public SQLiteCursorLoader(Context context) {
		this(context, Uri.parse(Commons.FEED_URI));
	}

	SQLiteCursorLoader(Context context, Uri uri) {
		super(context);
		this.uri = uri;
	}

	protected abstract Cursor loadCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = loadCursor();
		if (cursor != null)
			cursor.getCount(); // fills the window here rather than on the main thread
		return cursor;
	}

	@Override
	public void deliverResult(Cursor data) {
		if (isReset()) {
			if (data != null)
				data.close();
			return;
		}
		Cursor old = mCursor;
		mCursor = data;
		if (isStarted())
			super.deliverResult(data);
		if (old != null && old != data && !old.isClosed())
			old.close();
	}

	@Override
	protected void onStartLoading() {
		if (!observing) {
			getContext().getContentResolver().registerContentObserver(uri, true, observer);
			observing = true;
		}
		if (mCursor != null)
			deliverResult(mCursor);
		if (takeContentChanged() || mCursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		if (data != null && !data.isClosed())
			data.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		getContext().getContentResolver().unregisterContentObserver(observer);
		observing = false;
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
	}
}
