package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * A page of the emoji popup: a grid of emojis whose taps go to the popup's listener and into the
 * recents.
 */
public class EmojiconGridView implements AdapterView.OnItemClickListener {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public View rootView;
	EmojiconsPopup mEmojiconPopup;
	EmojiconRecents mRecents;
	EmojiAdapter mAdapter;

	public EmojiconGridView(Context context, Emojicon[] emojicons, EmojiconRecents recents,
			EmojiconsPopup emojiconPopup) {
		mEmojiconPopup = emojiconPopup;
		mRecents = recents;
		rootView = LayoutInflater.from(context).inflate(R.layout.emojicon_grid, null);
		// Without a data set the grid shows the recents list itself, so addRecentEmoji updates it.
		mAdapter = emojicons == null
				? new EmojiAdapter(context, EmojiconRecentsManager.getInstance(context), emojiconPopup.mUseSystemDefault)
				: new EmojiAdapter(context, emojicons, emojiconPopup.mUseSystemDefault);
		GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Emojicon emojicon = (Emojicon) parent.getItemAtPosition(position);
		if (mEmojiconPopup.onEmojiconClickedListener != null) {
			mEmojiconPopup.onEmojiconClickedListener.onEmojiconClicked(emojicon);
		}
		if (mRecents != null) {
			mRecents.addRecentEmoji(rootView.getContext(), emojicon);
		}
	}
}
