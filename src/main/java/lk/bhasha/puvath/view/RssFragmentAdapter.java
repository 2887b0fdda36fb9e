/*
 * Supplies RssItemFragment pages to a ViewPager in one of two modes. In the first, items are read
 * from ApplicationData by news source id; in the second, they come from a list passed in, such as
 * notification news. A nonzero sourceId selects the first mode in both getItem and getPageTitle,
 * so the list constructor depends on sourceId staying 0. The page count is fixed when the adapter
 * is built.
 */
package lk.bhasha.puvath.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.model.RssItem;

public class RssFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private int mCount = 0;
    private int sourceId = 0;
    private boolean gotoComments = false;
    private List<RssItem> newsObjects = null;

    public RssFragmentAdapter(FragmentManager fm, int sourceId,boolean showComments) {
        super(fm);
        this.sourceId = sourceId;
        // A source with no cached items gives zero pages instead of failing.
        if (ApplicationData.getAllRssItems(sourceId) != null)
            mCount = ApplicationData.getAllRssItems(sourceId).size();
        gotoComments = showComments;
    }

    /**
     * Leaves sourceId at 0 and gotoComments false, so pages come from noti_news and never open on
     * comments.
     */
    public RssFragmentAdapter(FragmentManager fm, List<RssItem> noti_news) {
        super(fm);
        this.mCount = noti_news.size();
        newsObjects = noti_news;
    }

    @Override
    public Fragment getItem(int position) {
        // Source pages pass their position as the item index; list pages pass -1.
        return sourceId != 0 ? RssItemFragment.newInstance(ApplicationData.getAllRssItems(sourceId).get(position), gotoComments, position)
                : RssItemFragment.newInstance(newsObjects.get(position), gotoComments, -1);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sourceId != 0 ? ApplicationData.getAllRssItems(sourceId).get(position).getTitle() : newsObjects.get(position).getTitle();
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.ic_launcher;
    }
}
