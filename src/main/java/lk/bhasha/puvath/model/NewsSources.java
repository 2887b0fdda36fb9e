/*
 * Channels is public and named exactly as the JSON key; it is null until filled.
 */
package lk.bhasha.puvath.model;

import java.util.List;

/**
 * The channel list answer: {"Channels":[...]}.
 */
public class NewsSources {

    public List<NewsSource> Channels;
}
