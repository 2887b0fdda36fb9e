/*
 * Reuses RssHandler's parsing unchanged under its own type, forwarding the context and default
 * source id.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;

/**
 * The handler for the feed read apart in NewsListActivity; that feed has the same elements, so the
 * parse is RssHandler's.
 */
public class NewsFirstHandler extends RssHandler {

    public NewsFirstHandler(Context context, int sourceId) {
        super(context, sourceId);
    }
}
