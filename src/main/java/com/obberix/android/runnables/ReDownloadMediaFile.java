/*
 * Re-fetches a post's media and records the local paths on its database row. The row is first
 * marked DOWNLOADING_MEDIA and feed observers are notified. The work then branches on media type:
 * a video plus a saved mini thumbnail, each https entry of an image or collage JSON array, a
 * single image when the name is not an array, or an audio file. Every success stores the paths
 * with status 2, notifies the feed and returns. Anything that falls through ends with the row
 * marked DOWNLOADING_MEDIA_FAILED.
 */
package com.obberix.android.runnables;

import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.HttpHelper;
import com.obberix.android.PostObject;

import java.util.Arrays;

import misc.PictureUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class ReDownloadMediaFile implements Runnable {
	public String TAG = "ReDownloadMediaFile";
	PostObject pObj;

	public ReDownloadMediaFile(PostObject postObject) {
		pObj = postObject;
	}

	@Override
	public void run() {
		reDownloadMediaFile();
	}

	private void reDownloadMediaFile() {
		Commons.logIt(TAG, "pObj.getmediaFileName" + pObj.getmediaFileName());
		PictureUtils picUtil = new PictureUtils();
		// Stays empty for every non-video post and for a video whose thumbnail could not be saved.
		String videoThumbnailFilename = "";
		// Marked before any network work, so the feed can show a spinner while the download runs.
		DBHelper.getInstance(pObj.getContext()).updatePostNotSentYet(Commons.DOWNLOADING_MEDIA,
				pObj.getRowId());
		/** Notify UI of video spinner */
		pObj.getContext()
				.getContentResolver()
				.notifyChange(
						Uri.parse("content://com.obberix.android/feed"),
						null);

		if (pObj.getMediaType() == Commons.VIDEO_POST) {
			HttpHelper helper = new HttpHelper();

			String DownloadedVideoPath = helper.DownloadVideo(pObj
					.getmediaFileName());
			if (DownloadedVideoPath != null) {
				// The downloaded path is split with "." and "/" and the result becomes the
				// thumbnail's base name, saved under thumbnailDir with ".jpeg".
				String filenameWithoutExtension = Commons.getFilename(
						DownloadedVideoPath, ".", "/");
				// If saving the thumbnail fails, the video path is still stored, with an empty
				// thumbnail path.
				if (picUtil.saveImageInSd(Commons.thumbnailDir,
						ThumbnailUtils.createVideoThumbnail(
								DownloadedVideoPath, MediaStore.Video.Thumbnails.MINI_KIND),
						filenameWithoutExtension + ".jpeg")) {
					videoThumbnailFilename = Commons.thumbnailDir
							+ filenameWithoutExtension + ".jpeg";
				}
				DBHelper.getInstance(pObj.getContext())
						.updateFiledPostMediaUrl(DownloadedVideoPath,
								videoThumbnailFilename, 2, pObj.getRowId());
				/** Notify UI sent post */
				pObj.getContext()
						.getContentResolver()
						.notifyChange(
								Uri.parse("content://com.obberix.android/feed"),
								null);
				// Returning here skips the failure update at the end.
				return;
			}
		}

		if (pObj.getMediaType() == Commons.IMAGE_POST
				|| pObj.getMediaType() == Commons.COLLAGE_POST) {
			try {
				// The media name may be a JSON array of entries. A plain string throws
				// JSONException and is handled as a single URL in the catch block.
				JSONArray imageArray = new JSONArray(pObj.getmediaFileName());
				String imageFileNames[] = new String[imageArray.length()];
				boolean atLeastOneMediaFailed = false;
				for (int i = 0; i < imageArray.length(); i++) {
					Commons.logIt("imageArray.getString(i) inside retry"
							+ imageArray.getString(i));
					if (imageArray.getString(i).startsWith("https")) {

						imageFileNames[i] = new HttpHelper().DownloadImageNoCompression(
								imageArray.getString(i),
								Commons.postImagesDir);
						// A failed download keeps the remote URL in its slot and marks the whole
						// post as failed.
						if (imageFileNames[i] == null) {
							atLeastOneMediaFailed = true;
							imageFileNames[i] = imageArray.getString(i);
						}
					} else {
						imageFileNames[i] = imageArray.getString(i);
					}
				}
				// Rebuilds the array in the original order, with downloaded entries replaced by
				// local paths.
				String imageFileString = new JSONArray(
						Arrays.asList(imageFileNames)).toString();
				// With any entry failed, the partly updated array is still saved, but with
				// DOWNLOADING_MEDIA_FAILED instead of 2.
				if (atLeastOneMediaFailed) {
					DBHelper.getInstance(pObj.getContext())
							.updateFiledPostMediaUrl(imageFileString,
									videoThumbnailFilename, Commons.DOWNLOADING_MEDIA_FAILED, pObj.getRowId());
					/** Notify UI */
					pObj.getContext()
							.getContentResolver()
							.notifyChange(
									Uri.parse("content://com.obberix.android/feed"),
									null);
					return;
				}

				DBHelper.getInstance(pObj.getContext())
						.updateFiledPostMediaUrl(imageFileString,
								videoThumbnailFilename, 2, pObj.getRowId());
				/** Notify UI sent post */
				pObj.getContext()
						.getContentResolver()
						.notifyChange(
								Uri.parse("content://com.obberix.android/feed"), null);
				return;

			} catch (JSONException e1) {
				// Not a JSON array, so the whole media name is downloaded as one image.
				HttpHelper helper = new HttpHelper();
				String pFileName = helper.DownloadImageNoCompression(
						pObj.getmediaFileName(),Commons.postImagesDir);
				if (pFileName != null) {
					DBHelper.getInstance(pObj.getContext())
							.updateFiledPostMediaUrl(pFileName,
									videoThumbnailFilename, 2, pObj.getRowId());
					/** Notify UI sent post */
					pObj.getContext()
							.getContentResolver()
							.notifyChange(
									Uri.parse("content://com.obberix.android/feed"),
									null);
					return;
				}
				// A failed single download falls through to the audio check and then to the
				// failure update below.
				e1.printStackTrace();
			}

		}

		Commons.logIt(TAG, "pObj.getmediaFileName" + pObj.getMediaType());
		// Reached for audio posts, and also by video and image posts whose download failed, which
		// do not match here.
		if (pObj.getMediaType() == Commons.AUDIO_POST) {
			HttpHelper helper = new HttpHelper();

			String DownloadedAudioFilePath = helper.downloadFile(
					pObj.getmediaFileName(), Commons.AUDIO_POST);
			if (DownloadedAudioFilePath != null) {
				DBHelper.getInstance(pObj.getContext()).updateFiledPostMediaUrl(
						DownloadedAudioFilePath, videoThumbnailFilename, 2,
						pObj.getRowId());
				/** Notify UI sent post */
				pObj.getContext()
						.getContentResolver()
						.notifyChange(
								Uri.parse("content://com.obberix.android/feed"), null);
				return;
			}
		}
		// Reached whenever no branch returned: a failed video, audio or single-image download, or
		// a media type that matches none of the branches.
		DBHelper.getInstance(pObj.getContext()).updatePostNotSentYet(Commons.DOWNLOADING_MEDIA_FAILED,
				pObj.getRowId());
		/** Notify UI */
		pObj.getContext().getContentResolver().notifyChange(

		Uri.parse("content://com.obberix.android/feed"), null);

	}
}
