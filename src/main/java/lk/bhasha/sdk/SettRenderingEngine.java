/*
 * Finds each pre-base or two-part vowel sign together with the consonant cluster before it and
 * rewrites the pair as the sign's SETT code point, then the cluster, then any post-base part.
 * getSettString drives the scan, and parts maps one sign to its pieces.
 */
package lk.bhasha.sdk;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns Sinhala and Tamil Unicode text into the SETT visual order that the SETT font draws.
 * Unicode stores a pre-base vowel sign after its consonant; SETT writes it first, as a code point
 * of the font's private range: U+E000 + (sign - U+0B00), e.g. U+0DD9 -> U+E2D9, U+0BC6 -> U+E0C6.
 * A two-part sign is split: its pre-base part goes before the consonant (cluster), its post-base
 * part stays after it. Everything else (tags, Latin, digits, other signs) is left as it was, and
 * the output holds no pre-base sign any more, so a second pass changes nothing.
 * res/raw/bsd applies the same rule to a web page.
 */
public class SettRenderingEngine {

    /**
     * An optional consonant cluster (Sinhala consonants joined by al-lakuna + ZWJ, or one Tamil
     * consonant) followed by a pre-base or two-part vowel sign.
     */
    private static final Pattern PRE_BASE = Pattern.compile(
            "((?:[\\u0D9A-\\u0DC6](?:\\u0DCA\\u200D|\\u200D\\u0DCA))*[\\u0D9A-\\u0DC6]|[\\u0B95-\\u0BB9])?"
                    + "([\\u0DD9-\\u0DDE\\u0BC6-\\u0BC8\\u0BCA-\\u0BCC])");

    public SettRenderingEngine(Context context) {
    }

    /**
     * @return the text in SETT visual order (null for null)
     */
    public String getSettString(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PRE_BASE.matcher(text);
        StringBuffer sb = new StringBuffer();
        // Example: ක followed by ෙ (U+0D9A U+0DD9) gives cluster U+0D9A and sign U+0DD9, which
        // become U+E2D9 U+0D9A. ක followed by ො becomes U+E2D9 U+0D9A U+0DCF. A sign with no
        // consonant before it is converted on its own.
        while (m.find()) {
            String parts = parts(m.group(2).charAt(0));
            String cluster = m.group(1) == null ? "" : m.group(1);
            // quoteReplacement stops appendReplacement from reading a $ or backslash in the built
            // string as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(parts.charAt(0) + cluster + parts.substring(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * @return the SETT pre-base code point followed by the post-base part of a vowel sign
     */
    private static String parts(char sign) {
        switch (sign) {
            case '\u0DDA': return "\uE2D9\u0DCA";       // ේ = ෙ + ්
            case '\u0DDC': return "\uE2D9\u0DCF";       // ො = ෙ + ා
            case '\u0DDD': return "\uE2D9\u0DCF\u0DCA"; // ෝ = ෙ + ා + ්
            case '\u0DDE': return "\uE2D9\u0DDF";       // ෞ = ෙ + ෟ
            case '\u0BCA': return "\uE0C6\u0BBE";       // ொ = ெ + ா
            case '\u0BCB': return "\uE0C7\u0BBE";       // ோ = ே + ா
            case '\u0BCC': return "\uE0C6\u0BD7";       // ௌ = ெ + ௗ
            // Only single-part signs reach here, because each two-part sign the pattern matches
            // has its own case above. For example, U+0BC8 + 0xD500 = U+E0C8 and U+0DDB + 0xD500 =
            // U+E2DB.
            default: return String.valueOf((char) (sign + 0xD500)); // ෙ ෛ ெ ே ை
        }
    }
}
