package misc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a picked file or MediaStore content Uri, or null when there is none.
 */
public class ImageFilePath {

	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
