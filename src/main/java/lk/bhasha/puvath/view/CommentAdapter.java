/*
 * Binds Comments.Comment entries to list_item_comment rows for an RssItemFragment. Each row shows
 * the author name and comment, rendered through SettRenderingEngine as styled HTML, plus the
 * author's picture, a relative time and the like state. Row clicks start two background tasks.
 * AddCommentLike sends a like toggle for a comment, then overwrites the row's label and count with
 * the server reply. DeleteComment asks the server to remove a comment that the adapter and the
 * fragment have already dropped locally. Login state and user id come from the prefs_userprofile
 * shared preferences; they decide whether a like first opens the login screen and whether the
 * delete button shows.
 */
package lk.bhasha.puvath.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import lk.bhasha.puvath.R;
import lk.bhasha.puvath.activity.LoginActivity;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.controller.ImageConfigs;
import lk.bhasha.puvath.controller.TimeFormatter;
import lk.bhasha.puvath.model.Comments;
import lk.bhasha.puvath.model.JsonStatus;
import lk.bhasha.puvath.model.NewsLikeObject;
import lk.bhasha.sdk.SettRenderingEngine;
import lk.bhasha.sdk.util.TextViewPlus;

public class CommentAdapter extends ArrayAdapter<Comments.Comment> {

    /**
     * Substrings searched for in the author's profile image URL to decide which network's profile
     * an avatar click opens; facebook is tested before google.
     */
    protected static final CharSequence STRING_CHECK_FACEBOOK = "facebook";
    protected static final CharSequence STRING_CHECK_GOOGLE = "google";
    /**
     * Package probed by getOpenFacebookIntent; when it is installed the app URI prefix is used
     * with the user id appended, otherwise the web profile prefix is used.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FACEBOOK_URI = "fb://profile/";
    private static final String HTTPS_WWW_FACEBOOK_COM_PROFILE_PHP_ID = "https://www.facebook.com/profile.php?id=";
    private static final String GOOGLE_PLUS_URI = "https://plus.google.com/";
    /**
     * Created from the context of the first inflated row and reused for every later row, including
     * recycled ones, because getView only assigns it when inflating.
     */
    SettRenderingEngine settRenderingEngine;
    Context context;
    List<Comments.Comment> comments;
    private ImageLoader imageLoader;
    RssItemFragment fragment;
    /**
     * Loaded together with settRenderingEngine when a row is inflated. The like handler, the
     * delete handler and the owner check all read it.
     */
    private SharedPreferences sharedPref;

