/*
 * Collects sticker names once, at construction, by scanning the fields of the generated R.drawable
 * class, then shows each name in a grid tile and reports taps to one listener. Packs whose setting
 * is off contribute nothing, and the list is not rebuilt when the settings change later.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obberix.android.Commons;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The stickers of every pack turned on in Profile: each drawable whose name starts with the
 * pack's prefix. A tap passes "drawable/NAME".
 */
public class TazaEmojiAdapter extends BaseAdapter {

	// Profile's preference key, then the pack's drawable name prefix.
	static final String[][] PACKS = { { "engSlang", "en_" }, { "iraqiSlang", "ar_iq_" },
			{ "hebrewSlang", "he_" }, { "urduSlang", "ur_" }, { "daSlang", "da_" },
			{ "deSlang", "de_" }, { "romanisnSlang", "ro_" }, { "swedishSlang", "sv_" } };

	Context mContext;
	ArrayList<String> mStickers = new ArrayList<String>();
	TazaEmojiGridView.OnEmojiTa7sheeshIconClickedListener mListener;

	public TazaEmojiAdapter(Context context) {
		mContext = context;
		// Packs are taken in PACKS order, and each pack's names in the order getFields returns
		// them, which the reflection API leaves unspecified.
		for (String[] pack : PACKS) {
			if (!Commons.getSlang(context, pack[0])) {
				continue;
			}
			for (Field f : R.drawable.class.getFields()) {
				// A name matching two prefixes would be listed twice if both packs were on. None
				// of the prefixes here is a prefix of another, so that cannot happen with this
				// table.
				if (f.getName().startsWith(pack[1])) {
					mStickers.add(f.getName());
				}
			}
		}
	}

	public void setOnEmojiTa7sheeshIconClickedListener(TazaEmojiGridView.OnEmojiTa7sheeshIconClickedListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mStickers.size();
	}

	@Override
	public Object getItem(int position) {
		return mStickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.taza_emoji_item, parent, false);
		ImageView image = (ImageView) v.findViewById(R.id.taza_emoji_image);
		final String name = mStickers.get(position);
		// The name is turned back into a resource id at bind time; getIdentifier returns 0 for a
		// name it does not find.
		image.setImageResource(mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName()));
		// A new listener is set on every bind, so a recycled view reports the name it currently
		// shows.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.OnEmojiTa7sheeshIconClicked("drawable/" + name);
				}
			}
		});
		return v;
	}
}
