// Stand-in for the TextDrawable library: a round or rounded-rect shape in one colour with its text centred.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;
	private final boolean round;
	private final int radius;
	private final int fontSize;

	private TextDrawable(Builder b, String text, int color, boolean round, int radius) {
		this.text = b.upperCase ? text.toUpperCase() : text;
		this.round = round;
		this.radius = radius;
		this.fontSize = b.fontSize;
		shapePaint.setColor(color);
		textPaint.setColor(b.textColor);
		textPaint.setTypeface(b.font);
		textPaint.setFakeBoldText(b.bold);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		if (round)
			canvas.drawOval(new RectF(r), shapePaint);
		else
			canvas.drawRoundRect(new RectF(r), radius, radius, shapePaint);
		textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2);
		canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		shapePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		shapePaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Builder {
		private int textColor = Color.WHITE;
		private Typeface font = Typeface.DEFAULT;
		private int fontSize = -1;
		private boolean bold;
		private boolean upperCase;

		public Builder beginConfig() {
			return this;
		}

		public Builder textColor(int color) {
			textColor = color;
			return this;
		}

		public Builder useFont(Typeface font) {
			this.font = font;
			return this;
		}

		public Builder fontSize(int size) {
			fontSize = size;
			return this;
		}

		public Builder bold() {
			bold = true;
			return this;
		}

		public Builder toUpperCase() {
			upperCase = true;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(this, text, color, true, 0);
		}

		public TextDrawable buildRoundRect(String text, int color, int radius) {
			return new TextDrawable(this, text, color, false, radius);
		}
	}
}
