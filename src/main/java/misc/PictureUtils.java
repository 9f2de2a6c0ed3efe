/*
 * Reads a picture's size without decoding its pixels, then picks a power-of-two sample size and an
 * exact target size. The scaled bitmap is written through saveImageInSd at JPEG quality 80.
 */
package misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures as JPEG files; every method returns false when nothing was saved.
 */
public class PictureUtils {

	/**
	 * The context is not used; this overload only forwards to the other.
	 */
	public boolean saveCompressedImage(Context context, String path, int width, int height, String dir, String name) {
		return saveCompressedImage(path, width, height, dir, name);
	}

	/**
	 * Scales the picture at path down to fit width x height (turned to the picture's orientation)
	 * and saves it as dir + name.
	 */
	public boolean saveCompressedImage(String path, int width, int height, String dir, String name) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth, h = options.outHeight;
		if (w <= 0 || h <= 0)
			return false;
		// Swaps the box so its orientation matches the picture's. For example, a 4000x3000 photo
		// with a 600x800 box uses 800x600.
		if ((w > h) != (width > height)) {
			int t = width;
			width = height;
			height = t;
		}
		// The cap at 1 means small pictures are never enlarged. For 4000x3000 into 800x600, the
		// scale is 0.2 and the output is 800x600.
		float scale = Math.min(1f, Math.min((float) width / w, (float) height / h));
		int outW = Math.max(1, Math.round(w * scale)), outH = Math.max(1, Math.round(h * scale));
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the decoded bitmap would still be at least the output
		// size. Here 4000/8 is 500, under 800, so the loop stops at 4, decoding 1000x750 before
		// the final scale.
		while (w / (options.inSampleSize * 2) >= outW && h / (options.inSampleSize * 2) >= outH)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return false;
		return saveImageInSd(dir, Bitmap.createScaledBitmap(bitmap, outW, outH, true), name);
	}

	public boolean saveImageInSd(String dir, Bitmap bitmap, String name) {
		if (bitmap == null)
			return false;
		// dir is joined by plain concatenation, so it must end with a separator.
		File file = new File(dir + name);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
