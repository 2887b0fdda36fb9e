/*
 * Models a post's comment list as parsed from the server's JSON. The outer object holds the list,
 * and each inner Comment keeps the raw JSON fields: the time as text, the like count and the
 * user's own like flag.
 */
package lk.bhasha.puvath.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a post: {"comments":[...]}, oldest first.
 */
public class Comments {

    /**
     * Starts empty rather than null, so size() is 0 when nothing was filled in. getComments()
     * returns this same list, so adding to it changes size().
     */
    private List<Comment> comments = new ArrayList<Comment>();

    public List<Comment> getComments() {
        return comments;
    }

    public int size() {
        return comments.size();
    }

    /**
     * One comment. Field names are the JSON keys. Inner (non-static) so a new one is made with
     * {@code new Comments().new Comment(...)}.
     */
    public class Comment {

        /**
         * The constructor does not set id, so it stays null on a comment built locally.
         */
        private String id;
        private String userid;
        private String user_profile;
        private String user_name;
        private String postid;
        private String comment;
        // "yyyy-MM-dd HH:mm:ss"
        private String time;
        private int likes;
        private boolean is_like;

        public Comment(String userid, String user_profile, String user_name, String postid,
                       String comment, String time, int likes, boolean is_like) {
            this.userid = userid;
            this.user_profile = user_profile;
            this.user_name = user_name;
            this.postid = postid;
            this.comment = comment;
            this.time = time;
            this.likes = likes;
            this.is_like = is_like;
        }

        public String getId() {
            return id;
        }

        public String getUserid() {
            return userid;
        }

        public String getUser_profile() {
            return user_profile;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getPostid() {
            return postid;
        }

        public String getComment() {
            return comment;
        }

        public String getTime() {
            return time;
        }

        public int getLikes() {
            return likes;
        }

        /**
         * likes is the only field with a setter, so the shown count can change without building a
         * new comment.
         */
        public void setLikes(int likes) {
            this.likes = likes;
        }

        public boolean isIs_like() {
            return is_like;
        }
    }
}
