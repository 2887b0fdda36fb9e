/*
 * Holds the app's constant English messages and its three language tab titles as plain strings,
 * with no resource lookup.
 */
package lk.bhasha.puvath.language;

/**
 * Fixed messages and tab titles of the app (already in SETT form: no pre-base vowel signs).
 */
public class SettText {

    public static final String WAIT = "Please wait...";
    public static final String ERROR_CONNECTION = "Could not connect to the news server. Check your connection and try again.";
    public static final String ERROR_NEWS_UPDATE = "Could not update the news.";
    public static final String ERROR_SOURCES_CONNECTION = "Could not load the news sources. Check your connection and try again.";
    public static final String ERROR_SUGGEST_CONNECTION = "Could not send your suggestion. Check your connection and try again.";
    public static final String SUCCESS_SUGGEST_CONNECTION = "Thank you. Your suggestion has been sent.";
    /**
     * The Sinhala and Tamil titles use only signs that follow or sit over their letter, such as ි
     * and ், so SettRenderingEngine would return them unchanged.
     */
    public static final String SOURCE_SINHALA = "සිංහල";
    public static final String SOURCE_TAMIL = "தமிழ்";
    public static final String SOURCE_ENGLISH = "English";
}
