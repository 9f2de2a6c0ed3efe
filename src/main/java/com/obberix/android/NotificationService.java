package com.obberix.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;

/**
 * Follows the upload jobs' local broadcasts and keeps an ongoing upload notification while any
 * job runs: newJob opens a job, rowId/progress moves the bar, done closes a job.
 */
public class NotificationService extends Service {
	public static final String PROGRESS_UPDATE_ACTION = NotificationService.class.getName() + ".progress_update";
	private static final int UPLOAD_NOTIFICATION_ID = 1001;
	private int jobs = 0;
	private final HashSet<Long> uploading = new HashSet<Long>();

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("newJob", false)) {
				jobs++;
			} else if (intent.getBooleanExtra("done", false)) {
				if (--jobs <= 0) {
					jobs = 0;
					uploading.clear();
				}
			} else {
				long rowId = intent.getLongExtra("rowId", -1);
				int progress = intent.getIntExtra("progress", -1);
				// -2 marks a refused file, 100 a finished body
				if (rowId < 0 || progress < 0 || progress >= 100) {
					uploading.remove(rowId);
				} else {
					uploading.add(rowId);
					showProgress(progress, intent.getBooleanExtra("oneshot", false));
				}
			}
			if (jobs == 0 && uploading.isEmpty())
				notificationManager().cancel(UPLOAD_NOTIFICATION_ID);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(PROGRESS_UPDATE_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
		notificationManager().cancel(UPLOAD_NOTIFICATION_ID);
		super.onDestroy();
	}

	private void showProgress(int progress, boolean oneshot) {
		Intent i = new Intent(this, ShekoMakoActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationManager().notify(UPLOAD_NOTIFICATION_ID, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Taza").setContentText("Uploading...")
				.setContentIntent(PendingIntent.getActivity(this, 0, i, 0))
				.setOngoing(true).setOnlyAlertOnce(oneshot).setProgress(100, progress, false).build());
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
