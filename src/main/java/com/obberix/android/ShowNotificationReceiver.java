package com.obberix.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last, low-priority receiver of GcmFunctions' ordered SHOW_NOTIFICATION broadcast: posts the
 * notification unless the open feed cancelled the broadcast.
 */
public class ShowNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (getResultCode() != Activity.RESULT_OK)
			return;
		Notification notification = intent.getParcelableExtra("NOTIFICATION");
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
	}
}
