package com.obberix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image shown in a comment bubble.
 */
public class BubbleImageView extends ImageView {
	public BubbleImageView(Context context) {
		super(context);
	}

	public BubbleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
