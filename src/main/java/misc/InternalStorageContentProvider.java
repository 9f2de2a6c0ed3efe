/*
 * Exposes one writable file through a content URI: openFile ignores which URI is asked for and
 * always opens the same file, while the table operations are inert and return null or 0.
 */
package misc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.obberix.android.Profile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider of content://com.obberix.android: without mounted storage, Profile hands it to the
 * camera as EXTRA_OUTPUT, and it opens Profile's temporary photo in the app's files.
 */
public class InternalStorageContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored; the file is always opened read-write and created if
		// absent, so a writer such as the camera can fill it.
		File file = new File(getContext().getFilesDir(), Profile.TEMP_PHOTO_FILE_NAME);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
