/*
 * Loads every image path from MediaStore into CustomGallery items, shows them in a grid through
 * GalleryAdapter and toggles isSeleted on tap. The selection is capped by comparing the current
 * count with maxSelection. The OK button and a successful camera capture both end through
 * finishWith, which returns the paths.
 */
package com.obberix.android.gallery.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obberix.android.Commons;
import com.obberix.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Picks up to "KEY_MAX_IMAGE_SELECTION" of the device's images, pre-marking those of
 * "KEY_ARRAY_LIST_OF_IMAGES"; OK (or a camera shot) returns RESULT_OK with the paths in "all_path".
 */
public class CustomGalleryActivity extends Activity {
	private static final int REQUEST_CAMERA = 1;
	private final ArrayList<CustomGallery> images = new ArrayList<CustomGallery>();
	private GalleryAdapter adapter;
	private int maxSelection;
	private String cameraPath;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		// Defaults to a single image when the caller passes no limit.
		maxSelection = getIntent().getIntExtra("KEY_MAX_IMAGE_SELECTION", 1);
		HashSet<String> marked = new HashSet<String>();
		// These are the paths the caller already chose; each starts selected only if it also
		// appears in the MediaStore list.
		ArrayList<CustomGallery> chosen = (ArrayList<CustomGallery>) getIntent().getSerializableExtra("KEY_ARRAY_LIST_OF_IMAGES");
		if (chosen != null)
			for (CustomGallery c : chosen)
				marked.add(c.sdcardPath);

		// DATA gives each image's file path, and sorting by DATE_ADDED descending puts the newest
		// first.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = c.getString(0);
				item.isSeleted = marked.contains(item.sdcardPath);
				images.add(item);
			}
			c.close();
		}
		adapter = new GalleryAdapter(this, images);
		GridView grid = (GridView) findViewById(R.id.gridGallery);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomGallery item = adapter.getItem(position);
				// A null item is the camera tile that GalleryAdapter puts first when withCam is
				// set.
				if (item == null) {
					takePhoto();
				} else if (item.isSeleted || selectedPaths().length < maxSelection) {
					item.isSeleted = !item.isSeleted;
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.btnGalleryOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(selectedPaths());
			}
		});
	}

	private String[] selectedPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (CustomGallery item : images)
			if (item.isSeleted)
				paths.add(item.sdcardPath);
		return paths.toArray(new String[paths.size()]);
	}

	private void finishWith(String[] paths) {
		setResult(RESULT_OK, new Intent().putExtra("all_path", paths));
		finish();
	}

	// The camera app writes the photo to the file named in EXTRA_OUTPUT.
	private void takePhoto() {
		File dir = new File(Commons.postImagesDir);
		dir.mkdirs();
		// The current time in milliseconds in the name gives each shot its own file. The path is
		// kept for onActivityResult.
		cameraPath = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
		startActivityForResult(i, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves the picker open. On success, only the new photo's path is
		// returned, not the grid selection.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK)
			finishWith(new String[] { cameraPath });
	}
}
