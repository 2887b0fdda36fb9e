/*
 * Pairs a channel with its checked state for the picker list. Equality and hash come only from the
 * wrapped source's id, so selected never affects a comparison.
 */
package lk.bhasha.puvath.model;

import java.io.Serializable;

/**
 * A news source with its check mark in the source picker.
 */
public class NewsSourceCheckable implements Serializable {

    private NewsSource source;
    private boolean selected;

    public NewsSourceCheckable(NewsSource source, boolean selected) {
        this.source = source;
        this.selected = selected;
    }

    public NewsSource getSource() {
        return source;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Equal to a NewsSource or NewsSourceCheckable holding the same source, so saved sources can be
     * matched against the picker's entries.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NewsSourceCheckable) {
            return source.equals(((NewsSourceCheckable) o).source);
        }
        // Comparing with a plain NewsSource defers to NewsSource.equals, so
        // checkable.equals(saved) is true when the ids match.
        return source.equals(o);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }
}
