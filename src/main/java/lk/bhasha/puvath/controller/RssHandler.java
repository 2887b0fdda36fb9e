/*
 * Parses a post feed with SAX, building one RssItem per item element from the trimmed text of its
 * child elements. parse creates a fresh handler for each call, so the item list and text buffer
 * are never shared between feeds. Elements outside an item, such as the channel's own title and
 * link, are skipped because no item is open.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import lk.bhasha.puvath.model.RssItem;

/**
 * Reads the items of a post feed (RSS 2.0 with the server's extra elements) into RssItems.
 * Items without a source_id get the source id given here.
 */
public class RssHandler extends DefaultHandler {

    private final int sourceId;
    /**
     * Finished items, in document order. parse returns this list itself.
     */
    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();
    private RssItem current;
    /**
     * Text of the element being read. It is cleared at every start and end tag.
     */
    private final StringBuilder text = new StringBuilder();

    public RssHandler(Context context, int sourceId) {
        this.sourceId = sourceId;
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }

    /**
     * The posts of a feed's XML text; a SAXException when the text is no such feed.
     */
    public static ArrayList<RssItem> parse(Context context, int sourceId, String xml)
            throws SAXException, IOException, ParserConfigurationException {
        // A new SAX reader per call. It reads the whole string and drives the callbacks below
        // before returning.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        RssHandler handler = new RssHandler(context, sourceId);
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.getRssItems();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("item")) {
            current = new RssItem();
            // Set at the item's start so that items without a source_id element keep the default.
            // A source_id element later in the item overrides it.
            current.setSource_id(sourceId);
        }
        // Clearing here drops whitespace between tags. For example, the newline after <item> is
        // gone before the title's text arrives.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, for instance around entities, so
        // chunks are appended rather than assigned.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Until an item opens, and after it closes, end tags are ignored.
        if (current == null) {
            return;
        }
        String value = text.toString().trim();
        if (qName.equals("item")) {
            rssItems.add(current);
            // Closing the item resets current, so later channel-level elements cannot overwrite
            // the stored item.
            current = null;
        } else if (qName.equals("title")) {
            current.setTitle(value);
        } else if (qName.equals("link")) {
            current.setLink(value);
        } else if (qName.equals("description")) {
            current.setContent(value);
        } else if (qName.equals("pubDate")) {
            current.setDate(value);
        } else if (qName.equals("news_id")) {
            current.setNewsId(value);
        } else if (qName.equals("source_id")) {
            // The numeric fields use Integer.parseInt on the trimmed text, so "12" becomes 12.
            current.setSource_id(Integer.parseInt(value));
        } else if (qName.equals("channel_name")) {
            current.setChannel(value);
        } else if (qName.equals("channel_icon")) {
            current.setChannel_icon(value);
        } else if (qName.equals("thumb")) {
            current.setThumb(value);
        } else if (qName.equals("comments")) {
            current.setComments(Integer.parseInt(value));
        } else if (qName.equals("likes")) {
            current.setLikes(Integer.parseInt(value));
        } else if (qName.equals("user_liked")) {
            // Boolean.parseBoolean gives true only for "true" in any case; any other text gives
            // false.
            current.setUserLiked(Boolean.parseBoolean(value));
        }
        // Clearing after each end tag stops a parent's end tag from seeing its last child's text.
        text.setLength(0);
    }
}
