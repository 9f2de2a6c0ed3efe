package com.obberix.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
    public static final String PERM_PRIVATE = "com.obberix.android.PRIVATE";
    public static final String ACTION_SHOW_NOTIFICATION = "com.obberix.android.SHOW_NOTIFICATION";
    DBHelper dbhelper;
    private NotificationManager mNotificationManager;
    private Context mAppContext;

    String postImagesDir = Environment
            .getExternalStorageDirectory() + "/Taza/media/Taza Images/";

    String profileImages = Environment
            .getExternalStorageDirectory() + "/Taza/media/.profile images/";

    //data save in SDcard
    String videosDir = Environment
            .getExternalStorageDirectory() + "/Taza/media/Taza Videos/";

    String thumbnailDir = Environment
            .getExternalStorageDirectory() + "/Taza/media/.thumbnails/";


    static final String TAG = "IntentService";

    public GcmIntentService()
    {
        super("GcmIntentService");

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();


    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // getExtras() may be null, and then this line throws before completeWakefulIntent is
        // reached.
        if (!extras.isEmpty())
        {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                //go and sync with server
                new GcmFunctions(this).syncWithBackend();
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                // Actions are matched without regard to case. Unknown actions are ignored, but the
                // wake lock is still released.
                String action = extras.getString("action");

                if (action != null)
                { //ignore null messages
                    if(action.equalsIgnoreCase("SYNC_FEED")) {
                        new GcmFunctions(this).syncWithBackend();
                    }
                    else if (action.equalsIgnoreCase("contact_update"))
                    {
                        new GcmFunctions(this).updateContactProfile(extras.getString("msisdns"), true); //(JSONArray contact array) update profile of given numbers
                    }
                    else if (action.equalsIgnoreCase("NEW_POST"))
                    {
                        new GcmFunctions(this).handleGcmPost(extras.getString("post"), true);
                    }
                    else if (action.equalsIgnoreCase("NEW_COMMENT"))
                    {
                        // Comment payloads are read from the upper-case key "COMMENT", while posts
                        // use the lower-case "post".
                        new GcmFunctions(this).handleGcmComment(extras.getString("COMMENT"),true);
                    } else if(action.equalsIgnoreCase("account_joined_taza")) {
                        // The new-user payload uses the same "msisdns" key as contact_update and
                        // is wrapped in a ContactObj.
                        new GcmFunctions(this).handleNewUser(new ContactObj(extras.getString("msisdns"), this));
                    } else if (action.equalsIgnoreCase("sound_sticker")) {
                        new GcmFunctions(this).handleGcmSoundStickerComment(extras.getString("COMMENT"),true);
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
