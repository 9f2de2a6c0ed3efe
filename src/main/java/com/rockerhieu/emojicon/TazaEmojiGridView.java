/*
 * Builds one emoji grid page for an EmojiconsPopup. It inflates the grid layout, attaches a
 * TazaEmojiAdapter, and forwards each icon click with its path string to the popup's
 * OnEmojiTa7sheeshIconClickedListener field. That field is read at click time, so a listener set
 * on the popup after construction still receives clicks, and clicks are dropped while the field is
 * null.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class TazaEmojiGridView {

	public interface OnEmojiTa7sheeshIconClickedListener {
        void OnEmojiTa7sheeshIconClicked(String path);
	}

	EmojiconsPopup mEmojiconPopup;
	
	Emojicon[] mData;
	
	EmojiconRecents mRecents;
	
	public View rootView;
	
	public TazaEmojiGridView(Context context, EmojiconsPopup emojiconsPopup) {
		LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mEmojiconPopup = emojiconsPopup;
		rootView = inflater.inflate(R.layout.taza_emoji_grid, null);
		GridView gridView = (GridView)rootView.findViewById(R.id.taza_emoji_grid);
		TazaEmojiAdapter mAdapter = new TazaEmojiAdapter(rootView.getContext());
        mAdapter.setOnEmojiTa7sheeshIconClickedListener(new OnEmojiTa7sheeshIconClickedListener() {
			@Override
			public void OnEmojiTa7sheeshIconClicked(String image) {
				if(mEmojiconPopup.OnEmojiTa7sheeshIconClickedListener != null ) {
					mEmojiconPopup.OnEmojiTa7sheeshIconClickedListener.OnEmojiTa7sheeshIconClicked(image);
				}
			}
		});
		gridView.setAdapter(mAdapter);
	}
     
}
