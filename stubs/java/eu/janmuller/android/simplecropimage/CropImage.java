// Stand-in for the simple crop-image screen: shows "image-path", Save crops it to aspectX:aspectY in place.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity implements View.OnClickListener {
	private String path;
	private Bitmap bitmap;
	private Button save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getIntent().getStringExtra("image-path");
		bitmap = BitmapFactory.decodeFile(path);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button discard = new Button(this);
		discard.setText("Discard");
		discard.setOnClickListener(this);
		buttons.addView(discard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(this);
		buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		if (v == save && bitmap != null && saveCrop())
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		else
			setResult(RESULT_CANCELED);
		finish();
	}

	// the largest centred aspectX:aspectY area, written back over the picture as JPEG
	private boolean saveCrop() {
		// Always takes the largest centred area, whereas the real screen lets the user move and
		// resize the crop box first.
		int ax = getIntent().getIntExtra("aspectX", 1), ay = getIntent().getIntExtra("aspectY", 1);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int cw = w, ch = (int) ((long) w * ay / ax);
		if (ch > h) {
			ch = h;
			cw = (int) ((long) h * ax / ay);
		}
		Bitmap crop = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
		try (FileOutputStream out = new FileOutputStream(path)) {
			return crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
