/*
 * Adapts the picker's CustomGallery list to grid tiles, shifting every position by one when
 * withCam adds the camera tile in front. Each tile view shows either the camera icon or the image
 * with its selection mark.
 */
package com.obberix.android.gallery.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obberix.android.Commons;
import com.obberix.android.R;

import java.util.ArrayList;

/**
 * The picker's tiles; with withCam (set by the caller before opening the picker) the first tile is
 * the camera, for which getItem returns null.
 */
public class GalleryAdapter extends BaseAdapter {
	/**
	 * Because this is static, a change applies to every adapter that counts or binds afterwards,
	 * until it is set back.
	 */
	public static boolean withCam = false;
	private final LayoutInflater inflater;
	private final ArrayList<CustomGallery> data;

	public GalleryAdapter(Context context, ArrayList<CustomGallery> data) {
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size() + (withCam ? 1 : 0);
	}

	@Override
	public CustomGallery getItem(int position) {
		// With the camera tile present, position 3 maps to data index 2, and position 0 has no
		// data item.
		if (withCam)
			return position == 0 ? null : data.get(position - 1);
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view may have shown the camera tile or a marked image before, so every
		// visibility below is set anew on each bind.
		View v = convertView != null ? convertView : inflater.inflate(R.layout.gallery_item, parent, false);
		CustomGallery item = getItem(position);
		ImageView img = (ImageView) v.findViewById(R.id.imgQueue);
		img.setVisibility(item == null ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.camera).setVisibility(item == null ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.imgQueueMultiSelected).setVisibility(item != null && item.isSeleted ? View.VISIBLE : View.GONE);
		if (item != null)
			Commons.loadImage(ImageLoader.getInstance(), "file://" + item.sdcardPath, img);
		return v;
	}
}
