/*
 * Drives the profile screen from the feed: two settings switches must each store their flipped
 * value, and a camera picture, once cropped, must show as the profile image and reach a peer as an
 * upload. Each step uses the intent the previous step started for result, so the order matters.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;

import eu.janmuller.android.simplecropimage.CropImage;
import server.Backend;

/** The profile screen's switches and a new picture from the camera. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends PhoneTestBase {

	@Test
	public void switchesAreSavedAndACameraPictureIsCroppedShownAndUploaded() throws Exception {
		Peer ann = new Peer("15122222222", ME);
		activate(CC, ME.substring(2));
		// Empties Ann's queued pushes so that the first push collected later comes from the
		// picture upload.
		Backend.takePushes(ann.msisdn);
		ShekoMakoActivity feed = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get();
		shadowOf(feed).clickMenuItem(R.id.menu_item_settings);
		// Runs pending main-thread work so the settings views exist before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[]{R.id.engSiwtch, R.id.soundSticer}) {
			Switch s = (Switch) feed.findViewById(id);
			boolean was = s.isChecked();
			s.performClick();
			// The switch id picks the preference key, and each click must invert the stored value.
			assertEquals(!was, Commons.getSlang(feed, id == R.id.engSiwtch ? "engSlang" : "soundSticker"));
		}

		feed.findViewById(R.id.userProfileImage).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the camera item, as a tap on it would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_from_camera));
		Intent camera = shadowOf(feed).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Plays the camera by writing a 1600x1200 JPEG to the EXTRA_OUTPUT URI, so the result
		// below needs no data.
		OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(feed).receiveResult(camera, Activity.RESULT_OK, null);

		Intent crop = shadowOf(feed).getNextStartedActivityForResult().intent;
		// The root's second child is the button row and its second child is Save, so the click
		// below crops the picture and returns RESULT_OK.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		((ViewGroup) ((ViewGroup) shadowOf(cropper).getContentView()).getChildAt(1)).getChildAt(1).performClick();
		shadowOf(feed).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(((ImageView) feed.findViewById(R.id.userProfileImage)).getDrawable() instanceof BitmapDrawable);

		List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
		waitFor("the upload", () -> pushes.addAll(Backend.takePushes(ann.msisdn)));
		// The push's msisdns value is a JSON array, and the second item of its first entry is the
		// picture URL.
		String picture = new JSONArray(pushes.get(0).get("msisdns")).getJSONArray(0).getString(1);
		// The uploaded picture must be 480 pixels wide, not the camera's 1600.
		assertEquals(480, BitmapFactory.decodeStream(new URL(picture).openStream()).getWidth());
	}
}
