/*
 * Sends one queued post to the server on a background thread. run reads the post object, turns its
 * group ids and phone numbers into a JSON permission list, and picks a sender by media type. Each
 * sender first writes a feed row marked not sent yet and notifies the feed content URI. It then
 * builds a multipart request and, when the server answers 200, marks that row sent using the
 * server's timestamp and id. Image and collage pictures other than GIFs are uploaded as compressed
 * copies, and videos over 17 MB are transcoded with ffmpeg first while progress is broadcast
 * locally. The multipart field is state shared by every sender and by the transcoding callback.
 */
package com.obberix.android.runnables;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.HttpResponseObj;
import com.obberix.android.LinkPreview;
import com.obberix.android.MultipartUtility;
import com.obberix.android.NotificationService;
import com.obberix.android.PostObject;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import misc.PictureUtils;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPostRunnable implements Runnable {
	
	/**
	 * Output folder on external storage for transcoded videos; it is created with mkdirs just
	 * before a video is processed.
	 */
	String videosDir = Environment.getExternalStorageDirectory()+"/Taza/media/Taza Videos/";
	/**
	 * Folder for video thumbnails, created together with the videos folder; thumbnail names are
	 * built from the same random name as the video.
	 */
	String thumbnailDir = Environment.getExternalStorageDirectory()+"/Taza/media/.thumbnails/";
	
	PictureUtils picUtil = new PictureUtils();
	
	/**
	 * Shared by all senders and by the ffmpeg completion callback; each send overwrites it, and
	 * the video path calls cleanUp on whatever it holds at the end.
	 */
	MultipartUtility multipart = null;
	
	/**
	 * Source of the context, recipients, text, media path, media type and collage images for the
	 * single post this runnable sends.
	 */
	private PostObject pObj;
	
	public SendPostRunnable(PostObject pObj) {
        this.pObj = pObj;
    }
	
    @Override
	public void run() {
		// Each runnable sends exactly one post, and the log line follows once sendPost returns.
		sendPost();
		Commons.logIt("thread", "exiting");
 	}
    
    //returns the thread this runnable is executing on
    public Thread getCurrentThread() {
    	// Returns whichever thread calls it, which is the worker thread only when called from code
    	// running inside run.
    	return Thread.currentThread();
    }
    
	/**
	 * Works out the recipients and permission JSON shared by all post types, then hands off to one
	 * sender; a media type matching no case sends nothing.
	 */
	private void sendPost() {
		String msisdn = Commons.getMsisdn(pObj.getContext());
		String token = Commons.getToken(pObj.getContext());
		String text = "";
		// Always 1 here; the text and video senders forward it as post_id, while the image,
		// collage, circle and audio senders send "0".
		int postId = 1;
		
		HashSet<String> groupIds = pObj.getGroupIds();
		HashSet<String> msisdnIds = pObj.getMsisdnIds();
		
		String fname = pObj.getmediaFileName();
		text = pObj.getPostText();
		
		JSONArray msisdns = new JSONArray();
		JSONObject jsonPermission = new JSONObject();
		// Each selected group is expanded through the database into the member numbers in its
		// "nmsisdn" column, which join the set of directly chosen numbers.
		if(!groupIds.isEmpty()){
			Cursor jsonPermCursor = DBHelper.getInstance(pObj.getContext()).queryJsonPermission(groupIds);
			while (jsonPermCursor.moveToNext()) {

				// Adding to a HashSet drops duplicates, so a number that is both chosen directly
				// and a group member is sent once.
				msisdnIds.add(jsonPermCursor.getString(jsonPermCursor.getColumnIndex("nmsisdn")));
			}
			jsonPermCursor.close();
		}
		// With no groups and no numbers the array stays empty and the permission JSON is
		// {"msisdns":[]}.
		if(!msisdnIds.isEmpty()){
			Object[]  objArray = msisdnIds.toArray();
			
			for(int i = 0 ; i < msisdnIds.size(); i++) {
				msisdns.put(objArray[i]);
			}
		}
		try {
			// Only the msisdns key is written; a failure here is just printed and the object is
			// sent as it is.
			jsonPermission.put("msisdns", msisdns);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch (pObj.getMediaType()) {
		case Commons.VIDEO_POST:
			sendVideoPost(pObj.getContext(), fname, token, text, jsonPermission.toString(), msisdn, postId, "https://api.postshare.example/posts/create//" + msisdn);
			break;
		case Commons.IMAGE_POST:
			sendImagePost(pObj.getContext(), token, text, jsonPermission.toString(), postId, fname, msisdn);
			break;
		case Commons.TEXT_POST:
			sendTextPost(pObj.getContext(), token, text, jsonPermission.toString(), postId, msisdn);
			break;
		case Commons.COLLAGE_POST:
			sendCollagePost(pObj.getContext(), token, text, jsonPermission.toString(), postId, fname, msisdn, pObj.getImagesArray());
			break;
		case Commons.CIRCLE_IMAGE_POST:
			sendCircleImagePost(pObj.getContext(), token, text, jsonPermission.toString(), postId, fname, msisdn);
			break;
		case Commons.AUDIO_POST:
			sendAudioPost(pObj.getContext(), token, text, jsonPermission.toString(), postId, fname, msisdn);
			break;
		}
	}

	
	/**
	 * Compresses the cover image and every extra image before any database row exists, so a
	 * failure in any of them shows a toast and leaves nothing stored or sent.
	 */
	private void sendCollagePost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String fName, String msisdn, String[] imagesArray) {
		Commons.logIt("sendCollagePost  " + fName);
		JSONArray imageJsonArray = new JSONArray();
		
		int mediaType = Commons.COLLAGE_POST;
		int min = 100;
		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		    Random r = new Random();
		    // The name joins "IMG_", a random number below 900, the digits 100 and the current
		    // time to the second.
		    String destFileName = "IMG_" + r.nextInt(900) + min + sdf.format(new Date())+".jpeg";
		        
		    String imgDir = Environment.getExternalStorageDirectory()+"/Taza/media/Taza Images/";
		    //true = image was compressed and saved to imgDir
		    if(picUtil.saveCompressedImage(appContext, fName, 800, 600,imgDir, destFileName)){
		    	// The cover image is always the first array entry; the upload loop below relies on
		    	// index 0 being the cover.
		    	imageJsonArray.put(imgDir+"/"+destFileName);
		    	
			    int i = 0;
			    for( String image : imagesArray){
			    	sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				    r = new Random();
				    // A new name is built for each extra image; two images in the same second can
				    // differ only by the random part.
				    destFileName = "IMG_" + r.nextInt(900) + min + sdf.format(new Date())+".jpeg";
				        
				    imgDir = Environment.getExternalStorageDirectory()+"/Taza/media/Taza Images/";
				    //true = image was compressed and saved to imgDir
				    if(picUtil.saveCompressedImage(appContext, image, 800, 600,imgDir, destFileName)){
				    	imageJsonArray.put(imgDir+"/"+destFileName);
				    }else{
				    	Commons.ToastIt(appContext, "Something went wrong, please try again");
				    	return;
				    }
				    i++;
			    }
		    }else{
		    	Commons.ToastIt(appContext, "Something went wrong, please try again");
		    	return;
		    }
		String imageJsonObj = imageJsonArray.toString();
		String uuid = UUID.randomUUID().toString();
		// The row stores the JSON array of compressed paths as its media value and is marked not
		// sent yet before the upload starts.
		long rowId = insertNotSentYetImagePost(appContext, token, text, json_permi, onelinetouch_post, imageJsonObj, msisdn, mediaType, uuid);
		 
		try {
			multipart = new MultipartUtility("https://api.postshare.example/posts/create/"+msisdn, "UTF-8");
			multipart.addFormField("token", token);
			multipart.addFormField("text", text);
			multipart.addFormField("uuid", uuid);
			multipart.addFormField("json_permi", json_permi);
			multipart.addFormField("post_id", "0");
			multipart.addFormField("mediaType", "collage");
			// Index 0 goes up as "snapshot" and the rest as "images1", "images2" and so on; with a
			// cover and two extras that is snapshot, images1, images2. An entry that cannot be
			// read from the array is skipped.
			for(int j = 0; j < imageJsonArray.length(); j++){
				try {
					if(j == 0){
						multipart.addFilePart("snapshot", new File(imageJsonArray.getString(j)));
					}else{
						multipart.addFilePart("images"+j, new File(imageJsonArray.getString(j)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//update the post table in DB after post has been sent to server; see server response for guidance.
			if(!UpdatePostStatus(appContext, rowId, multipart.finish2())){
				if(Commons.isOnline(appContext)){
					UpdatePostStatus(appContext, rowId, multipart.finish2());
				}else{
					return;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	//send non media post
	private void sendTextPost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String msisdn) {
		int mediaType = Commons.TEXT_POST;
		
		// This notify comes before the row is inserted, and insertNotSentYetImagePost notifies
		// again once the row exists.
		appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		
		//rowId will be the row index inserted
		String uuid = UUID.randomUUID().toString();
		long rowId = insertNotSentYetImagePost(appContext, token, text, json_permi, onelinetouch_post, null, msisdn, mediaType, uuid);
		try {
			multipart = new MultipartUtility("https://api.postshare.example/posts/create/"+msisdn, "UTF-8");
			multipart.addFormField("token", token);
			multipart.addFormField("text", text);
			multipart.addFormField("uuid", uuid);
			multipart.addFormField("json_permi", json_permi);
			// Unlike the image senders, the post_id passed in by sendPost is sent here.
			multipart.addFormField("post_id", String.valueOf(onelinetouch_post));
			
			//update the post table in DB after post has been sent to server; see server response for guidance.
			if(!UpdatePostStatus(appContext, rowId, multipart.finish2())){
				if(Commons.isOnline(appContext)){
					UpdatePostStatus(appContext, rowId, multipart.finish2());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Commons.logIt("LinkPreview", "just before link preview");
		// Created after the upload attempt whatever its result, with the row id of the inserted
		// text post.
		new LinkPreview(appContext, text, rowId);
	}
	
	/**
	 * Returns false without touching the row for any code other than 200. On 200 the row is marked
	 * sent successfully and the feed is notified, returning true.
	 */
	private boolean UpdatePostStatus(Context appContext, long rowId, HttpResponseObj httpResp){
		if(httpResp.getHttpRespCode() == 200){
			
			// Fallbacks in case the body has no valid "ts" or "cid": the current time in seconds
			// and -1. A JSON error is only printed, so the row is still marked sent with whichever
			// values were read before it.
			long ts = System.currentTimeMillis()/1000;
			int cid = -1;
			JSONObject json;
			try {
				json = new JSONObject(new String(httpResp.gethttpRespText()));
				ts = json.getLong("ts");
				cid = json.getInt("cid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
				DBHelper.getInstance(appContext).updatePostNotSentYetAndTs(rowId, cid, Commons.SENT_SUCCESSFULLY, ts);
				appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
				return true;
		}else{
			Commons.logIt("sendPostRunnable", "Didn't receive 200");
			return false;
		}
	}
	
	/**
	 * Reads the duration, refuses large long clips, stores a thumbnail row, then either transcodes
	 * and uploads the result or uploads the original; every upload outcome is reported through
	 * checkJsonForVideoPost.
	 */
	private void sendVideoPost(Context appContext, String fName, String token, String text, String json_permi, String msisdn, int onelinetouch_post, final String url) {
		String time = "0";
		try {
		  MediaMetadataRetriever videoMetaData = new MediaMetadataRetriever();
		  videoMetaData.setDataSource(fName);
		  // extractMetadata can return null, which the next statement treats as a zero duration; a
		  // thrown error leaves time at "0".
		  time = videoMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		  videoMetaData.release();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		     
		// Example: a duration of 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5
		// seconds. A file whose duration is not known counts as 0 ms.
		long timeInMillisec = time == null ? 0 : Long.parseLong(time);
		long duration = timeInMillisec / 1000;
        long hours = duration / 3600;
        long minutes = (duration - hours * 3600) / 60;
        long seconds = duration - (hours * 3600 + minutes * 60);
	
				Clip clip_in = new Clip(fName);
				
				// A clip without a path ends the method before any row is inserted or progress is
				// published.
				if (clip_in.path == null) {
				    return;
				}
				
				//find the filesize
				File clipFile = new File(clip_in.path);
				long fileSizeInKB = clipFile.length() / 1024;
				// Integer division rounds down at each step: 18,000,000 bytes gives 17,578 KB and
				// then 17 MB, which does not count as over 17.
				final long fileSizeInMB = fileSizeInKB / 1024;
					
				Commons.logIt("timeInMillisec "+ timeInMillisec);
				//> 17 mb and its more than 3 minutes: don't send it
				
				if(fileSizeInMB > 17 && timeInMillisec > 180000){
					publishNewJob();
					publishProgress(-2, -2);
					publishStopProgress();
					return;
				}
					
				
				//name for clip_out
				int min = 100;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				Random r = new Random();
				// The same base name is used for the thumbnail, the transcoded output file and the
				// "filename" form field, whichever file is uploaded.
				String vidFileName = "VIDEO_" + r.nextInt(900) + min + sdf.format(new Date());
				String thumbnail = thumbnailDir+vidFileName+".JPEG";
				//check if dir exists, if not create them
				new File(videosDir).mkdirs();
				new File(thumbnailDir).mkdirs();
			
				// The transcoding target is 480 by 320 at 30 fps, MPEG-4 video at bitrate 400,
				// with the audio stream copied as is.
				Clip clip_out = new Clip(videosDir+vidFileName+".mp4");
				clip_out.videoFps = "30";
				clip_out.width = 480;
				clip_out.height  = 320;
				clip_out.videoCodec = "mpeg4";
				clip_out.audioCodec = "copy";
				clip_out.videoBitrate = 400;
				
				//generate unique string
				String uuid = UUID.randomUUID().toString();
				// The row is created before any transcoding or upload so the feed can show the
				// post at once; its id keys every later progress broadcast and status update.
				final long  rowId = saveThumbnail(appContext, clip_in.path, msisdn, onelinetouch_post, text, thumbnail, json_permi, uuid);
				
				publishNewJob();
				publishProgress(rowId, 0);
				
				// Only files over 17 MB after rounding down are transcoded; smaller ones are
				// uploaded unchanged.
				if(fileSizeInMB > 17){
					FfmpegController fc;
					try {
							File fileTmp = appContext.getCacheDir();
							fc = new FfmpegController(appContext, fileTmp);
					    	
					   
					    	fc.processVideo(clip_in, clip_out, false, new ShellUtils.ShellCallback() {
						    	long fileLength;
						    	Double progress;
						    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
								// Clock times are parsed in the local time zone, so they are offset
								// by minus its offset at the epoch, which is subtracted so that the
								// parsed values can be compared as elapsed milliseconds.
								long zeroMilliseconds = -TimeZone.getDefault().getOffset(0);
								// ffmpeg output lines are scanned for two markers: a "Duration:"
								// line sets the total length, and each "time=" line reports how
								// far encoding has got.
								public void shellOut(String msg) {
									if(msg.contains("time=")) {
										
										String[] timePart = msg.split("time=");
										//timeStamp in format HH:mm:ss.SSSS
										String[] time = timePart[1].split("\\s");
										
										String timeProgress =new String( time[0]);
										try {
									        // Elapsed time divided by total length: with a
									        // Duration of 00:01:40.00 (100,000 ms) and
									        // time=00:00:50.00 (50,000 ms) this gives 0.5, then 50
									        // after scaling, and 25 is published.
									        progress = (double)(sdf.parse(timeProgress).getTime()-zeroMilliseconds) / fileLength;
									        
									        //transcoding takes the first half of the reported progress
									        progress = progress * 100;
									        publishProgress(rowId, progress.intValue() / 2);
	
										} catch (ParseException e) {
											e.printStackTrace();
										}
									
									}else if(msg.contains("Duration:")) {
										//date format expects HH:mm:ss.SSS time format
										//get the file length in milliseconds
										String[] durationPart = msg.split("Duration:");
										String[] duration = durationPart[1].split(",");
										// The text before the first comma after "Duration:" is
										// parsed with the same HH:mm:ss.SSS pattern as the
										// progress times.
										String clipTime = duration[0];
										
										try {
											fileLength = sdf.parse(clipTime).getTime() - zeroMilliseconds;
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
					
								public void processComplete(int exitValue) {
									// A nonzero exit records the post as failed and keeps the
									// original clip path on the row.
									if(exitValue != 0){
										checkJsonForVideoPost(appContext, rowId, null, msisdn, onelinetouch_post, clip_in.path);
									}else{
										//upload the transcoded file
										if (new File(clip_out.path).exists()) {
											 String charset = "UTF-8";
											 File uploadFile = new File(clip_out.path);
											 
											 try {
												// Progress publishing is switched on for this
												// upload, with the row id and context handed to the
												// multipart utility.
												multipart = new MultipartUtility(url, charset, rowId);
												multipart.context = appContext;
												multipart.rowId = (int) rowId;
												multipart.setPublishProgress(true);
												     
												multipart.addFormField("token", token);
												multipart.addFormField("text", text);
												multipart.addFormField("json_permi", json_permi);
												multipart.addFormField("post_id", String.valueOf(onelinetouch_post));
												multipart.addFormField("uuid", uuid);
												multipart.addFormField("filename", vidFileName+".mp4");
												     
												multipart.addFilePart("uploaded_vfile", uploadFile);
	
												// The transcoded path is passed here, so a non-200
												// answer stores that path on the failed row.
												checkJsonForVideoPost(appContext, rowId, multipart.finish2(), msisdn, onelinetouch_post, clip_out.path);
											 } catch (IOException e) {
												 checkJsonForVideoPost(appContext, rowId, null, msisdn, onelinetouch_post, clip_in.path);	
												 e.printStackTrace();
											 }
										}
									}
								}
					    	});
					    	
					} catch (Exception e1) {
						// Any failure setting up or starting ffmpeg marks the row failed with the
						// original clip path.
						checkJsonForVideoPost(appContext, rowId, null, msisdn, onelinetouch_post, clip_in.path);
						e1.printStackTrace();
					}
				}else{
					//upload the original file
						if (new File(clip_in.path).exists()) {
							 String charset = "UTF-8";
							 File uploadFile = new File(clip_in.path);
							 
							 try {
								multipart = new MultipartUtility(url, charset, rowId);
								multipart.context = appContext;
								multipart.rowId = rowId;
								multipart.setPublishProgress(true);
								     
								multipart.addFormField("token", token);
								multipart.addFormField("text", text);
								multipart.addFormField("json_permi", json_permi);
								multipart.addFormField("post_id", String.valueOf(onelinetouch_post));
								multipart.addFormField("uuid", uuid);
								multipart.addFormField("filename", vidFileName+".mp4");
								     
								multipart.addFilePart("uploaded_vfile", uploadFile);
				
								// The original path is kept on the row if the server does not
								// answer 200.
								checkJsonForVideoPost(appContext, rowId, multipart.finish2(), msisdn, onelinetouch_post, clip_in.path);
							 } catch (IOException e) {
								 checkJsonForVideoPost(appContext, rowId, null, msisdn, onelinetouch_post, clip_in.path);	
								 e.printStackTrace();
							 }
					}else{
						// The original file no longer exists, so only the done broadcast is sent
						// and the row keeps its not-sent-yet status.
						publishStopProgress();
					}
				}
				if(multipart != null){
					multipart.cleanUp();
				}
	}
	
	/**
	 * Inserts the video feed row with the thumbnail path whether or not the thumbnail was saved.
	 * Returns the inserted row id.
	 */
	public long saveThumbnail(Context appContext, String path, String receiverMsisdn, int onelinetouch_post, String text, String thumbnail, String json_permi, String uuid){
		// MINI_KIND asks the platform for a small frame from the video; the row stores the
		// thumbnail path even if saving it fails.
		Bitmap vidThumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		long r = 0;
		if(picUtil.saveImageInSd("", vidThumb, thumbnail)){
			// The row keeps the source video path as its media value and the time in seconds, with
			// status video not sent yet.
			r = DBHelper.getInstance(appContext).newSaveFeed(null, receiverMsisdn, text, path, System.currentTimeMillis()/1000, json_permi, null, Commons.VIDEO_NOT_SENT_YET, Commons.VIDEO_POST, thumbnail, uuid);
			appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		}else{
			r = DBHelper.getInstance(appContext).newSaveFeed(null, receiverMsisdn, text, path, System.currentTimeMillis()/1000, json_permi, null, Commons.VIDEO_NOT_SENT_YET, Commons.VIDEO_POST, thumbnail, uuid);
			appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		}
		return r;
	}
	
	/**
	 * Settles a video row after an upload attempt: sent successfully only on a 200 response,
	 * otherwise marked failed with the given file path and the current time. It always notifies
	 * the feed and sends the done broadcast.
	 */
	private void checkJsonForVideoPost(Context appContext, long rowId, HttpResponseObj response, String msisdn, int onelinetouch_post, String fName){
		
		// ts and cid start at 0 here, not at the current time and -1 as in UpdatePostStatus, so a
		// 200 body without valid JSON marks the row sent with both at 0.
		long ts = 0;
		int cid = 0;
		if(response != null){
			JSONObject json;
			if(response.getHttpRespCode() == 200){
				try {
					json = new JSONObject(response.gethttpRespText());
					ts = json.getLong("ts");
					cid = json.getInt("cid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DBHelper.getInstance(appContext).updatePostNotSentYetAndTs(rowId, cid, Commons.SENT_SUCCESSFULLY, ts);
			}else{
				DBHelper.getInstance(appContext).updatePostNotSentYetAndTsWithFilePath(rowId, cid, Commons.VIDEO_SENDING_FAILED, System.currentTimeMillis()/1000, fName);
			}
		}else{
			DBHelper.getInstance(appContext).updatePostNotSentYetAndTsWithFilePath(rowId, cid, Commons.VIDEO_SENDING_FAILED, System.currentTimeMillis()/1000, fName);
		}
		appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		//set the status to stop when done performing this task
		publishStopProgress();
	}
	
	/**
	 * GIF files are uploaded unchanged; any other image is replaced by a compressed copy before
	 * the row is stored and sent.
	 */
	private void sendImagePost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String fName, String msisdn) {
		Commons.logIt("sendImagePost  "+fName);
		JSONArray imageArray = new JSONArray();
		
		int mediaType = Commons.IMAGE_POST;
		
		long fileLength = new File(fName).length();
		fileLength = fileLength / 1024; // Size in KB
		
		String destFileName = null;
			 // For a GIF, destFileName stays null and is still passed as the "filename" form field
			 // below.
			 if(!fName.endsWith(".gif")){
				 int min = 100;
				 SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				 Random r = new Random();
				 destFileName = "IMG_" + r.nextInt(900) + min + sdf.format(new Date())+".jpeg";
				 String imgDir = Environment.getExternalStorageDirectory()+"/Taza/media/Taza Images/";
				 //true = image was compressed and saved to imgDir
				 if(picUtil.saveCompressedImage(appContext, fName, 800, 600,imgDir, destFileName)){
					 // From here fName points at the compressed copy, which is what both the
					 // database row and the upload use.
					 fName = imgDir+"/"+destFileName;
					 Commons.logIt("More than a 100 kb");
				 }else{
                     Commons.ToastIt(appContext, "Something went wrong, please try again");
					 return;
				 }
			 }
		imageArray.put(fName);
		String uuid = UUID.randomUUID().toString();
		// The row's media value is a one-element JSON array holding the path that will be
		// uploaded.
		long rowId = insertNotSentYetImagePost(appContext, token, text, json_permi, onelinetouch_post, imageArray.toString().toString(), msisdn, mediaType, uuid);
		 
		try {
			multipart = new MultipartUtility("https://api.postshare.example/posts/create/"+msisdn, "UTF-8");
			multipart.addFormField("token", token);
			multipart.addFormField("text", text);
			multipart.addFormField("json_permi", json_permi);
			multipart.addFormField("post_id", "0");
			multipart.addFormField("uuid", uuid);
			multipart.addFormField("filename", destFileName);
			multipart.addFilePart("uploaded_file", new File(fName));
			
			//multipart.finish2() = httpResposeObj
			if(!UpdatePostStatus(appContext, rowId, multipart.finish2())){
				if(Commons.isOnline(appContext)){
					UpdatePostStatus(appContext, rowId, multipart.finish2());
				}else{
					return;
				}
			}
		} catch (IOException e1) {
		}
	}
	
	/**
	 * Stores the raw audio path rather than a JSON array, using newSaveFeed1, and uploads the file
	 * as "uploaded_afile".
	 */
	private void sendAudioPost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String fName, String msisdn) {
		//Dirty hack for getting name and extension from filename and path
		String destFileName = Commons.getFilenameWithExt(fName,".","/")+" ";
		Commons.logIt("audiopost", "sending audio post..."+fName+" - "+destFileName);
		int mediaType = Commons.AUDIO_POST;
		 
		String uuid = UUID.randomUUID().toString();
		long rowId = insertAudioSentYetImagePost(appContext, token, text, json_permi, onelinetouch_post, fName, msisdn, mediaType, uuid);
		 
		try {
			multipart = new MultipartUtility("https://api.postshare.example/posts/create/"+msisdn, "UTF-8");
			multipart.addFormField("token", token);
			multipart.addFormField("text", text);
			multipart.addFormField("json_permi", json_permi);
			multipart.addFormField("post_id", "0");
			multipart.addFormField("uuid", uuid);
			multipart.addFormField("filename", destFileName);
			multipart.addFilePart("uploaded_afile", new File(fName));

			//multipart.finish2() = httpResposeObj
			if(!UpdatePostStatus(appContext, rowId, multipart.finish2())){
				if(Commons.isOnline(appContext)){
					UpdatePostStatus(appContext, rowId, multipart.finish2());
				}else{
					return;
				}
			}
		} catch (IOException e1) {
			// An IOException is only logged, so the row keeps its not-sent-yet status.
			Commons.logIt("audiopost", "error "+e1);
		}
	}
	
	/**
	 * Uploads the given image file as it is, with no compressed copy, under the same
	 * "uploaded_file" part as ordinary images.
	 */
	private void sendCircleImagePost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String fName, String msisdn) {
		
		// Commons.getFilename is used here, while the audio sender uses getFilenameWithExt.
		String destFileName = Commons.getFilename(fName,".","/");
		
		int mediaType = Commons.CIRCLE_IMAGE_POST;
		JSONArray imageArray = new JSONArray();
		
		imageArray.put(fName);
		String uuid = UUID.randomUUID().toString();
		long rowId = insertNotSentYetImagePost(appContext, token, text, json_permi, onelinetouch_post, imageArray.toString().toString(), msisdn, mediaType, uuid);
		 
		 
		try {
			multipart = new MultipartUtility("https://api.postshare.example/posts/create/"+msisdn, "UTF-8");
			multipart.addFormField("token", token);
			multipart.addFormField("text", text);
			multipart.addFormField("json_permi", json_permi);
			multipart.addFormField("post_id", "0");
			multipart.addFormField("uuid", uuid);
			multipart.addFormField("filename", destFileName);
			multipart.addFilePart("uploaded_file", new File(fName));
			
			//multipart.finish2() = httpResposeObj
			if(!UpdatePostStatus(appContext, rowId, multipart.finish2())){
				if(Commons.isOnline(appContext)){
					UpdatePostStatus(appContext, rowId, multipart.finish2());
				}else{
					return;
				}
			}
		} catch (IOException e1) {
		}
	}
	
	/**
	 * Used by every sender except audio and video: it stores a not-sent-yet row stamped with the
	 * current time in seconds and an empty thumbnail, notifies the feed and returns the new row
	 * id. The token and post id arguments are not used.
	 */
	private long insertNotSentYetImagePost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String array, String msisdn, int mediaType, String uuid){
		
		DBHelper dbhelper = DBHelper.getInstance(appContext);
		
		long rowId = dbhelper.newSaveFeed(null, msisdn, text, array, System.currentTimeMillis()/1000, json_permi.toString(), null, Commons.NOT_SENT_YET, mediaType, "", uuid);
		appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		
		return rowId;
	}
	
	/**
	 * Same row as insertNotSentYetImagePost but written through newSaveFeed1, with the media value
	 * given directly as a path.
	 */
	private long insertAudioSentYetImagePost(Context appContext, String token, String text, String json_permi, int onelinetouch_post, String array, String msisdn, int mediaType, String uuid){
		
		DBHelper dbhelper = DBHelper.getInstance(appContext);
		
		long rowId = dbhelper.newSaveFeed1(null, msisdn, text, array, System.currentTimeMillis()/1000, json_permi.toString(), null, Commons.NOT_SENT_YET, mediaType, "", uuid);
		appContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		
		return rowId;
	}
	
	/**
	 * Broadcasts within the app only; synchronized on this runnable so calls from the sending
	 * thread and the ffmpeg callback do not interleave.
	 */
	private synchronized void publishNewJob(){
		Intent i = new Intent();
	    i.setAction(NotificationService.PROGRESS_UPDATE_ACTION);
	    i.putExtra("newJob", true);
	    LocalBroadcastManager.getInstance(pObj.getContext()).sendBroadcast(i);
	}
	
	/**
	 * Each update carries the row id, a percentage and a oneshot flag; the video sender also uses
	 * -2 in both fields to report a refused file.
	 */
	private synchronized void publishProgress(long rowId, int progresses){
		Intent i = new Intent();
	    i.setAction(NotificationService.PROGRESS_UPDATE_ACTION);
	    i.putExtra("rowId", rowId);
	    i.putExtra("progress", progresses);
	    i.putExtra("oneshot", true);
	    LocalBroadcastManager.getInstance(pObj.getContext()).sendBroadcast(i);
	}
	
	/**
	 * Sent at the end of each video outcome handled through checkJsonForVideoPost, as well as for
	 * a refused or missing video.
	 */
	private synchronized void publishStopProgress(){
		Intent i = new Intent();
	    i.setAction(NotificationService.PROGRESS_UPDATE_ACTION);
	    i.putExtra("done", true);
	    LocalBroadcastManager.getInstance(pObj.getContext()).sendBroadcast(i);
	}
}
