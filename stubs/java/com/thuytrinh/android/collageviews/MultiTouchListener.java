// Stand-in for the collage views' MultiTouchListener: one finger drags the touched view, two scale and rotate it.
package com.thuytrinh.android.collageviews;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener implements View.OnTouchListener {
	private float lastX, lastY, startSpan, startAngle, startScale, startRotation;
	private boolean pinching;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			pinching = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				float[] p = points(view, event);
				startSpan = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
				startAngle = angle(p);
				startScale = view.getScaleX();
				startRotation = view.getRotation();
				pinching = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinching) {
				if (event.getPointerCount() < 2)
					break;
				float[] p = points(view, event);
				if (startSpan > 0) {
					float scale = startScale * (float) Math.hypot(p[2] - p[0], p[3] - p[1]) / startSpan;
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
				view.setRotation(startRotation + angle(p) - startAngle);
			} else {
				view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
				view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
			}
			break;
		}
		return true;
	}

	// the first two pointers in the parent's frame, so the view's own scale and rotation do not distort them
	private static float[] points(View view, MotionEvent event) {
		float[] p = {event.getX(0), event.getY(0), event.getX(1), event.getY(1)};
		view.getMatrix().mapPoints(p);
		return p;
	}

	private static float angle(float[] p) {
		return (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
	}
}
