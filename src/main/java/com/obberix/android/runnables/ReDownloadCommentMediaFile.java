/*
 * Background task that downloads one comment's media file without compression into the post images
 * directory. It registers the file with the media scanner, records the local path on the comment
 * row and notifies observers of the comment URI.
 */
package com.obberix.android.runnables;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.HttpHelper;

public class ReDownloadCommentMediaFile implements Runnable {
	String url;
	long rowId;
	Context context;
	
	public ReDownloadCommentMediaFile(long rowId, String url, Context context) {
		this.rowId = rowId;
		this.url = url;
		this.context = context;
	}

	@Override
	public void run() {
		reDownloadMedia();
	}

	private void reDownloadMedia() {
		DBHelper dbhelper = DBHelper.getInstance(context);
		HttpHelper helper = new HttpHelper();
		String filename = helper.DownloadImageNoCompression(url,
				Commons.postImagesDir);
		// A null filename means the download failed, so the row and its observers are left
		// untouched.
		if (filename != null) {
			MediaScannerConnection.scanFile(context, new String[] { filename },
					null, null);
			// The row is stored with status 2. Observers are notified only when the update
			// actually changed at least one row.
			if (dbhelper.updateCommentMediaFile(rowId, filename, 2) > 0) {
				context.getContentResolver().notifyChange(
						Uri.parse("content://com.obberix.android/comment"),
						null);
			}
		}
	}
}
