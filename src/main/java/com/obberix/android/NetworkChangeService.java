/*
 * Runs on a worker thread when NetworkChangeReceiver starts it. If Wi-Fi or mobile data is
 * connected, it resends every post and comment that the local database still lists as not sent.
 * Each row goes out as its own multipart request. On HTTP 200 the server's timestamp, plus the
 * server id for posts, is written back and observers of the feed or comment URI are notified. Rows
 * that fail are left as they were for the next network change, and the receiver's wake lock is
 * released once handling ends.
 */
package com.obberix.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeService extends IntentService {
	
	public NetworkChangeService() {
		// The name is used for the IntentService worker thread, which handles intents one at a
		// time.
		super("NetworkChangeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean wifiConnected = false;
	    boolean mobileConnected = false;
	    ConnectivityManager connMgr = 
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    // getNetworkInfo can return null when the device has no network of that type, which leaves
	    // the flag false.
	    NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);           
	        if (networkInfo != null) {            
	            wifiConnected = networkInfo.isConnected();            
	        }
	    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            mobileConnected = networkInfo.isConnected();
        }
        try {
            // With neither network connected, nothing is sent and the intent only releases its
            // wake lock.
            if(wifiConnected || mobileConnected) {
                handleNetworkBackCheck(this);
            }
        } finally {
            // Runs on every path, including exceptions from the resend, so the wake lock taken by
            // startWakefulService is always released.
            NetworkChangeReceiver.completeWakefulIntent(intent);
        }
	}
	
	private void handleNetworkBackCheck(Context context) {
		if (context != null) {
			DBHelper dbHelper = DBHelper.getInstance(context);
			// Rows are uploaded one after another on this thread, so a slow upload delays the
			// rest.
			Cursor feedC = dbHelper.queryNotSentYetFeed();
			while(feedC.moveToNext()) {
				reSendPost(context, feedC.getString(feedC.getColumnIndex("img_url")),
						feedC.getString(feedC.getColumnIndex("caption")),
						feedC.getLong(feedC.getColumnIndex("_id")),
						feedC.getString(feedC.getColumnIndex("json_permission")),
						feedC.getInt(feedC.getColumnIndex("media_type")),
						feedC.getString(feedC.getColumnIndex("uuid")));
			}
			feedC.close();
			
			// Comments are resent only after every pending post has been tried.
			Cursor commentsC = dbHelper.queryNotSentYetComments();
			while (commentsC.moveToNext()) {
				
				reSendComment(context, commentsC.getString(commentsC.getColumnIndex("cid")),
						commentsC.getString(commentsC.getColumnIndex("postMsisdn")),
						commentsC.getString(commentsC.getColumnIndex("comment")),
						commentsC.getLong(commentsC.getColumnIndex("_id")),
						commentsC.getString(commentsC.getColumnIndex("img_url")),
						commentsC.getString(commentsC.getColumnIndex("uuid")));
				
			}
			commentsC.close();
		}
	}
	
	/**
	 * Reuploads one stored post. For image posts fname may be a JSON array, whose first path is
	 * used, or a plain path. For collage posts it is a JSON array of paths. The database row is
	 * updated only on HTTP 200.
	 */
	private void reSendPost(Context context, String fname, String text, long rowId, String MsisdnJsonString, int mediaType,
			String uuid){
		Commons.logIt("fname " + fname);
		String msisdn;
		String token;
		// Start at 0; after a 200 whose body lacks "ts" or "cid", the row is still marked sent
		// with whatever was read.
		long ts = 0;
		int cid = 0;
		HttpResponseObj httpResp = null;

			// Token and number are read for each post, so each resend uses the currently stored
			// values.
			token = Commons.getToken(context);
			msisdn = Commons.getMsisdn(context);

			MultipartUtility multipart;
			try {
				// this is for feed
				multipart = new MultipartUtility("https://api.service.example/posts/create/" + msisdn,
						"UTF-8");

				multipart.addFormField("token", token);
				multipart.addFormField("text", text);
				multipart.addFormField("json_permi", MsisdnJsonString);
				// The uuid field is sent only when one was stored with the row.
				if (!TextUtils.isEmpty(uuid)) {
					multipart.addFormField("uuid", uuid);
				}

				// image post
				if (mediaType == Commons.IMAGE_POST){

					Commons.logIt("IMAGE_POST ");
					
					if (fname != null){
						 try {
							 // For example '["/sdcard/a.jpg","/sdcard/b.jpg"]' yields
							 // "/sdcard/a.jpg"; a plain path is not valid JSON, so the exception
							 // leaves fname as it was.
							 JSONArray filesArray = new JSONArray(fname);
							 fname = filesArray.getString(0);
						 } catch (JSONException j){
							 
						 }
					}
					multipart.addFormField("filename", "image");
					// A row without a file name goes out without a file, as a collage does.
					if (fname != null)
						multipart.addFilePart("uploaded_file", new File(fname));

				// collage post
				} else if (mediaType == Commons.COLLAGE_POST) {
					multipart.addFormField("mediaType", "collage");
					
					if (fname != null){
					try {
						// If fname is not a JSON array, the outer catch skips every file and the
						// collage is sent with its form fields only.
						JSONArray imagesJsonArray = new JSONArray(fname);
						for (int i =0; i < imagesJsonArray.length(); i++){
							Commons.logIt("sending collage " + i);
							try {
								// The first path goes as "snapshot" and later ones as "images1",
								// "images2" and so on; three paths give snapshot, images1 and
								// images2.
								if (i==0) {
									multipart.addFilePart("snapshot", new File(imagesJsonArray.getString(i)));
								} else {
									multipart.addFilePart("images" + i , new File(imagesJsonArray.getString(i)));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch(JSONException e1) {}
					}

				}
				// An IOException here or earlier leaves httpResp null, so the row stays unsent.
				httpResp = multipart.finish2();

			} catch (IOException e) {
				e.printStackTrace();
			}

			if (httpResp != null) {
				Commons.logIt("sendPostRunnable", "Not null " + httpResp.getHttpRespCode());
				if (httpResp.getHttpRespCode() == HttpURLConnection.HTTP_OK) {
					Commons.logIt("sendPostRunnable", "received 200");
					try {
						JSONObject json = new JSONObject(httpResp.gethttpRespText());
						ts = json.getLong("ts");
						cid = json.getInt("cid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Stores the server's cid and ts and sets the row to SENT_SUCCESSFULLY, which
					// stops it being resent.
					DBHelper.getInstance(context).updatePostNotSentYetAndTs(rowId, cid, Commons.SENT_SUCCESSFULLY, ts);
					// Observers of the feed URI are told to reload.
					context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);

				}
			}
		

		Commons.logIt("sendPostRunnable", "outside");

	}
	
	/**
	 * Resends one stored comment to the comment URL built from the stored number and the post's
	 * cid. An empty imgUrl sends the text; otherwise the image file is uploaded in place of text.
	 */
	private void reSendComment(Context context, String cid, String postMsisdn, String comment, long commentRowId, String imgUrl, String uuid){
		DBHelper dbh = DBHelper.getInstance(context);
		if (TextUtils.isEmpty(imgUrl)) {
			HttpResponseObj response = null;
			try {
				MultipartUtility multipart = new MultipartUtility("https://api.service.example/comments/create/" + Commons.getMsisdn(context) + "/" + cid, "UTF-8");
				multipart.addFormField("msisdn", postMsisdn);
				multipart.addFormField("comment_id", "0");
				multipart.addFormField("text", comment);
				multipart.addFormField("token", Commons.getToken(context));
				if (!TextUtils.isEmpty(uuid)) {
					multipart.addFormField("uuid", uuid);
				}
				
				response = multipart.finish2();				
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (response != null) {

				if (response.getHttpRespCode() == HttpURLConnection.HTTP_OK) {
					JSONObject json;
					try {
						json = new JSONObject(response.gethttpRespText());
						long ts = json.getLong("ts");
						// The post's timestamp is changed and observers are notified only when
						// updateCommentNotSentYet returns a positive value.
						if (dbh.updateCommentNotSentYet(commentRowId, ts) > 0) {
							dbh.updatePostTs(cid, ts);
							context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Image comment: the file at imgUrl is uploaded as uploaded_file and no text field is
			// sent.
			HttpResponseObj response = null;
			try {
				MultipartUtility multipart = new MultipartUtility("https://api.service.example/comments/create/" + Commons.getMsisdn(context)  + "/" + cid, "UTF-8");
				multipart.addFormField("msisdn", postMsisdn);
				multipart.addFormField("comment_id", "0");
				multipart.addFormField("token", Commons.getToken(context));
				multipart.addFormField("post_id", "nothing");
				multipart.addFilePart("uploaded_file", new File(imgUrl));
				
				
				response = multipart.finish2();				
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (response != null) {

				if (response.getHttpRespCode() == HttpURLConnection.HTTP_OK) {
					JSONObject json;
					try {
						json = new JSONObject(response.gethttpRespText());
						long ts = json.getLong("ts");
						if (dbh.updateCommentNotSentYet(commentRowId, ts) > 0) {
							dbh.updatePostTs(cid, ts);
							context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
	}

}
