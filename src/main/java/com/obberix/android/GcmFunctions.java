/*
 * Turns push payloads and backend sync responses into stored feed posts, comments and contact
 * pictures, downloading any attached media along the way. After each successful save it tells
 * content observers, confirms the push with the backend, and raises a notification. The
 * notification goes out as a permission-restricted ordered broadcast. GcmIntentService creates a
 * new instance per message and calls one handler, while syncWithBackend fetches everything and
 * replays it through the same handlers with gcm set to false. The handlers share the application's
 * GlobalVariables (open post id and app-opened flag) and the DBHelper singleton. They do blocking
 * network downloads, so they run on the IntentService worker thread.
 */
package com.obberix.android;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import misc.PictureUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmFunctions
{
    /**
     * Passed as the receiver permission in showBackgroundNotification, so only receivers holding
     * this permission get the notification broadcast.
     */
    public static final String PERM_PRIVATE = "com.obberix.android.PRIVATE";
    public static final String ACTION_SHOW_NOTIFICATION = "com.obberix.android.SHOW_NOTIFICATION";
    Context context;
    DBHelper dbhelper;
    /**
     * Used only to write video thumbnails to the thumbnail directory in handleGcmPost.
     */
    PictureUtils picUtil;

    static final String TAG = "IntentService";

    /**
     * Database access goes through DBHelper.getInstance(context) inside each handler, so only the
     * context and picture helper are set up here.
     */
    public GcmFunctions(Context context)
    {
        this.context = context;
        picUtil = new PictureUtils();
    }

    /**
     * Each element of the contact's JSON is an array read by position: 0 is the msisdn that is
     * looked up for the notification title, and 2 is the msisdn whose display name starts the feed
     * text. For each entry the method saves an incoming text feed item and, when the row is
     * stored, refreshes the feed and shows a notification.
     */
    public void handleNewUser(final ContactObj conObj)
    {
        JSONArray jsonArray = null;
        try
        {
            jsonArray = new JSONArray(conObj.getJson());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                JSONArray entry = jsonArray.getJSONArray(i);
                String msisdn = entry.getString(0);
                String disp_name = entry.getString(1);
                String nmsisdn = entry.getString(2);

                // Sender is the literal "2" and the permission a fixed string. The timestamp is in
                // seconds, e.g. 12,345 ms gives 12. A bad entry throws JSONException, which is
                // caught per entry, so the loop moves on to the next one.
                long lastId = DBHelper.getInstance(context).newSaveFeed(null, "2", DBHelper.getInstance(context).getMeTheDisplayName(nmsisdn) +" "+context.getString(R.string.user_got_taza), "", System.currentTimeMillis() / 1000L, "json_permission\":\"{\"msisdns\":[]}", null, Commons.INCOMING_MESSAGE, Commons.TEXT_POST, "", "");


                // A positive row id means the insert succeeded. Any other value skips both the
                // refresh and the notification.
                if (lastId > 0)
                {

                    // Content observers registered on the feed URI are told to reload. The post
                    // and comment handlers below use the same URI.
                    context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
                    prepNotification(DBHelper.getInstance(context).getMeTheDisplayName(msisdn), "joined Taza", "Taza friend");
                }


            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses one post, downloads its images, video or audio, stores a feed row with the local
     * media path and the download outcome, then notifies and, for text posts, starts a link
     * preview. Push calls (gcm true) also refresh the feed and confirm the notification id; sync
     * replays do neither of those.
     */
    public void handleGcmPost(String jsonString, boolean gcm)
    { //if gcm = true then push notification else pull notification
        JSONObject json = null;
        JSONObject jsonPost = null;
        String thumbNailPath = "";
        int success = Commons.INCOMING_MESSAGE;
        String photoPath = "";
        String postText = "";
        // mediaType is the media kind: 2 means no media (the only case
        // that gets a link preview), 1 a single image, 3 several images, 0 a video and 6 audio. A
        // later media block overwrites an earlier one, so audio wins over video, and video over
        // images.
        int mediaType = Commons.TEXT_POST;
        try
        {
            json = new JSONObject(jsonString);
            // The "post" value is itself JSON text and is parsed a second time. If either parse
            // fails, jsonPost stays null and the whole method does nothing.
            jsonPost = new JSONObject(json.getString("post"));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (jsonPost != null)
        {
            // Stays -1 when a JSONException is thrown before the save, and that -1 is still handed
            // to LinkPreview below if mediaType is still the text type.
            long lastId = -1;
            try
            {
                String msisdn = jsonPost.getString("msisdn");

                // All three media keys must be present, even if empty. A missing key throws to the
                // outer catch, so nothing is saved.
                String videoUrl = jsonPost.getString("vid_url");
                String imageUrl = jsonPost.getString("img_url");
                String audioUrl = jsonPost.getString("audio_url");
                // img_url holds a JSON array, and getString returns its text form. An empty array
                // gives "[]", which is not empty, so it enters this block, keeps the text type and
                // stores "[]" as the path.
                if (!TextUtils.isEmpty(imageUrl))
                {
                    // This call sits outside the inner try. An img_url that is not an array
                    // therefore throws to the outer catch, and the post is not saved.
                    JSONArray imgArr = jsonPost.getJSONArray("img_url");
                    try
                    {
                        if (imgArr.length() <= 0)
                        {
                            mediaType = Commons.TEXT_POST;
                        } else if (imgArr.length() == 1)
                        {
                            mediaType = Commons.IMAGE_POST;
                        } else
                        {
                            mediaType = Commons.COLLAGE_POST;
                        }

                        // Example with two URLs: the first downloads to a local path, the second
                        // fails twice. success becomes the failed state, and the array holds one
                        // local path plus the second remote URL.
                        String[] photoPathArray = new String[imgArr.length()];
                        for (int i = 0; i < imgArr.length(); i++)
                        {
                            photoPathArray[i] = new HttpHelper().DownloadImageNoCompression(imgArr.getString(i), Commons.postImagesDir);

                            if (photoPathArray[i] == null)
                            {
                                // retry the download once
                                photoPathArray[i] = new HttpHelper().DownloadImageNoCompression(imgArr.getString(i), Commons.postImagesDir);
                                if (photoPathArray[i] == null)
                                {
                                    success = Commons.DOWNLOADING_MEDIA_FAILED;
                                    // On a second failure the remote URL is kept in place of a
                                    // local path, so the row still records where the image lives.
                                    photoPathArray[i] = imgArr.getString(i);
                                } else
                                {
                                    galleryAddPic(photoPathArray[i]);
                                }

                            } else
                            {
                                galleryAddPic(photoPathArray[i]);
                            }

                        }
                        // photoPath is stored as JSON array text, one entry per image, in the
                        // order of img_url.
                        photoPath = new JSONArray(Arrays.asList(photoPathArray)).toString();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(videoUrl))
                {
                    mediaType = Commons.VIDEO_POST;
                    // A null return means the download failed. It is checked below rather than
                    // retried, unlike images.
                    String videoPath = new HttpHelper().DownloadVideo(videoUrl);

                    if (videoPath != null)
                    {
                        photoPath = videoPath;
                        //jpeg
                        String thumbnailName = Commons.getFilename(photoPath, ".", "/");

                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(photoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        // thumbNailPath is set only if the bitmap was written. Otherwise it stays
                        // empty, as it does for every non-video post.
                        if (picUtil.saveImageInSd(Commons.thumbnailDir, thumbnail, thumbnailName + ".jpeg"))
                        {
                            thumbNailPath = Commons.thumbnailDir + thumbnailName + ".jpeg";
                        }
                    } else
                    {
                        success = Commons.DOWNLOADING_MEDIA_FAILED;
                        // A failed video keeps its remote URL as the path and has no thumbnail.
                        photoPath = videoUrl;
                    }

                }

                if (!TextUtils.isEmpty(audioUrl))
                {
                    mediaType = Commons.AUDIO_POST;
                    // Audio overwrites photoPath even if images or a video were processed above.
                    // The type argument matches the mediaType value used for audio.
                    photoPath = new HttpHelper().downloadFile(audioUrl, Commons.AUDIO_POST);
                    if (photoPath == null)
                    {
                        success = Commons.DOWNLOADING_MEDIA_FAILED;
                        photoPath = audioUrl;
                    } else
                    {
                        galleryAddPic(photoPath);
                    }
                }

                Commons.logIt("gcm", "fileName " + photoPath);
                String cid = null;
                // An empty cid is stored as null rather than as an empty string.
                if (!jsonPost.getString("cid").isEmpty())
                {
                    cid = jsonPost.getString("cid");
                }
                postText = jsonPost.getString("text").trim();
                // The stored row carries the download outcome in success, so a failed media post
                // is still saved, pointing at its remote URL.
                lastId = DBHelper.getInstance(context).newSaveFeed1(null, msisdn, postText, photoPath, jsonPost.getLong("ts"), jsonPost.getString("json_permission"), cid, success, mediaType, thumbNailPath,"");

                if (lastId > 0)
                {
                    if (gcm)
                    {
                        context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
                        // A nid of zero or less is not confirmed. Otherwise a failed confirmation
                        // is retried once, and the result of the retry is not checked.
                        if (json.getInt("nid") > 0 && !confirmNid(json.getInt("nid")))
                        {
                            confirmNid(json.getInt("nid"));
                        }

                    }
                    // The placeholder only replaces the local variable after saving. Because
                    // postText is reused below, a text post with empty text passes this
                    // placeholder to LinkPreview.
                    if (postText.isEmpty())
                    {
                        postText = "Sent you a Taza media";
                    }
                    // Runs for both push and sync, so every post replayed by syncWithBackend also
                    // raises a notification.
                    prepNotification(DBHelper.getInstance(context).getMeTheDisplayName(jsonPost.getString("msisdn")), postText, "Taza post");
                }


            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Only posts with no media get a preview. The row id tells LinkPreview which feed row
            // it belongs to.
            if (mediaType == Commons.TEXT_POST)
            {
                new LinkPreview(context, postText, lastId);
            }
        }

    }

    /**
     * Handles a comment whose audio_url is set: downloads the audio, stores the comment, then
     * either plays a sound (if its post is the open one) or updates the waiting count and
     * notifies.
     */
    public void handleGcmAudioComment(String jsonString, boolean gcm)
    {
        Commons.logIt("GCM", "Entered handleGcmAudioComment");
        GlobalVariables globalVariable = (GlobalVariables) context.getApplicationContext();
        long lastId;
        DBHelper dbhelper = DBHelper.getInstance(context);
        int success = Commons.INCOMING_MESSAGE;
        String audioPath = "";
        String postText = "";
        try
        {
            JSONObject json = new JSONObject(jsonString);
            JSONObject jsonComment = new JSONObject(json.getString("comment"));
            // Comments for posts not stored locally are dropped entirely, with no save and no nid
            // confirmation.
            if (DBHelper.getInstance(context).postExist(jsonComment.getString("cid")))
            {
                // Unlike posts and images, a failed audio download is not retried and no URL is
                // kept. audioPath stays null and is saved that way with the failed state.
                audioPath = new HttpHelper().downloadFile(jsonComment.getString("audio_url"), Commons.AUDIO_POST);
                if (audioPath == null)
                {
                    success = Commons.DOWNLOADING_MEDIA_FAILED;
                } else
                {
                    galleryAddPic(audioPath);
                }

                // Text is always empty for audio comments. This overload also receives the audio
                // media type.
                lastId = dbhelper.newSaveComment(jsonComment.getString("cid"), jsonComment.getString("bid"), jsonComment.getString("comment_msisdn"), postText, audioPath, jsonComment.getLong("ts"), success, "", Commons.AUDIO_POST);
                if (lastId > 0)
                {
                    context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
                    if (gcm)
                    {
                        // Here the nid is confirmed without a positive check, with one retry. A
                        // payload lacking nid throws at this point, after the save, so the branch
                        // below is skipped.
                        if (!confirmNid(json.getInt("nid")))
                        {
                            confirmNid(json.getInt("nid"));
                        }
                    }
                    // Compares the post id held in GlobalVariables with this comment's cid read as
                    // an int. A match means the comment belongs to that post, so its timestamp is
                    // bumped and a sound plays instead of a notification.
                    if (globalVariable.getCid() == jsonComment.getInt("cid"))
                    {
                        dbhelper.updatePostTs(jsonComment.getString("cid"), jsonComment.getLong("ts"));

                        context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                        //ding sound
                        Commons.soundPool.play(Commons.BLOBIN, 1.0f, 1.0f, 1, 0, 1.0f);
                    } else
                    {
                        // When the app is not open, the user gets a notification and the post's
                        // timestamp and waiting count are both updated. When it is open on another
                        // post, only the waiting count rises and the timestamp is left unchanged.
                        if (!globalVariable.isAppOpened())
                        {
                            postText="sent you a Taza audio";
                            prepNotification(dbhelper.getMeTheDisplayName(jsonComment.getString("comment_msisdn")), postText, "Taza comment");
                            dbhelper.updatePostTs(jsonComment.getString("cid"), jsonComment.getLong("ts"));
                            dbhelper.increasePostWaitingByOne(jsonComment.getString("cid"));
                            context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                        } else
                        {
                            dbhelper.increasePostWaitingByOne(jsonComment.getString("cid"));
                            context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                        }
                    }
                }
            }


        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores a sound sticker comment from its text and, if its post is the one held in
     * GlobalVariables, posts a SoundStickerEvent on the default EventBus carrying the sticker name
     * and sender. Otherwise it follows the same notify and waiting-count rules as the other
     * comment handlers.
     */
    public void handleGcmSoundStickerComment(String jsonString, boolean gcm)
    {

        final EventBus bus = EventBus.getDefault();
        long lastId;
        GlobalVariables globalVariable = (GlobalVariables) context.getApplicationContext();
        DBHelper dbhelper = DBHelper.getInstance(context);
        String tempPhotoPath = "";
        String postText = "";
        int success = Commons.INCOMING_MESSAGE;

        try
        {
            JSONObject json = new JSONObject(jsonString);
            JSONObject jsonComment = new JSONObject(json.getString("comment"));
            String cid = jsonComment.getString("cid");
            String msisdn = jsonComment.getString("comment_msisdn");
            // Same rule as for audio: a comment whose post is not stored locally is ignored.
            if (DBHelper.getInstance(context).postExist(cid))
            {
                postText = jsonComment.getString("text").trim();

                // No media path is stored. The sticker is identified only by the comment text.
                lastId = dbhelper.newSaveComment(cid, jsonComment.getString("bid"), msisdn, postText, tempPhotoPath, jsonComment.getLong("ts"), success, "");
                if (lastId > 0)
                {
                    context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
                    if (gcm)
                    {
                        if (!confirmNid(json.getInt("nid")))
                        {
                            confirmNid(json.getInt("nid"));
                        }
                    }

                    if (globalVariable.getCid() == jsonComment.getInt("cid"))
                    {
                        dbhelper.updatePostTs(cid, jsonComment.getLong("ts"));
                        context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment

                        String[] separated = postText.split("//");
                        String mDrawableName = separated[1].substring(0, separated[1].length() - 1);

                        Commons.logIt("soundStickers", "Global " + Commons.GLOBAL_SOUND_STICKER_ENABLED + " LOCAL " + Commons.LOCAL_SOUND_STICKER_ENABLED);
                        // Only the local flag decides whether the event is posted; the global flag
                        // is just logged. No ding is played on this path.
                        if (Commons.LOCAL_SOUND_STICKER_ENABLED)
                        {
                            bus.post(new SoundStickerEvent(mDrawableName, msisdn));
                        }


                    } else
                    {
                        if (!globalVariable.isAppOpened())
                        {
                            if (postText.startsWith("emoji://") && postText.endsWith(";"))
                            {
                                postText = "sent you a Taza sticker";
                            }
                            prepNotification(dbhelper.getMeTheDisplayName(jsonComment.getString("comment_msisdn")), postText, "Taza comment");
                            dbhelper.updatePostTs(cid, jsonComment.getLong("ts"));
                            dbhelper.increasePostWaitingByOne(cid);
                            context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                        } else
                        {
                            dbhelper.increasePostWaitingByOne(cid);
                            context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                        }
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches a comment by its content. sound_enabled true sends it to the sticker handler,
     * otherwise a non-empty audio_url sends it to the audio handler, and everything else is stored
     * here as a text or image comment.
     */
    public void handleGcmComment(String jsonString, boolean gcm)
    {
        long lastId;
        String postText = "";
        int success = Commons.INCOMING_MESSAGE;
        String tempPhotoPath = "";
        GlobalVariables globalVariable = (GlobalVariables) context.getApplicationContext();
        DBHelper dbhelper = DBHelper.getInstance(context);

        JSONObject json = null;
        JSONObject jsonComment = null;
        boolean soundStickersEnabled = false;
        boolean hasAudioComment = false;
        try
        {
            json = new JSONObject(jsonString);
            jsonComment = new JSONObject(json.getString("comment"));
            // Both keys are optional. A missing sound_enabled counts as false, and a sticker flag
            // wins over an audio URL when both are present.
            if (jsonComment.has("sound_enabled"))
                soundStickersEnabled = jsonComment.getBoolean("sound_enabled");
            if (jsonComment.has("audio_url"))
            {
                if (!jsonComment.getString("audio_url").isEmpty())
                    hasAudioComment = true;
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
            // A payload that fails to parse is dropped before any dispatch.
            return;
        }
        Commons.logIt("audioComment", "audioComment " + hasAudioComment);
        if (soundStickersEnabled) //sound sticker comments
        {
            // The sub-handlers parse jsonString again themselves rather than reusing the objects
            // parsed here.
            handleGcmSoundStickerComment(jsonString, gcm);
        } else if (hasAudioComment) //download audio comment
        {
            handleGcmAudioComment(jsonString, gcm);
        } else //textual and image comments
        {
            try
            {
                if (DBHelper.getInstance(context).postExist(jsonComment.getString("cid")))
                {
                    // img_url must be present, and text is read only when there is no image. An
                    // image comment therefore always stores empty text, which is why the
                    // notification below substitutes an image phrase for empty text.
                    if (!TextUtils.isEmpty(jsonComment.getString("img_url")))
                    {
                        // Images get one retry. A second failure keeps the remote URL and marks
                        // the row failed, as in handleGcmPost.
                        tempPhotoPath = new HttpHelper().DownloadImageNoCompression(jsonComment.getString("img_url"), Commons.postImagesDir);

                        if (tempPhotoPath == null)
                        {
                            //handle failed images
                            tempPhotoPath = new HttpHelper().DownloadImageNoCompression(jsonComment.getString("img_url"), Commons.postImagesDir);

                            if (tempPhotoPath == null)
                            {
                                success = Commons.DOWNLOADING_MEDIA_FAILED;
                                tempPhotoPath = jsonComment.getString("img_url");

                            } else
                            {
                                galleryAddPic(tempPhotoPath);
                            }

                        } else
                        {
                            galleryAddPic(tempPhotoPath);
                        }

                    } else
                    {
                        postText = jsonComment.getString("text").trim();
                    }
                    // The row stores the remote URL when the download failed, with success
                    // recording the failed state.
                    lastId = dbhelper.newSaveComment(jsonComment.getString("cid"), jsonComment.getString("bid"), jsonComment.getString("comment_msisdn"), postText, tempPhotoPath, jsonComment.getLong("ts"), success, "");
                    if (lastId > 0)
                    {
                        context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
                        if (gcm)
                        {
                            if (!confirmNid(json.getInt("nid")))
                            {
                                confirmNid(json.getInt("nid"));
                            }
                        }
                        if (globalVariable.getCid() == jsonComment.getInt("cid"))
                        {
                            dbhelper.updatePostTs(jsonComment.getString("cid"), jsonComment.getLong("ts"));
                            context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                            Commons.soundPool.play(Commons.BLOBIN, 1.0f, 1.0f, 1, 0, 1.0f);
                        } else
                        {
                            if (!globalVariable.isAppOpened())
                            {
                                // Empty text here means an image comment, since text is only read
                                // when there is no image. Sticker text gets the sticker phrase,
                                // and other text is shown as received.
                                if (postText.isEmpty())
                                {
                                    postText = "sent you a Taza image";
                                } else if (postText.startsWith("emoji://") && postText.endsWith(";"))
                                {
                                    postText = "sent you a Taza sticker";
                                }
                                prepNotification(dbhelper.getMeTheDisplayName(jsonComment.getString("comment_msisdn")), postText, "Taza comment");
                                dbhelper.updatePostTs(jsonComment.getString("cid"), jsonComment.getLong("ts"));
                                dbhelper.increasePostWaitingByOne(jsonComment.getString("cid"));
                                context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                            } else
                            {
                                dbhelper.increasePostWaitingByOne(jsonComment.getString("cid"));
                                context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null); //add comment
                            }
                        }
                    }
                }


            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Tells the backend that notification notId was received, by posting the auth token to a URL
     * built from the user's msisdn and the id. Returns true only on HTTP 200. A null response, any
     * other code or an IOException gives false, which callers use to retry once.
     */
    public boolean confirmNid(int notId)
    {
        boolean status = false;
        MultipartUtility multipart;
        try
        {
            multipart = new MultipartUtility("https://dc.backend.example/notifications/confirm/" + Commons.getMsisdn(context) + "/" + notId, "UTF-8");
            multipart.addFormField("token", Commons.getToken(context));
            HttpResponseObj respObj = multipart.finish2();
            if (respObj != null)
            {
                if (respObj.getHttpRespCode() == HttpURLConnection.HTTP_OK)
                {
                    status = true;
                }
            }


        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Confirms one contact picture update with a multipart POST of the token and both msisdns. It
     * returns true only on HTTP 200, and false on IOException or a null response.
     */
    public boolean confirmContactUpdate(String msisdn, String nmsisdn)
    {
        boolean status = false;
        MultipartUtility multipart;
        try
        {
            multipart = new MultipartUtility("https://dc.backend.example/contacts/confirm/" + Commons.getMsisdn(context), "UTF-8");
            multipart.addFormField("token", Commons.getToken(context));
            multipart.addFormField("msisdn", msisdn);
            multipart.addFormField("nmsisdn", nmsisdn);
            HttpResponseObj respObj = multipart.finish2();
            if (respObj != null)
            {
                if (respObj.getHttpRespCode() == HttpURLConnection.HTTP_OK)
                {
                    status = true;
                }
            }


        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds a notification that opens ShekoMakoActivity, with CLEAR_TOP and CLEAR_TASK set so the
     * launched activity starts a fresh task. The notification is broadcast rather than posted
     * directly.
     */
    public void prepNotification(String title, String text, String ticker)
    { //can be comment or post
        Notification notification;
        Commons.logIt("pager1","'"+text+"'");
        Intent intent = new Intent(context, ShekoMakoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and no flags, so every notification shares the same PendingIntent slot
        // and opens the same screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Silent mode drops the default sound and vibration and shows only the text. Both variants
        // blink the light 2000 ms on and 5000 ms off, and cancel when tapped.
        if (Commons.isSilent(context))
        {
            notification = new NotificationCompat.Builder(context).setTicker(title)
                    .setSmallIcon(R.drawable.ic_launcher).setLights(0xFF4FCDFF, 2000, 5000)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(pendingIntent).setAutoCancel(true).build();
        } else
        {
            notification = new NotificationCompat.Builder(context).setTicker(title)
                    .setSmallIcon(R.drawable.ic_launcher).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setLights(0xFF4FCDFF, 2000, 5000)
                    .setContentTitle(title).setContentText(title + String.valueOf(' ') + "\n" + text)
                    .setContentIntent(pendingIntent).setAutoCancel(true).build();
        }


        // Request code 0 travels with the notification as the REQUEST_CODE extra.
        this.showBackgroundNotification(0, notification);
    }

    /**
     * Hands the built notification to whichever receivers handle ACTION_SHOW_NOTIFICATION, instead
     * of calling NotificationManager here.
     */
    public void showBackgroundNotification(int requestCode, Notification notification)
    {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        // The ordered broadcast starts with result code RESULT_OK, which receivers earlier in the
        // chain can read or change before later ones see it. Only receivers holding PERM_PRIVATE
        // are reached.
        context.sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Downloads each listed contact's profile picture and stores its path against the contact. On
     * push (gcm true) it also confirms each update with the backend.
     */
    public void updateContactProfile(String jsonString, boolean gcm)
    {
        Commons.logIt("updateContactProfile", "entered updateContactProfile");
        JSONArray jsonArray = null;
        try
        {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e)
        {
            Commons.logIt("updateContactProfile", "entered updateContactProfile JSONException");
            e.printStackTrace();
        }
        Commons.logIt("updateContactProfile", "entered jsonArray.length()");
        // Unparseable input leaves jsonArray null and nothing is updated.
        if (jsonArray != null)
        {
            //msisdn, url of the picture, name of the file to be saved

            for (int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    JSONArray entry = jsonArray.getJSONArray(i);
                    String msisdn = entry.getString(0);
                    String url = entry.getString(1);
                    String nmsisdn = entry.getString(2);


                    // The file is named from nmsisdn. Whatever path the download returns is
                    // stored, with no null check here.
                    String imagePath = new HttpHelper().DownloadProfileImage(url, nmsisdn);
                    DBHelper.getInstance(context).updateContactUsingMsisdn(imagePath, msisdn, nmsisdn);

                    // A failed confirmation is retried once, and the retry's result is not
                    // checked.
                    if (gcm)
                    {
                        if (!confirmContactUpdate(msisdn, nmsisdn))
                        {
                            confirmContactUpdate(msisdn, nmsisdn);
                        }
                    }

                } catch (JSONException e)
                {
                    Commons.logIt("updateContactProfile", "entered jsonArray.length() JSONException");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Posts the token to the getall endpoint and, on HTTP 200, replays the returned feed, comments
     * and contacts through the push handlers with gcm false. This means there are no nid or
     * contact confirmations, but notifications are still raised.
     */
    public void syncWithBackend()
    {
        String statusJson = null;
        HttpHelper h = new HttpHelper();
        JSONObject json = null;
        HttpResponseObj respObj = null;

        MultipartUtility multipart;
        try
        {
            multipart = new MultipartUtility("https://dc.backend.example/posts/getall/" + Commons.getMsisdn(context), "UTF-8");
            multipart.addFormField("token", Commons.getToken(context));
            respObj = multipart.finish2();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        if (respObj != null)
        {
            // An IOException, a null response or any non-200 code ends the sync with nothing
            // stored.
            if (respObj.getHttpRespCode() == HttpURLConnection.HTTP_OK)
            {
                statusJson = respObj.gethttpRespText();

                try
                {
                    json = new JSONObject(statusJson);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                JSONArray jsonArray;
                try
                {
                    // Each section has its own try, so a missing or malformed "feed" array does
                    // not stop comments or contacts from being processed.
                    jsonArray = json.getJSONArray("feed");
                    for (int c = 0; c < jsonArray.length(); c++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(c);
                        String postObject = jsonObject.toString();
                        // Each post is wrapped so handleGcmPost can read it under "post", e.g.
                        // {"msisdn":...} becomes {"post":{"msisdn":...}}.
                        handleGcmPost("{\"post\":" + postObject + "}", false);
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    jsonArray = json.getJSONArray("comments");
                    for (int c = 0; c < jsonArray.length(); c++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(c);
                        String postObject = jsonObject.toString();
                        // Comments are wrapped under "comment", the key handleGcmComment expects,
                        // and go through its sticker, audio or text dispatch.
                        handleGcmComment("{\"comment\":" + postObject + "}", false);
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    jsonArray = json.getJSONArray("contacts");
                    // The contacts array is turned back into text because updateContactProfile
                    // parses a JSON string.
                    updateContactProfile(jsonArray.toString(), false);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Asks the media scanner to index the downloaded file so it appears in the device's media
     * collections. The same method is used for images and audio.
     */
    private void galleryAddPic(String photoPath)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

}
