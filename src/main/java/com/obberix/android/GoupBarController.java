package com.obberix.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

/**
 * The "new posts above" bar: it hides after undobar_hide_delay or on its button, which calls onGoup.
 */
public class GoupBarController {

	public interface UndoListener {
		void onGoup(Parcelable token);
	}

	private final View bar;
	private final TextView message;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Parcelable token;
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			bar.setVisibility(View.GONE);
		}
	};

	public GoupBarController(View bar, final UndoListener listener) {
		this.bar = bar;
		message = (TextView) bar.findViewById(R.id.goupbar_message);
		bar.findViewById(R.id.goupbar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.removeCallbacks(hide);
				hide.run();
				listener.onGoup(token);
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
		handler.removeCallbacks(hide);
		handler.postDelayed(hide, bar.getResources().getInteger(R.integer.undobar_hide_delay));
	}
}
