/*
 * Shows a bar with a message and an undo button, and hides it after a delay taken from resources.
 * showUndoBar stores the token and arms the timeout. A click on the button cancels the timeout,
 * hides the bar and hands that same token back to the listener.
 */
package com.obberix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The undo bar of deleted posts: its button calls onUndo, which restores feedArray; when the bar
 * times out the deletions stand and feedArray is cleared.
 */
public class UndoBarController {

	public interface UndoListener {
		void onUndo(Parcelable token);
	}

	public Context context;
	public ArrayList<Feed> feedArray = new ArrayList<Feed>();
	private final View bar;
	private final TextView message;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Parcelable token;
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			bar.setVisibility(View.GONE);
			feedArray.clear();
		}
	};

	public UndoBarController(View bar, final UndoListener listener) {
		this.bar = bar;
		message = (TextView) bar.findViewById(R.id.undobar_message);
		bar.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling first keeps the timeout from clearing feedArray later, after an undo
				// has already happened.
				handler.removeCallbacks(timeout);
				bar.setVisibility(View.GONE);
				listener.onUndo(token);
			}
		});
	}

	public void showUndoBar(boolean immediate, CharSequence text, Parcelable token) {
		this.token = token;
		message.setText(text);
		bar.setVisibility(View.VISIBLE);
		if (!immediate) {
			bar.setAlpha(0);
			bar.animate().alpha(1);
		}
		// Removing any pending timeout restarts the delay. A second delete while the bar is up
		// therefore extends the wait rather than letting the first timer hide the bar early.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, bar.getResources().getInteger(R.integer.undobar_hide_delay));
	}
}
