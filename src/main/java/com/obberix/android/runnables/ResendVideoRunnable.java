/*
 * Re-uploads a stored video post as a multipart request and tracks the attempt on the post's
 * database row. The row is first set to VIDEO_NOT_SENT_YET and feed observers are notified. The
 * request sends the token, text, permission JSON, uuid and video file, with progress publishing
 * on. A 200 response stores the server's ts and cid with SENT_SUCCESSFULLY. Any other outcome
 * cleans up the request, broadcasts "done" to progress receivers and marks the row
 * VIDEO_SENDING_FAILED.
 */
package com.obberix.android.runnables;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.HttpResponseObj;
import com.obberix.android.MultipartUtility;
import com.obberix.android.NotificationService;
import com.obberix.android.PostObject;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendVideoRunnable implements Runnable {

	PostObject pObj;

	public ResendVideoRunnable(PostObject pObj) {
		this.pObj = pObj;
	}

	@Override
	public void run() {
		resendVideoPost();
		Commons.logIt("thread", "ResendVideoRunnable exiting");
	}

	private void resendVideoPost() {
		String token = Commons.getToken(pObj.getContext());
		String msisdn = Commons.getMsisdn(pObj.getContext());
		// These stay 0 if the response JSON lacks or mangles "ts" or "cid", and the post is then
		// still marked as sent with those zeros.
		long ts = 0;
		int cid = 0;

		DBHelper
				.getInstance(pObj.getContext())
				.updatePostNotSentYet(
						Commons.VIDEO_NOT_SENT_YET, pObj.getRowId());
		/** Notify UI */
		pObj.getContext()
				.getContentResolver()
				.notifyChange(
						Uri.parse("content://com.obberix.android/feed"),
						null);

		File vidFile = new File(pObj.getmediaFileName());
		MultipartUtility req = null;
		HttpResponseObj httpResp = null;

		try {

			req = new MultipartUtility("https://api.chatservice.example/posts/create/"
					+ msisdn, "UTF-8", pObj.getRowId());
			req.context = pObj.getContext();
			// The long row id is cast to int for the request.
			req.rowId = (int) pObj.getRowId();
			req.setPublishProgress(true);

			req.addFormField("token", token);
			req.addFormField("text", pObj.getPostText());
			req.addFormField("json_permi", pObj.getMsisdnJsonString());
			// post_id is always sent as the constant "1".
			req.addFormField("post_id", "1");
			req.addFormField("uuid", pObj.getUuid());
			req.addFormField("filename", vidFile.getName());
			req.addFilePart("uploaded_vfile", vidFile);

			httpResp = req.finish2();

		} catch (IOException e) {
			// An IOException is handled like a non-200 response, by the failure path below.
			httpResp = null;
			e.printStackTrace();
		}

		if (httpResp != null) {
			Commons.logIt("httpresp not null");
			if (httpResp.getHttpRespCode() == 200) {
				try {
					Commons.logIt("httpresp 200");
					JSONObject respJson = new JSONObject(
							httpResp.gethttpRespText());
					ts = respJson.getLong("ts");
					cid = respJson.getInt("cid");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				/** Store Sent post */
				DBHelper.getInstance(pObj.getContext()).updatePostNotSentYetAndTs(
						pObj.getRowId(), cid, Commons.SENT_SUCCESSFULLY, ts);
				pObj.getContext()
						.getContentResolver()
						.notifyChange(Uri.parse("content://com.obberix.android/feed"),
								null);
				return;

			} else {
				Commons.logIt("httpresp is not 200");
			}
		} else {
			Commons.logIt("httpresp is NULL");
		}
		Commons.logIt("httpresp is failed");
		// req is null only when the MultipartUtility constructor threw.
		if (req != null)
			req.cleanUp();

		// Only the failure path sends this "done" progress broadcast, because success returns
		// earlier.
		Intent i = new Intent();
		i.setAction(NotificationService.PROGRESS_UPDATE_ACTION);
		i.putExtra("done", true);
		LocalBroadcastManager.getInstance(pObj.getContext()).sendBroadcast(i);

		/** Store not sent post */
		DBHelper.getInstance(pObj.getContext()).updatePostNotSentYet(
				Commons.VIDEO_SENDING_FAILED, pObj.getRowId());
		/** Notify UI */
		pObj.getContext()
				.getContentResolver()
				.notifyChange(
						Uri.parse("content://com.obberix.android/feed"),
						null);

	}

}
