/*
 * Binds RssItem news entries to newslist_row rows. Each row shows the title (rendered as HTML
 * through SettRenderingEngine), a relative date, comment and like counts, a thumbnail, and buttons
 * to open comments and toggle likes. A like click first changes the item and row locally.
 * addLikeToBackEnd then either sends the like with AddLikeToServer or, for a logged-out user,
 * opens LoginActivity. A row slides in from below the first time a position further down than any
 * seen before is bound.
 */
package lk.bhasha.puvath.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.activity.LoginActivity;
import lk.bhasha.puvath.activity.RssModernViewActivity;
import lk.bhasha.puvath.controller.AddLikeToServer;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.controller.ImageConfigs;
import lk.bhasha.puvath.controller.TimeFormatter;
import lk.bhasha.puvath.model.RssItem;
import lk.bhasha.sdk.SettRenderingEngine;
import lk.bhasha.sdk.util.TextViewPlus;

/**
 * Custom list adapter class to make customizable list view
 *
 */
public class RssListAdapter extends ArrayAdapter<RssItem> {

    /**
     * Fetched on the first inflate and reused for every later row.
     */
    LayoutInflater vi;
    Context context;
    SettRenderingEngine settRenderingEngine;
    private List<RssItem> items;
    private ImageLoader imageLoader;
    private Animation animation;

    /**
     * Highest position animated so far; it starts at -1 so that position 0 animates.
     */
    private int mLastPosition = -1;
    private static final int ANIMATION_DURATION = 600;
    /**
     * Translation fractions of the row's own size: X stays at 0 and Y goes from 1.0 to 0, so the
     * row slides up one row height into place.
     */
    private static final float X_Y_VALUE = 0.0f;
    private static final float Y_X_VALUE = 1.0f;

    public RssListAdapter(Context context, int textViewResourceId, List<RssItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        imageLoader = ImageLoader.getInstance();
        settRenderingEngine = new SettRenderingEngine(context);
    }

