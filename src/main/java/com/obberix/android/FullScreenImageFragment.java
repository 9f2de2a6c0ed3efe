package com.obberix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture at the path the activity's intent carries as "filePath".
 */
public class FullScreenImageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.full_screen_image, parent, false);
		ImageView imgDisplay = (ImageView) v.findViewById(R.id.imgDisplay);
		Commons.loadImage(ImageLoader.getInstance(), "file://" + getActivity().getIntent().getStringExtra("filePath"), imgDisplay);
		return v;
	}
}
