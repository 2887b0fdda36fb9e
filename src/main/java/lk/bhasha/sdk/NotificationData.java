/*
 * Carries the content of one push notification: a title, a subtitle and an image address, plus its
 * target, which is either a web link or an activity name with string extras. The four-argument
 * constructor covers only the display fields and the web link; activityName is set separately, and
 * extras are put into the map from getActivityData.
 */
package lk.bhasha.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message: what the notification shows and what it opens (a web link, or an activity with
 * String extras).
 */
public class NotificationData {
    private String imageUrl;
    private String title;
    private String subtitle;
    private String webLink;
    private String activityName;
    /**
     * Created empty, so getActivityData() never returns null. It returns this same map, so callers
     * add extras by putting them into it.
     */
    private Map<String, String> activityData = new HashMap<String, String>();

    public NotificationData() {
    }

    public NotificationData(String imageUrl, String title, String subtitle, String webLink) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.webLink = webLink;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Map<String, String> getActivityData() {
        return activityData;
    }
}
