/*
 * Prepares post HTML for display in two passes. convertHtmlToString flattens whitespace and block
 * tags into line breaks. getAllTheTags then replaces the remaining tags with markers, collecting
 * the tags themselves into caller-supplied lists that the fragment consumes in marker order. The
 * n-th image gets key n in imageUrls, matching its position in imagesInLink. The text travels in
 * and out through the caller's TextPassRefference.
 */
package lk.bhasha.puvath.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lk.bhasha.puvath.model.Link;
import lk.bhasha.puvath.model.LinkedImage;
import lk.bhasha.puvath.view.RssItemFragment;

/**
 * Turns the HTML body of a post into the text RssItemFragment lays out: plain text with line breaks,
 * bold runs between {-BOLD-} pairs, and a marker where an image ([-IMAGE-]), a link ([-LINK-]) or an
 * iframe, embed or script ([-SCRIPT-]) stood. The tags behind the markers are handed back in lists,
 * in the order of their markers. [-COMBINE-] is never written: the fragment only drops it, and
 * loops for ever on one that ends the text.
 */
public class HtmlFixer {

	private static final String IMAGE = "[-IMAGE-]";
	private static final String LINK = "[-LINK-]";
	private static final String SCRIPT = "[-SCRIPT-]";
	private static final String BOLD = "{-BOLD-}";

	/**
	 * Alternatives are tried left to right at each position. A whole anchor, iframe or script is
	 * therefore taken with its contents before the final catch-all <[^>]*> could consume its
	 * opening tag alone. DOTALL lets these spans cross lines, and the reluctant .*? stops at the
	 * first matching close tag.
	 */
	private static final Pattern TAG = Pattern.compile("<a\\s[^>]*>.*?</a\\s*>|<img\\s[^>]*>|<iframe\\b.*?</iframe\\s*>"
			+ "|<script\\b.*?</script\\s*>|<embed\\s[^>]*>(?:\\s*</embed\\s*>)?|</?(?:b|strong)(?:\\s[^>]*)?>|<[^>]*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern IMG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Source line breaks become spaces, br a line break, the end of a paragraph or div an empty line.
	 */
	public static String convertHtmlToString(String html) {
		// Order matters. Source whitespace, including newlines, is collapsed first so only tags
		// produce breaks. Afterwards, spaces around breaks are removed and runs of three or more
		// breaks are cut to two. Example: "a <br> b</p><p>c</p>" becomes "a\nb\n\nc".
		return html.replaceAll("\\s+", " ")
				.replaceAll("(?i)<br\\s*/?>", "\n")
				.replaceAll("(?i)</(p|div)\\s*>", "\n\n")
				.replace("&nbsp;", " ")
				.replaceAll(" *\n *", "\n")
				.replaceAll("\n{3,}", "\n\n")
				.trim();
	}

	/**
	 * Replaces the tags of the text with markers. Images (a linked image keeps its anchor's href) go
	 * to imagesInLink and imageUrls ("0", "1", ...), anchors with an href to refLinks, iframes, embeds
	 * and scripts to scripts; b and strong become {-BOLD-}, other tags are dropped.
	 */
	public static void getAllTheTags(RssItemFragment.TextPassRefference ref, ArrayList<String> scripts,
			ArrayList<LinkedImage> imagesInLink, HashMap<String, String> imageUrls, ArrayList<String> refLinks) {
		Matcher m = TAG.matcher(ref.getText());
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			String tag = m.group();
			String lower = tag.toLowerCase(Locale.ENGLISH);
			String marker = "";
			// Anchors are checked first because one can wrap images, which must then carry the
			// anchor's href.
			if (lower.matches("(?s)<a\\s.*</a\\s*>")) {
				String href = Link.attribute(tag, "href");
				Matcher img = IMG.matcher(tag);
				if (img.find()) {
					do {
						// Each image inside an anchor gets its own marker, and all of them share
						// the anchor's href. An anchor with two images becomes
						// "[-IMAGE-][-IMAGE-]".
						marker += addImage(href == null ? "" : href, img.group(), imagesInLink, imageUrls);
					} while (img.find());
				} else if (href != null) {
					refLinks.add(tag);
					marker = LINK;
				} else {
					// An anchor with neither an image nor an href keeps only its inner text, with
					// tags stripped.
					marker = tag.replaceAll("(?s)<[^>]*>", "");
				}
			} else if (lower.startsWith("<img")) {
				marker = addImage("", tag, imagesInLink, imageUrls);
			} else if (lower.matches("(?s)<(iframe|embed|script)\\b.*")) {
				scripts.add(tag);
				marker = SCRIPT;
			} else if (lower.matches("(?s)</?(b|strong)\\b.*")) {
				marker = BOLD;
			}
			// quoteReplacement is needed because the marker can be anchor text containing $ or \,
			// which appendReplacement would otherwise treat as group references.
			m.appendReplacement(text, Matcher.quoteReplacement(marker));
		}
		m.appendTail(text);
		// images and scripts stand on their own, so the text around them needs no breaks
		ref.setText(text.toString().replaceAll("\\s*(\\[-(IMAGE|SCRIPT)-\\])\\s*", "$1").trim());
	}

	private static String addImage(String href, String imgTag, ArrayList<LinkedImage> imagesInLink, HashMap<String, String> imageUrls) {
		String src = Link.attribute(imgTag, "src");
		// The key is the list size before the add, so the first image gets "0", the second "1",
		// and so on.
		imageUrls.put(String.valueOf(imagesInLink.size()), src);
		imagesInLink.add(new LinkedImage(href, src));
		return IMAGE;
	}
}
