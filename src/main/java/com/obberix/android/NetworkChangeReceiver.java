package com.obberix.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Wakeful receiver: holds a wake lock until NetworkChangeService calls completeWakefulIntent.
 */
public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
	 @Override
	    public void onReceive(Context context, Intent intent) {
	        // Start the service, keeping the device awake while it is launching.
	        Intent service = new Intent(context, NetworkChangeService.class);
	        startWakefulService(context, service);
	    }
}
