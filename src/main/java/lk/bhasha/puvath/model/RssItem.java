/*
 * Holds one feed post as the app keeps it: the server's text fields, the comment and like counts,
 * whether the user liked it, and the channel it came from. SettHelper replaces the title and
 * content in place when it renders them. The date stays text and is parsed only when
 * getStandardDate is called.
 */
package lk.bhasha.puvath.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

import lk.bhasha.puvath.controller.TimeFormatter;

/**
 * One post of a channel feed. Lists of it are cached with ObjectOutputStream, so the thumbnail
 * bitmap is transient.
 */
public class RssItem implements Serializable {

    /**
     * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing
     * or retyping a field therefore makes lists cached before the change fail to read back.
     */
    private String title;
    private String link;
    private String content;
    private String date;
    private String thumb;
    private String channel;
    private String channel_icon;
    private String newsId;
    // The channel_id of the channel the post belongs to
    private int source_id;
    private int comments;
    private int likes;
    private boolean userLiked;
    /**
     * Not written to the cache, so it is null on every item read back and must be loaded again
     * from thumb.
     */
    private transient Bitmap thumbBitmap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The date as a Date, null when it is missing or not "yyyy-MM-dd HH:mm:ss".
     */
    public Date getStandardDate() {
        // The null check is needed because SimpleDateFormat.parse throws on null rather than
        // throwing the ParseException that convertStringToDate catches.
        return date == null ? null : TimeFormatter.convertStringToDate(date);
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel_icon() {
        return channel_icon;
    }

    public void setChannel_icon(String channel_icon) {
        this.channel_icon = channel_icon;
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public int getSource_id() {
        return source_id;
    }

    public void setSource_id(int source_id) {
        this.source_id = source_id;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isUserLiked() {
        return userLiked;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }
}
