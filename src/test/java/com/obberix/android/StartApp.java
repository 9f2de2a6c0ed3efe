/*
 * Launches the feed activity once against a running backend. It prints each visible non-empty text
 * in the window and saves the drawn window as a PNG.
 */
package com.obberix.android;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import server.Backend;

/** The README's start command: the app on its host (Robolectric) as a fresh install, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend.start();
		try {
			View root = Robolectric.buildActivity(ShekoMakoActivity.class).setup().get().getWindow().getDecorView();
			printTexts(root);
			// The bitmap is sized to the laid-out decor view, and native graphics mode makes the
			// drawing produce real pixels.
			Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screen));
			FileOutputStream out = new FileOutputStream("target/screen.png");
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen saved: target/screen.png");
		} finally {
			// Stopped in finally, so a failing launch still shuts the backend down.
			Backend.stop();
		}
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
