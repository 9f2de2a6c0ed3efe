/*
 * Sends one comment for the post identified by the comment object's cid. Each comment is first
 * saved locally with a fresh UUID and the current time in seconds, and the comment content URI is
 * notified so observers can refresh. Then a multipart form is posted to the server. On HTTP 200
 * the server's "ts" is written back to that row and to the post. There are three paths: audio when
 * built with the AUDIO_POST type, image when an images array is present (one row and one upload
 * per image), and plain text otherwise.
 */
package com.obberix.android.runnables;

import android.net.Uri;
import android.os.Environment;

import com.obberix.android.CommentObj;
import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.HttpResponseObj;
import com.obberix.android.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import misc.PictureUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCommentRunnable implements Runnable {

    /**
     * Shared by all three send paths; its context is used for the database, the content resolver
     * and the stored msisdn and token.
     */
    private CommentObj cobj;

    /**
     * Only the text path reads this; it adds a "sound_enabled" form field and does not change
     * audio or image handling.
     */
    private boolean isSoundComment = false;
    private boolean isAudioComment = false;

    public SendCommentRunnable(CommentObj cobj) {
        this.cobj = cobj;
    }

    public SendCommentRunnable(CommentObj cobj, boolean isSound) {
        this.cobj = cobj;
        this.isSoundComment = isSound;
    }

    public SendCommentRunnable(CommentObj cobj, int CommentType) {
        this.cobj = cobj;
        // Only AUDIO_POST changes behaviour; any other type leaves both flags false, so the object
        // acts like one built with the one-argument constructor.
        switch (CommentType) {
            case Commons.AUDIO_POST:
                isAudioComment = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        sendComment();
    }

    private void sendComment() {

        // The audio flag is checked before the images array, so an audio comment that also carries
        // images is sent only as audio.
        if (isAudioComment) {
            sendAudioComment(cobj);
        } else {
            // A null images array means a text comment; a non-null but empty array goes to the
            // image path, which then saves and sends nothing.
            if (cobj.getImagesArray() == null) {


                DBHelper dbh = DBHelper.getInstance(cobj.getContext());
                String uuid = UUID.randomUUID().toString();
                // The row is saved before the upload so the comment shows at once; the returned
                // row id is what the later timestamp update targets.
                long commentRowId = dbh.newSaveComment(cobj.getCid(), null,
                        Commons.getMsisdn(cobj.getContext()), cobj.getCommenent(),
                        "", System.currentTimeMillis() / 1000L, 0, uuid);

                // Observers of the comment URI are told about the unsent row before any network
                // work starts.
                cobj.getContext().getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);

                HttpResponseObj response = null;
                MultipartUtility multipart;
                try {

                    multipart = new MultipartUtility("https://dc.messaging.example/comments/create/" + Commons.getMsisdn(cobj.getContext()) + "/" + cobj.getCid(), "UTF-8");
                    multipart.addFormField("msisdn", cobj.getMsisdn());
                    multipart.addFormField("comment_id", "nothing");
                    multipart.addFormField("token", Commons.getToken(cobj.getContext()));
                    // The same UUID stored in the local row goes to the server, which ties the
                    // local row to the server copy.
                    multipart.addFormField("uuid", uuid);
                    if (isSoundComment) {
                        multipart.addFormField("sound_enabled", "true");
                    }
                    multipart.addFormField("post_id", "nothing");
                    multipart.addFormField("text", cobj.getCommenent());
                    // An IOException leaves response null, so the local row is kept and never gets
                    // a server timestamp.
                    response = multipart.finish2();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response != null && response.getHttpRespCode() == 200) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(new String(response.gethttpRespText()));
                        // getLong throws JSONException if "ts" is missing, which skips both
                        // updates.
                        long ts = jsonObj.getLong("ts");
                        // The post timestamp is updated, and observers are notified again, only
                        // when at least one comment row changed.
                        if (DBHelper.getInstance(cobj.getContext()).updateCommentNotSentYet(commentRowId, ts) > 0) {
                            DBHelper.getInstance(cobj.getContext()).updatePostTs(
                                    cobj.getCid(), ts);
                            cobj.getContext().getContentResolver()
                                    .notifyChange(
                                            Uri.parse("content://com.obberix.android/comment"),
                                            null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                sendImageComment(cobj);
            }
        }
    }

    /**
     * Each image is handled on its own: optional compression, then a local row, an upload and a
     * timestamp update. A failure for one image does not stop the rest of the loop.
     */
    private void sendImageComment(CommentObj commentObject) {
        HttpResponseObj response = null;
        MultipartUtility multipart;
        PictureUtils picUtil = new PictureUtils();

        DBHelper dbh = DBHelper.getInstance(commentObject.getContext());

        for (String image : commentObject.getImagesArray()) {
            Commons.logIt("image " + image);
            String imgDir = Environment.getExternalStorageDirectory()
                    + "/Taza/media/Taza Images/";
            // GIF paths are sent unchanged; every other image is first re-encoded into the app's
            // media folder.
            if (image.endsWith(".gif")) {
                // GIFs are uploaded as they are, without compression
            } else {
                int min = 100;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Random r = new Random();
                // The random number and min are joined as text, not added. For example, nextInt
                // returning 42 gives "IMG_42100" followed by the formatted date and ".jpeg".
                String destFileName = "IMG_" + r.nextInt(900) + min + sdf.format(new Date()) + ".jpeg";
                // On success the compressed copy replaces the original path, so that copy is both
                // stored and uploaded.
                if (picUtil.saveCompressedImage(cobj.getContext(), image, 800, 600, imgDir, destFileName)) {
                    image = imgDir + "/" + destFileName;
                } else {
                    // If compression fails, this image gets no local row and no upload.
                    continue;
                }
            }

            // A fresh UUID per image keeps each image row separately matchable with its server
            // copy.
            String uuid = UUID.randomUUID().toString();
            long commentImageRowId = dbh.newSaveComment(commentObject.getCid(), null,
                    Commons.getMsisdn(commentObject.getContext()), "", image,
                    System.currentTimeMillis() / 1000L, 0, uuid);

            commentObject.getContext().getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);

            try {
                multipart = new MultipartUtility("https://dc.messaging.example/comments/create/" + Commons.getMsisdn(commentObject.getContext()) + "/" + commentObject.getCid(), "UTF-8");
                multipart.addFormField("msisdn", commentObject.getMsisdn());
                multipart.addFormField("comment_id", "nothing");
                multipart.addFormField("token", Commons.getToken(commentObject.getContext()));
                multipart.addFormField("post_id", "nothing");
                multipart.addFormField("uuid", uuid);
                multipart.addFormField("text", "");
                // The file goes under "uploaded_file"; the audio path uses "uploaded_afile"
                // instead.
                multipart.addFilePart("uploaded_file", new File(image));
                response = multipart.finish2();
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }

            if (response != null && response.getHttpRespCode() == 200) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(new String(response.gethttpRespText()));
                    long ts = jsonObj.getLong("ts");
                    if (DBHelper.getInstance(commentObject.getContext()).updateCommentNotSentYet(commentImageRowId, ts) > 0) {
                        DBHelper.getInstance(commentObject.getContext()).updatePostTs(
                                commentObject.getCid(), ts);
                        commentObject.getContext().getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sends one audio file using the same save, notify, upload and timestamp steps as the text
     * path, but without a sound flag.
     */
    private void sendAudioComment(CommentObj commentObject) {
        Commons.logIt("SendCommentRunnable", "Context " + commentObject.getContext());
        HttpResponseObj response = null;
        MultipartUtility multipart;

        DBHelper dbh = DBHelper.getInstance(commentObject.getContext());
        String uuid = UUID.randomUUID().toString();
        // The extra AUDIO_POST argument marks the stored row as audio; the stored path is the
        // audio file path.
        long commentAudioRowId = dbh.newSaveComment(commentObject.getCid(), null,
                Commons.getMsisdn(commentObject.getContext()), "", commentObject.getAudioPath(),
                System.currentTimeMillis() / 1000L, 0, uuid, Commons.AUDIO_POST);

        commentObject.getContext().getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);

        try {
            multipart = new MultipartUtility("https://dc.messaging.example/comments/create/" + Commons.getMsisdn(commentObject.getContext()) + "/" + commentObject.getCid(), "UTF-8");
            multipart.addFormField("msisdn", commentObject.getMsisdn());
            multipart.addFormField("comment_id", "nothing");
            multipart.addFormField("token", Commons.getToken(commentObject.getContext()));
            multipart.addFormField("post_id", "nothing");
            multipart.addFormField("uuid", uuid);
            multipart.addFormField("text", "");
            // The file is opened from getAudioPath, the same path stored in the row.
            multipart.addFilePart("uploaded_afile", new File(commentObject.getAudioPath()));
            response = multipart.finish2();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response != null && response.getHttpRespCode() == 200) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(new String(response.gethttpRespText()));
                long ts = jsonObj.getLong("ts");
                // As in the other paths, the post timestamp is updated only when a comment row
                // actually changed.
                if (DBHelper.getInstance(commentObject.getContext()).updateCommentNotSentYet(commentAudioRowId, ts) > 0) {
                    DBHelper.getInstance(commentObject.getContext()).updatePostTs(
                            commentObject.getCid(), ts);
                    commentObject.getContext().getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/comment"), null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