    /**
     * Keeps the fragment so that deleting a comment can call its removeComment() right away.
     */
    public CommentAdapter(Context context, int textViewResourceId, Comments comments, RssItemFragment fragment) {
        super(context, textViewResourceId, comments.getComments());
        this.comments = comments.getComments();
        this.context = context;
        this.fragment = fragment;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        if (v == null) {
            v = vi.inflate(R.layout.list_item_comment, null);
            settRenderingEngine = new SettRenderingEngine(v.getContext());
            sharedPref = context.getSharedPreferences("prefs_userprofile", Context.MODE_PRIVATE);
            holder = new ViewHolder();
            holder.txt_comment = (TextViewPlus) v
                    .findViewById(R.id.txt_comment);
            holder.txt_time = (TextView) v.findViewById(R.id.txt_comment_time);
            holder.txt_likes_count = (TextView) v.findViewById(R.id.txt_comment_like_count);
            holder.txt_likes = (TextView) v.findViewById(R.id.txt_comment_like);
            holder.img_profile = (ImageView) v.findViewById(R.id.img_profile);
            holder.btn_delete = (ImageButton) v.findViewById(R.id.btn_comment_delete);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        final Comments.Comment item = comments.get(position);
        if (item != null) {
            try {
                // Builds HTML with the user name in a bold colored font, then a space, then the
                // comment. A null name leaves only the empty tags, so the visible text starts with
                // the comment. If rendering throws, the exception is logged and the row keeps
                // whatever text it showed before.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("<b><font color='#3b59a4'>");
                if(item.getUser_name() != null)
                    stringBuilder.append(settRenderingEngine.getSettString(item.getUser_name()));
                stringBuilder.append("</font></b>");
                stringBuilder.append(" ");
                stringBuilder.append(settRenderingEngine.getSettString(item.getComment()));
                final String commentTextRow = stringBuilder.toString();
                holder.txt_comment.setText(Html.fromHtml(commentTextRow), TextView.BufferType.SPANNABLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            imageLoader.displayImage(item.getUser_profile(), holder.img_profile,
                    ImageConfigs.getImageThumbConfigs(context, imageLoader, null));
            holder.img_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image URL is matched, not the user id; a URL containing neither
                    // substring makes the click do nothing.
                    if (item.getUser_profile().contains(STRING_CHECK_FACEBOOK)) {// check whether image url contains facebook or not
                        Intent facebookIntent = getOpenFacebookIntent(context, item.getUserid());
                        context.startActivity(facebookIntent);
                    }
                    else if(item.getUser_profile().contains(STRING_CHECK_GOOGLE)){
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(GOOGLE_PLUS_URI + item.getUserid())));
                    }
                }
            });
            // The initial label comes from the server's is_like flag. After that, the click
            // handler decides the toggle by comparing the current label text, so the labels Like
            // and Liked act as the state.
            if (item.isIs_like()) {
                holder.txt_likes.setText("Liked");
            } else {
                holder.txt_likes.setText("Like");
            }
            final ViewHolder viewHolder = holder;
            holder.txt_likes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    /* if user is not logged it will redirect to login Page */
                    if (sharedPref.getString("prefs_profile_loggedIn", "").equals("logout") || sharedPref.getString("prefs_profile_loggedIn", "").equals("")) {
                        /* user is not logged */
                        context.startActivity(new Intent(context, LoginActivity.class));
                    } else {
                        String userID = sharedPref.getString("prefs_profile_userid", "");
                        // The comment id is read through comments.get(position), while the count
                        // changes go to the captured item.
                        String commentID = String.valueOf(comments.get(position).getId());
                        // Updates the row before the request is sent. For example, Like with 3
                        // likes becomes Liked with 4. Liked with 1 becomes Like with 0, and
                        // setLikes then hides the count.
                        String like_txt_value = viewHolder.txt_likes.getText().toString();
                        if (like_txt_value.equals("Like")) {
                            viewHolder.txt_likes.setText("Liked");
                            item.setLikes(item.getLikes() + 1);
                        } else if (like_txt_value.equals("Liked")) {
                            viewHolder.txt_likes.setText("Like");
                            item.setLikes(item.getLikes() - 1);
                        }
                        setLikes(item.getLikes(), viewHolder);
                        // The task gets the same holder so that its reply can replace the label
                        // and count with the server's values.
                        AddCommentLike addCommentLike = new AddCommentLike();
                        addCommentLike.setHolder(viewHolder);
                        addCommentLike.execute(commentID, userID);
                    }
                }
            });
            // Elapsed milliseconds since the comment's timestamp are turned into display text by
            // TimeFormatter; a comment posted five minutes ago gives 300000.
            holder.txt_time.setText(TimeFormatter.millisToLong(System.currentTimeMillis() - TimeFormatter.convertStringToDate(item.getTime()).getTime()));
            setLikes(item.getLikes(), holder);
            // Read at bind time. The delete task sends this id, and the visibility check below
            // compares it with the comment's owner.
            final String userid = sharedPref.getString("prefs_profile_userid", "");
            holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is removed and the fragment is notified before the server answers;
                    // if the request fails, DeleteComment only shows a toast.
                    remove(item);
                    fragment.removeComment();
                    String commentID = String.valueOf(item.getId());
                    new DeleteComment().execute(commentID, userid, item.getPostid());
                }
            });
            // Only the comment's own author sees the delete button; setting View.GONE resets
            // recycled rows that showed it before.
            if (item.getUserid().equals(userid)) {
                holder.btn_delete.setVisibility(View.VISIBLE);
            } else {
                holder.btn_delete.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * The count text is written even when the view is hidden. For example, likes 2 shows 2, while
     * likes 0 or below leaves the view gone.
     */
    private void setLikes(int likes, ViewHolder holder) {
        if (likes > 0) {
            holder.txt_likes_count.setVisibility(View.VISIBLE);
        } else {
            holder.txt_likes_count.setVisibility(View.GONE);
        }
        holder.txt_likes_count.setText(String.valueOf(likes));
    }


    /**
     * getPackageInfo throws when the app package is not installed, and that exception selects the
     * web profile URL instead of the app URI. Both URLs end with the same user id.
     */
    public static Intent getOpenFacebookIntent(Context context, String userID) {
        Intent intent;
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URI + userID));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HTTPS_WWW_FACEBOOK_COM_PROFILE_PHP_ID + userID));
        }
        return intent;
    }

    /**
     * Caches the child views of one inflated row in its tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextViewPlus txt_comment;
        TextView txt_time;
        TextView txt_likes_count;
        TextView txt_likes;
        ImageView img_profile;
        ImageButton btn_delete;
    }

    /**
     * Sends a comment like toggle on a background thread, then applies the server's resulting
     * state to the row holder. That holder comes from setHolder, which the click handler calls
     * before execute.
     */
    private class AddCommentLike extends AsyncTask<String, Void, String> {

        private ViewHolder holder;

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty when there is no connection or the request throws, so onPostExecute then
            // receives an empty string.
            String data = "";
            try {
                String commentId = params[0];
                String userId = params[1];
                // The comment id and user id are path segments, in the order the click handler
                // passes them to execute.
                String url = "http://news-api.example/api/index.php/like/AddLikeComment/id/" + commentId + "/user/" + userId;
                if (Deserializer.hasConnection(context)) {
                    data = new Deserializer().getServerResponse(url, getContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * Runs on the main thread. The reply type picks the label: like gives Liked, dislike gives
         * Like, and any other type leaves the state set by the click. A reply that cannot be
         * parsed, or has no likes part, ends in the catch and also leaves that state unchanged.
         */
        protected void onPostExecute(String result) {
            try {
                Gson gson = new GsonBuilder().create();
                NewsLikeObject likeObject = gson.fromJson(result, NewsLikeObject.class);
                if (likeObject.getLikes().getType().equals("like")) {
                    holder.txt_likes.setText("Liked");
                    if (likeObject.getLikes().getCount() > 0) {
                        holder.txt_likes_count.setVisibility(View.VISIBLE);
                        holder.txt_likes_count.setText(String.valueOf(likeObject.getLikes().getCount()));
                    } else {
                        holder.txt_likes_count.setVisibility(View.GONE);
                    }
                } else if (likeObject.getLikes().getType().equals("dislike")) {
                    holder.txt_likes.setText("Like");
                    if (likeObject.getLikes().getCount() > 0) {
                        holder.txt_likes_count.setVisibility(View.VISIBLE);
                        holder.txt_likes_count.setText(String.valueOf(likeObject.getLikes().getCount()));
                    } else {
                        holder.txt_likes_count.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to remove a comment. The params are comment id, user id and post id, in that
     * order, and only a failure is reported to the user.
     */
    private class DeleteComment extends AsyncTask<String, Void, String> {
        private ViewHolder holder;
        private String postId;

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            try {
                String commentId = params[0];
                String userId = params[1];
                postId = params[2];
                String url = "http://news-api.example/api/index.php/comment/RemoveComment?format=json&user_id=" + userId + "&post_id=" + postId + "&comment_id=" + commentId;
                if (Deserializer.hasConnection(context)) {
                    data = new Deserializer().getServerResponse(url, getContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        protected void onPostExecute(String result) {
            try {
                Gson gson = new GsonBuilder().create();
                JsonStatus status = gson.fromJson(result, JsonStatus.class);
                // A null status covers an empty reply, which Gson parses to null. Success gives no
                // feedback because the row was already removed.
                if (status == null || !status.getJsonStatus().isSuccess()) {
                    Toast.makeText(getContext(), "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
