/*
 * Parsed answer to a like toggle. likes stays null until filled, and type is the server's word as
 * plain text, not an enum.
 */
package lk.bhasha.puvath.model;

/**
 * A like toggle answer: {"likes":{"type":"like"|"dislike","count":n}}.
 */
public class NewsLikeObject {

    private Likes likes;

    public Likes getLikes() {
        return likes;
    }

    public static class Likes {

        private String type;
        private int count;

        public String getType() {
            return type;
        }

        public int getCount() {
            return count;
        }
    }
}
