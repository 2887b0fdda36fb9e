/*
 * Pulls the address, the visible text and a YouTube flag out of one HTML tag string. setLink tries
 * href and then src, strips every tag to get the text, and marks a non-anchor tag whose address
 * contains "youtube".
 */
package lk.bhasha.puvath.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tag of a post body: an anchor (url = href, text = its text) or an iframe, embed, script or
 * img (url = src, null when it has none). YouTube iframes, embeds and scripts are "youtube_src",
 * everything else "default".
 */
public class Link {

	private String url;
	private String text;
	private String type;

	public void setLink(String link) {
		url = attribute(link, "href");
		if (url == null)
			url = attribute(link, "src");
		text = link.replaceAll("(?s)<[^>]*>", "");
		// Example: an anchor tag with href p.html around the text Read gives url p.html, text Read
		// and type default, because an anchor is never youtube_src.
		boolean anchor = link.regionMatches(true, 0, "<a", 0, 2);
		type = !anchor && url != null && url.contains("youtube") ? "youtube_src" : "default";
	}

	/**
	 * The value of the first attribute of that name in the tag, null if there is none.
	 */
	public static String attribute(String tag, String name) {
		// The lookbehind keeps data-href or xhref from matching href. name goes into the regex as
		// written, so it must be plain letters.
		Matcher m = Pattern.compile("(?<![\\w-])" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
				Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find())
			return null;
		String value = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
		return value.trim().replace("&amp;", "&");
	}

	public String getUrl() {
		return url;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}
}
