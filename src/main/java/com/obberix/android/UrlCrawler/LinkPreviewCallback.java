/*
 * Callback pair for a link preview; onPos receives the built content and a boolean flag.
 */
package com.obberix.android.UrlCrawler;

public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
