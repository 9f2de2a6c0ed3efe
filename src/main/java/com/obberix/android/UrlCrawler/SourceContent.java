/*
 * Holds a page's URL, which is fixed at construction, plus a title and an image that stay null
 * until their setters are called.
 */
package com.obberix.android.UrlCrawler;

/**
 * What a crawled page offers for its preview.
 */
public class SourceContent {
	private String url;
	private String title;
	private String image;

	public SourceContent(String url) {
		this.url = url;
	}

	public String getUrl() { return url; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
}
