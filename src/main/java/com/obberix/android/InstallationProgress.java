/*
 * Service that keeps the app in the foreground behind an ongoing notification during installation.
 * Starting it with the INSTALL_PROGRESS_START action posts the notification and enters the
 * foreground; starting it with anything else removes the notification and stops it.
 */
package com.obberix.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class InstallationProgress extends Service {
	/**
	 * Both action names are prefixed with NotificationService's class name, so senders must use
	 * these constants rather than write the strings themselves.
	 */
	public static String INSTALL_PROGRESS_START = NotificationService.class.getName()+".start_progress";
	public static String INSTALL_PROGRESS_STOP = NotificationService.class.getName()+".stop_progress";	
	public static int INSTALLATION_ID = 1000;
	boolean forgroundServiceStarted = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Commons.logIt("installationProgress","action is :"+(intent == null ? null : intent.getAction()));
		// A null intent (a restart after the system killed the service) or any action other than
		// start is treated as stop.
		if (intent != null && INSTALL_PROGRESS_START.equals(intent.getAction())) {
			startForegroundService(INSTALLATION_ID);
			Commons.logIt("installationProgress","INSTALL_PROGRESS_START :");
		}else{
			Commons.logIt("installationProgress","INSTALL_PROGRESS_STOP :");
			stopForeground(true);
			stopSelf();
		}
		// START_STICKY lets the system recreate the service if it is killed while started.
		return START_STICKY;
	}


	@SuppressLint("NewApi")
	private void startForegroundService(int notificationId) {
		Intent i;
		// API 16 and below use the older getNotification call and later versions use build; both
		// branches build the same notification.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
			i = new Intent(this, ShekoMakoActivity.class);
			// Tapping the notification brings back an existing ShekoMakoActivity instead of
			// stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			Notification note = new Notification.Builder(this)
			.setContentTitle("Taza")
			.setContentText("Installing...")			
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pi)			
			.getNotification();
			// FLAG_NO_CLEAR keeps the user from dismissing the notification while installation
			// runs.
			note.flags |= Notification.FLAG_NO_CLEAR;
			this.startForeground(notificationId, note);
		}else{
			i = new Intent(this, ShekoMakoActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			Notification note = new Notification.Builder(this)
			.setContentTitle("Taza")
			.setContentText("Installing...")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pi)			
			.build();
			note.flags |= Notification.FLAG_NO_CLEAR;
			this.startForeground(notificationId, note);
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
}
