/*
 * Describes one channel from the server's list; namesi is the only value code can change. Identity
 * rests on id alone, so two objects with different names but the same id are equal and hash alike,
 * which lets sets and saved selections find a channel.
 */
package lk.bhasha.puvath.model;

import java.io.Serializable;

/**
 * A news channel as the channel list sends it. Field names are the JSON keys. Two sources are the
 * same when their ids are equal.
 */
public class NewsSource implements Serializable {

    private int id;
    // The id the channel's posts are requested and kept under
    private int channel_id;
    private String name;
    private String namesi;
    // "සිංහල", "Tamil" or "English"
    private String lang;

    public int getId() {
        return id;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public String getName() {
        return name;
    }

    public String getNamesi() {
        return namesi;
    }

    public void setNamesi(String namesi) {
        this.namesi = namesi;
    }

    public String getLang() {
        return lang;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NewsSource && ((NewsSource) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The name shown by plain list adapters.
     */
    @Override
    public String toString() {
        // namesi wins when it is non-empty; when namesi is empty or null, the plain name is shown.
        return namesi != null && !namesi.isEmpty() ? namesi : name;
    }
}
