/*
 * Builds a photo collage. On creation the activity locks itself to portrait, sets a plain colour
 * background and starts the gallery picker for a result. When the picker returns, each chosen file
 * becomes a movable, resizable ImageView scattered at a random offset in the collage layout. A
 * background task also reduces the first image to one averaged colour and cross-fades it in behind
 * the collage. The save menu item draws the layout into a JPEG file and ends the activity,
 * returning that file's path and the chosen paths to the caller.
 */
package com.obberix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obberix.android.gallery.pick.CustomGallery;
import com.obberix.android.gallery.pick.CustomGalleryActivity;
import com.obberix.android.gallery.pick.GalleryAdapter;
import com.thuytrinh.android.collageviews.MultiTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class CollageActiviy extends Activity {

	/**
	 * Extra key under which sendResult returns the saved collage's path, so the caller must read
	 * the result with this same key.
	 */
	public static String FILE_PATH = "CollageActivity.filePath";

	ImageLoader imageLoader;
	private final Random random = new Random();
	/**
	 * Empty when it is passed to the picker in onCreate; onActivityResult clears it and refills it
	 * with one entry per chosen path.
	 */
	ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

	/**
	 * Paths returned by the picker, kept so that sendResult can hand them back together with the
	 * saved file.
	 */
	String all_path[];
	/**
	 * Kept as a field so that onPause can cancel a background decode that is still running.
	 */
	LoadBlurryImage lbi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.collage_activity);

		// setBackground only exists from API 16 (Jelly Bean), so older devices use the deprecated
		// setBackgroundDrawable for the same colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			findViewById(R.id.collageBgView)
					.setBackgroundDrawable(
							new ColorDrawable(getResources().getColor(
									R.color.collage_backgroung_color)));
		else
			findViewById(R.id.collageBgView).setBackground(
					new ColorDrawable(getResources().getColor(
							R.color.collage_backgroung_color)));

		imageLoader = ImageLoader.getInstance();
		Commons.logIt("On create collage called");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Static field on the picker's adapter, set before the picker is launched.
		GalleryAdapter.withCam = false;
		Intent i = new Intent(this, CustomGalleryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("KEY_MAX_IMAGE_SELECTION", Commons.COLLAGE_MAX_IMAGE_SELECTION);
		bundle.putSerializable("KEY_ARRAY_LIST_OF_IMAGES", dataT);
		i.putExtras(bundle);
		// onActivityResult only builds the collage for request code 2200 with RESULT_OK; any other
		// outcome finishes this activity as cancelled.
		startActivityForResult(i, 2200);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.collage_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result;

		switch (item.getItemId()) {
		case R.id.menu_item_save_collage_image:
			// Writes the file and, if the stream could be opened, finishes the activity; returning
			// true marks the item as handled.
			getDrawingBitmap();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void getDrawingBitmap() {
		// Get the collage layout and draw the view to a bitmap
		RelativeLayout lin = (RelativeLayout) findViewById(R.id.collageRelativeLayout);

		FileOutputStream out = null;
		String path = Environment.getExternalStorageDirectory()
				+ Commons.thumbnails;
		// Creates the directory and any missing parents, so the file can be opened on a first run.
		new File(path).mkdirs();
		lin.setDrawingCacheEnabled(true);

		// Fixed file name with no extension, so each save overwrites the previous collage file.
		File pictureFile = new File(path, "collage_tmp");
		try {
			out = new FileOutputStream(pictureFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// out stays null only when the FileOutputStream constructor threw; a toast is shown and
		// the activity stays open.
		if (out == null)
			Commons.ToastIt(this, "Problem with creating the image, disk full!");
		else {
			Bitmap bitmap = save(lin);
			// Quality 60 on a scale of 0 to 100; the RGB_565 bitmap has no alpha channel, and JPEG
			// cannot store one either.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			lin.setDrawingCacheEnabled(false);
			sendResult(pictureFile.getPath());
		}
	}

	/**
	 * Size comes from the view's current layout. RGB_565 uses 2 bytes per pixel, so a 720 x 1100
	 * view needs 1,584,000 bytes. A width or height of 0 makes createBitmap throw.
	 */
	Bitmap save(View view) {
		// Create a bitmap having the size of the View object 'view'
		Bitmap outBitmap = Bitmap.createBitmap(view.getWidth(),
				view.getHeight(), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(outBitmap);

		// Draw the view into the bitmap
		view.draw(canvas);

		return outBitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Commons.logIt("On onActivityResult collage called");
		// 200 dp converted to pixels; at density 2.0 this is 400 px. It sets each image's width
		// and the range of its random offset.
		int size = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources()
						.getDisplayMetrics());

		if (requestCode == 2200 && resultCode == Activity.RESULT_OK) {

			// Load the first image as blurry background for the collage view
			all_path = data.getStringArrayExtra("all_path");

			// An empty selection starts no background task, and the loop below adds no views.
			if (all_path.length > 0) {
				lbi = new LoadBlurryImage(all_path[0]);
				lbi.execute();
			}

			RelativeLayout collageRelativeLayout = (RelativeLayout) findViewById(R.id.collageRelativeLayout);
			dataT.clear();

			for (int i = 0; i < all_path.length; i++) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = all_path[i];
				dataT.add(item);

				ImageView collageImageView = new ImageView(this);
				// Setting Width=size and height=WRAP_CONTENT
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						size, RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Generate random margins to scatter the images in the
				// collage layout
				int left = random.nextInt(size) - size / 4;
				int top = random.nextInt(size) - size / 4;

				// Set margin
				params.leftMargin = left;
				params.topMargin = top;
				// The opposite-signed right and bottom margins keep each axis's margin total at
				// zero, so the offset moves the view rather than shrinking the space given to it.
				params.rightMargin = -left;
				params.bottomMargin = -top;

				// Apply Layout
				collageImageView.setLayoutParams(params);

				// Add ImageView to the collage layout
				collageRelativeLayout.addView(collageImageView);

				// Allows user to move and resize ImageView
				collageImageView.setOnTouchListener(new MultiTouchListener());

				Commons.loadImage(imageLoader, "file://" + all_path[i],
						collageImageView);
			}

		} else {
			// Reached when the picker is cancelled or the request code is not 2200; the caller
			// gets RESULT_CANCELED with an empty intent.
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	private void sendResult(String data) {
		Intent i = new Intent();

		i.putExtra(FILE_PATH, data);
		i.putExtra("all_path", all_path);

		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();

		// A task cancelled through cancel(true) does not run onPostExecute, so the background is
		// not changed while the activity is paused.
		if (lbi != null)
			lbi.cancel(true);
	}

	private class LoadBlurryImage extends AsyncTask<Void, Void, Drawable> {

		String imgUrl;

		public LoadBlurryImage(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable dr = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes roughly every 128th pixel on each axis, so a 4000 x 3000 photo becomes about
			// 31 x 23 pixels before the scaling below.
			options.inSampleSize = 128;
			File file = new File(imgUrl);

			if (file.exists()) {

				Bitmap myBitmap = BitmapFactory.decodeFile(imgUrl, options);
				// Scaling down to one pixel averages the image into a single color. A file that
				// does not decode gives no drawable.
				if (myBitmap != null) {
					Bitmap res = Bitmap.createScaledBitmap(myBitmap, 1, 1,
							true);

					// A 1 x 1 bitmap drawable is stretched across the whole background view, which
					// shows it as one solid colour.
					dr = new BitmapDrawable(getApplicationContext()
							.getResources(), res);
				}

			}
			return dr;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Drawable drImg) {
			// drImg is null when the file is missing or does not decode, and then the plain color
			// background stays.
			if (drImg != null) {
				Drawable[] layers = new Drawable[2];
				// The first layer matches the colour set in onCreate, so the fade starts from what
				// is already visible.
				layers[0] = new ColorDrawable(getResources().getColor(
						R.color.collage_backgroung_color));
				layers[1] = drImg;
				TransitionDrawable crossFader = new TransitionDrawable(layers);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					findViewById(R.id.collageBgView).setBackgroundDrawable(
							crossFader);
				else
					findViewById(R.id.collageBgView).setBackground(crossFader);
				// Fades from the plain colour to the averaged colour over 1000 ms.
				crossFader.startTransition(1000);
			}

		}
	}
}