    /**
     * Recycles rows through the holder stored in the tag. Every listener is attached again on each
     * bind, so it captures the current item and position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder viewHolder;
        if (v == null) {
            if (vi == null)
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.newslist_row, null);
            viewHolder = new ViewHolder();
            viewHolder.btn_like = (Button) v.findViewById(R.id.btn_like);
            viewHolder.imageViewThumb = (ImageView) v.findViewById(R.id.img_news_source_image);
            viewHolder.txt_likeCount = (TextView) v.findViewById(R.id.txt_like_count);
            viewHolder.textViewComments = (TextView) v.findViewById(R.id.txt_commnet_count);
            viewHolder.textViewDate = (TextView) v.findViewById(R.id.txt_news_date_time);
            viewHolder.textViewTitle = (TextViewPlus) v.findViewById(R.id.txt_news_title);
            viewHolder.btn_comment = (Button) v.findViewById(R.id.btn_comment);
            v.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final RssItem item = items.get(position);
        if (item != null) {
            String title = item.getTitle();
            if (title != null) {
                viewHolder.textViewTitle.setText(Html.fromHtml(settRenderingEngine.getSettString(title)));
            }

            if (item.getDate() != null) {
                // The elapsed time comes from getStandardDate; an item from one hour ago gives
                // 3600000 ms for TimeFormatter to format.
                String time = TimeFormatter.millisToLong(System.currentTimeMillis() - item.getStandardDate().getTime());
                viewHolder.textViewDate.setText(time);
            }
            viewHolder.textViewComments.setText(String.valueOf(item.getComments()));
            viewHolder.txt_likeCount.setText(String.valueOf(item.getLikes()));
            viewHolder.btn_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the source id and this row's position instead of the item itself,
                    // with show_comments set so the opened view starts on comments.
                    Intent intent = new Intent(context.getApplicationContext(), RssModernViewActivity.class);
                    intent.putExtra("sourceID", item.getSource_id());
                    intent.putExtra("itemIndex", position);
                    intent.putExtra("show_comments", true);
                    context.startActivity(intent);
                }
            });

            // Final copies let the click listener update this row's views.
            final Button btn_like = viewHolder.btn_like;
            final TextView txt_liked = viewHolder.txt_likeCount;
            viewHolder.btn_like.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a connection nothing changes and only a toast shows. With one, the
                    // item is flipped locally first: an unliked item at 5 likes becomes liked at
                    // 6, and a liked one at 6 goes back to 5. The server call follows.
                    if (Deserializer.hasConnection(context)) {
                        if (item.isUserLiked()) {
                            setImageBackground(btn_like, R.drawable.list_like);
                            item.setUserLiked(false);
                            item.setLikes(item.getLikes() - 1);
                        } else {
                            setImageBackground(btn_like, R.drawable.list_liked);
                            item.setUserLiked(true);
                            item.setLikes(item.getLikes() + 1);
                        }
                        txt_liked.setText(String.valueOf(item.getLikes()));
                        // Login is checked only after the local change, so a logged-out click
                        // still changes the shown state and count before LoginActivity opens.
                        addLikeToBackEnd(item);
                    } else {
                        Toast.makeText(context, "No internet connection!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The background is set on every bind so that a recycled row does not keep the
            // previous item's like state.
            if (item.isUserLiked())
                setImageBackground(btn_like, R.drawable.list_liked);
            else
                setImageBackground(btn_like, R.drawable.list_like);

            String tempUrl = items.get(position).getThumb();
            if (tempUrl != null) {
                // Spaces are percent-encoded before loading. The thumbnail is hidden when there is
                // no URL or ApplicationData.SHOULD_LOAD_IMAGES is off, which also stops a recycled
                // row from showing an old picture.
                tempUrl = tempUrl.replace(" ", "%20");
                if (ApplicationData.SHOULD_LOAD_IMAGES) {
                    if (tempUrl != null) {
                        imageLoader.displayImage(tempUrl, viewHolder.imageViewThumb, ImageConfigs.getImageThumbConfigs(context, imageLoader, android.R.color.darker_gray));
                        viewHolder.imageViewThumb.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.imageViewThumb.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.imageViewThumb.setVisibility(View.GONE);
                }

            } else {
                viewHolder.imageViewThumb.setVisibility(View.GONE);
            }
        }
        // Runs for every returned row, even when the item is null.
        setAnimationOnList(position, v);
        return v;

    }

    @SuppressWarnings("deprecation")
    private void setImageBackground(Button view, int resource) {
        // setBackground is available from JELLY_BEAN on; older versions use setBackgroundResource
        // with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(context.getResources().getDrawable(resource));
        else
            view.setBackgroundResource(resource);
    }

    class ViewHolder {
        ImageView imageViewThumb;
        Button btn_like;
        Button btn_comment;
        TextView txt_likeCount;
        TextViewPlus textViewTitle;
        TextView textViewDate;
        TextView textViewComments;

    }

    /**
     * Both logout and a missing value count as logged out. Otherwise the news id and the stored
     * user id go to AddLikeToServer, with null as its first argument.
     */
    private void addLikeToBackEnd(RssItem item) {
        SharedPreferences sharedPref = context.getSharedPreferences("prefs_userprofile", Context.MODE_PRIVATE);
        if (sharedPref.getString("prefs_profile_loggedIn", "").equals("logout") || sharedPref.getString("prefs_profile_loggedIn", "").equals("")) {
            /** user is not logged */
            context.startActivity(new Intent(context, LoginActivity.class));
        } else {
            String userid = sharedPref.getString("prefs_profile_userid", "");
            new AddLikeToServer(null, context).execute(String.valueOf(item.getNewsId()), userid);
        }
    }

    /**
     * Only positions above mLastPosition animate, so scrolling back up or rebinding a row shows no
     * animation. For example, after positions 0 to 7 have animated, position 5 is skipped, while 8
     * animates and becomes the new mark.
     */
    private void setAnimationOnList(int position, View convertView) {
        if (position > mLastPosition) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, X_Y_VALUE, Animation.RELATIVE_TO_SELF, X_Y_VALUE, Animation.RELATIVE_TO_SELF, Y_X_VALUE, Animation.RELATIVE_TO_SELF, X_Y_VALUE);
            animation.setDuration(ANIMATION_DURATION);
            convertView.startAnimation(animation);
            mLastPosition = position;
        }
    }
}
