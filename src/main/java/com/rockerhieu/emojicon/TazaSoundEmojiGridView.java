/*
 * Builds the sound-emoji grid page for an EmojiconsPopup. It inflates the same grid layout as the
 * plain emoji page, attaches a TazaSoundEmojiAdapter, and relays two adapter events to listener
 * fields on the popup: icon clicks and play-button clicks, each with the path and the ImageView
 * involved. Both fields are read when the event happens, so listeners set later still take effect.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

public class TazaSoundEmojiGridView {

	public interface OnSoundEmojiIconClickedListener {
        void OnSoundEmojiIconClickedClicked(String path, ImageView imageView);
	}

	public interface OnSoundEmojiIconPlayButtonClickedListener {
        void OnSoundEmojiIconPlayButtonClicked(String path, ImageView imageView);
	}

	EmojiconsPopup mEmojiconPopup;
	
	public View rootView;
	
	public TazaSoundEmojiGridView(Context context, EmojiconsPopup emojiconsPopup) {
		LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mEmojiconPopup = emojiconsPopup;
		rootView = inflater.inflate(R.layout.taza_emoji_grid, null);
		GridView gridView = (GridView)rootView.findViewById(R.id.taza_emoji_grid);
		TazaSoundEmojiAdapter mAdapter = new TazaSoundEmojiAdapter(rootView.getContext());
        mAdapter.setOnSoundEmojiIconClickedListener(new OnSoundEmojiIconClickedListener() {
			@Override
			public void OnSoundEmojiIconClickedClicked(String image, ImageView imageView) {
				// While the popup's icon-click listener is null, icon clicks do nothing.
				if(mEmojiconPopup.onSoundEmojiIconClickedListener != null ) {
					mEmojiconPopup.onSoundEmojiIconClickedListener.OnSoundEmojiIconClickedClicked(image, imageView);
				}
			}
		});

        mAdapter.setOnSoundEmojiIconPlayButtonClickedListener(new OnSoundEmojiIconPlayButtonClickedListener() {
            @Override
            public void OnSoundEmojiIconPlayButtonClicked(String image, ImageView imageView) {
                    // This relay has no null check, so the popup's play-button listener must be
                    // set before any play button is pressed.
                    mEmojiconPopup.onSoundEmojiIconPlayButtonClickedListener.OnSoundEmojiIconPlayButtonClicked(image, imageView);
            }
        });

		gridView.setAdapter(mAdapter);
	}
     
}
