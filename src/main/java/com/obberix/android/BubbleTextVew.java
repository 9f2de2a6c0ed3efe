package com.obberix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A comment's text drawn in a rounded bubble whose arrow points to the commenter's side.
 */
public class BubbleTextVew extends TextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF rect = new RectF();
	private final float arrow, radius;
	private boolean arrowLeft;

	public BubbleTextVew(Context context) {
		this(context, null);
	}

	public BubbleTextVew(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		arrow = 8 * density;
		radius = 10 * density;
		changeArrorToLeft();
	}

	// others' comments: grey bubble, arrow on the left
	public void changeArrorToLeft() {
		setArrow(true, 0xFFE6E6E6);
	}

	// own comments: blue bubble, arrow on the right
	public void changeArrorToRight() {
		setArrow(false, 0xFFBAEBFF);
	}

	private void setArrow(boolean left, int color) {
		arrowLeft = left;
		paint.setColor(color);
		int pad = (int) radius, arrowPad = (int) (radius + arrow);
		setPadding(left ? arrowPad : pad, pad, left ? pad : arrowPad, pad);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float edge = arrowLeft ? arrow : w - arrow, tip = arrowLeft ? 0 : w;
		rect.set(arrowLeft ? arrow : 0, 0, arrowLeft ? w : w - arrow, h);
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		path.moveTo(edge, radius);
		path.lineTo(tip, radius + arrow);
		path.lineTo(edge, radius + 2 * arrow);
		path.close();
		canvas.drawPath(path, paint);
		super.onDraw(canvas);
	}
}
