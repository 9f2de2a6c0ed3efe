package com.obberix.android;

import android.content.Context;
import android.net.Uri;

import com.obberix.android.UrlCrawler.SourceContent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Turns a text post into a link preview (media type 4): the first link in the text is fetched
 * and its title and image are stored as [imageUrl, title] in the post's img_url. Runs on the
 * caller's (background) thread; a text without a link, or a page without either, changes nothing.
 */
public class LinkPreview {

	public LinkPreview(Context context, String text, long rowId) {
		ArrayList<String> links = Commons.extractLinks(text, true);
		if (links.isEmpty())
			return;
		SourceContent content = crawl(links.get(0));
		if (content == null || (content.getTitle() == null && content.getImage() == null))
			return;
		JSONArray preview = new JSONArray();
		preview.put(content.getImage() == null ? "" : content.getImage());
		preview.put(content.getTitle() == null ? "" : content.getTitle());
		if (DBHelper.getInstance(context).updateTextPostWithLinkPreivew(rowId, text, preview.toString(),
				content.getTitle(), "", Commons.URL_POST))
			context.getContentResolver().notifyChange(Uri.parse(Commons.FEED_URI), null);
	}

	private static SourceContent crawl(String url) {
		String html;
		try {
			byte[] page = new HttpHelper().getUrlBytes(url);
			if (page == null)
				return null;
			html = new String(page, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		SourceContent content = new SourceContent(url);
		String title = meta(html, "og:title");
		content.setTitle(title != null ? title : find(html, "<title[^>]*>([^<]*)</title>"));
		String image = meta(html, "og:image");
		if (image == null)
			image = find(html, "<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']");
		try {
			if (image != null)
				content.setImage(new URL(new URL(url), image).toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	// the content of <meta property|name="key" content="...">
	private static String meta(String html, String key) {
		String tag = find(html, "(<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(key) + "[\"'][^>]*>)");
		return tag == null ? null : find(tag, "content\\s*=\\s*[\"']([^\"']*)[\"']");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
		return m.find() ? m.group(1).trim() : null;
	}
}
