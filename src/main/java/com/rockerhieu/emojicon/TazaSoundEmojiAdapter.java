/*
 * Serves a fixed list of sticker drawables to a grid, one tile per name, each with two tap
 * targets. Both targets report the same sticker, so the two listeners differ only in which control
 * was tapped.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The sound stickers, one for each sound Commons.playSoundEffect knows; the icon and its play
 * button each pass "drawable/NAME" and the icon.
 */
public class TazaSoundEmojiAdapter extends BaseAdapter {

	/**
	 * The order here is the grid order: getItem returns these names, and getCount returns their
	 * number, eight.
	 */
	static final String[] SOUND_STICKERS = { "en_awesome", "en_cool", "en_hello", "en_lol", "en_sorry", "en_thanks",
			"en_whatsup", "en_yup" };

	Context mContext;
	TazaSoundEmojiGridView.OnSoundEmojiIconClickedListener mIconListener;
	TazaSoundEmojiGridView.OnSoundEmojiIconPlayButtonClickedListener mPlayListener;

	public TazaSoundEmojiAdapter(Context context) {
		mContext = context;
	}

	public void setOnSoundEmojiIconClickedListener(TazaSoundEmojiGridView.OnSoundEmojiIconClickedListener listener) {
		mIconListener = listener;
	}

	public void setOnSoundEmojiIconPlayButtonClickedListener(
			TazaSoundEmojiGridView.OnSoundEmojiIconPlayButtonClickedListener listener) {
		mPlayListener = listener;
	}

	@Override
	public int getCount() {
		return SOUND_STICKERS.length;
	}

	@Override
	public Object getItem(int position) {
		return SOUND_STICKERS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.taza_sound_emoji_item, parent, false);
		// Declared final so the click listeners can hand this icon view to the callbacks.
		final ImageView icon = (ImageView) v.findViewById(R.id.taza_sound_emoji_image);
		icon.setImageResource(mContext.getResources().getIdentifier(SOUND_STICKERS[position], "drawable",
				mContext.getPackageName()));
		// The path is built once per bind and captured by both listeners below, so both report the
		// same sticker.
		final String path = "drawable/" + SOUND_STICKERS[position];
		// Listeners are replaced on every bind, so a recycled tile never reports the sticker it
		// showed before.
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mIconListener != null) {
					mIconListener.OnSoundEmojiIconClickedClicked(path, icon);
				}
			}
		});
		v.findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPlayListener != null) {
					mPlayListener.OnSoundEmojiIconPlayButtonClicked(path, icon);
				}
			}
		});
		return v;
	}
}
