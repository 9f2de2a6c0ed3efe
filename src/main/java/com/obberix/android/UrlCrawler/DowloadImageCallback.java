/*
 * Hands back a loaded bitmap with the image view it targets and its source URL.
 */
package com.obberix.android.UrlCrawler;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface DowloadImageCallback {
    void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url);
}
