package lk.bhasha.puvath.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.activity.RssModernViewActivity;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.language.SettHelper;
import lk.bhasha.puvath.language.SettText;
import lk.bhasha.puvath.model.RssItem;

/**
 * This Fragment manages each RssList.
 */
final public class RssListModernFragment extends Fragment {

    private TextView textViewMessage;
    private Button buttonRefresh;
    private PullToRefreshListView newsListView;
    private ProgressBar progressBar;

    private DownloaderTask downloaderTask;
    private static final String KEY_LIST = "TestFragment:List";
    private static final String KEY_POSITION = "TestFragment:Position";
    private static final String KEY_LANG = "TestFragment:Lang";

    // The data to show
    private ArrayList<RssItem> mListContent = null;
    private RssListAdapter newsListAdapter = null;
    int mPosition = 0;
    String mLang = "";
    private SettHelper settHelper;
    // Saves the items of the source given in arg1 and refreshes its list
    public static Handler updateListDataAdapter;
    public static HashMap<Integer, RssListModernFragment> fragments;

    /**
     * Create a new instance for the given source position and registers it in {@link #fragments}.
     */
    public static RssListModernFragment getInstance(Integer num, String lang) {
        if (fragments == null) {
            fragments = new HashMap<Integer, RssListModernFragment>();
        }

        // num is unboxed here, so it must not be null.
        RssListModernFragment rssListFragment = new RssListModernFragment((int) num, lang);
        // Each call replaces the registered fragment for this source, so the handler below always
        // reaches the one created last for that number.
        fragments.put(num, rssListFragment);
        return rssListFragment;
    }

    /**
     * position and lang are held in fields and kept in the saved state, from which a fragment the
     * system recreates through the no-argument constructor takes them.
     */
    public RssListModernFragment(int position, String lang) {
        mPosition = position;
        mLang = lang;
    }

    public RssListModernFragment() {
        mPosition = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settHelper = new SettHelper(getActivity().getApplicationContext());

        // Retrieving the currently ListView ViewDataEntity list
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_LIST)) {
                // Only the list is restored. The adapter is still null, so onCreateView starts a
                // non-forced load.
                mListContent = (ArrayList<RssItem>) savedInstanceState.getSerializable(KEY_LIST);
            }
            mPosition = savedInstanceState.getInt(KEY_POSITION, mPosition);
            mLang = savedInstanceState.getString(KEY_LANG, mLang);
        }

        // This static handler is replaced on every onCreate. It therefore uses the activity of the
        // fragment created last, whichever source arg1 names. arg1 must be a source registered
        // through getInstance; a list whose adapter is not built yet is left to its own load.
        updateListDataAdapter = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int source = msg.arg1;

                Deserializer.saveRssItemsToStorage(getActivity(), fragments.get(source).mPosition);
                if (fragments.get(source).newsListAdapter != null)
                    fragments.get(source).newsListAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.rss_list, null);
        newsListView = (PullToRefreshListView) layout.findViewById(R.id.listView_news);
        textViewMessage = (TextView) layout.findViewById(R.id.textView_message);
        buttonRefresh = (Button) layout.findViewById(R.id.button_refresh);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar_rsslist);

        //onRefresh Pull-to-Refresh
        newsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                updateDataByUI();
            }
        });

        //OnClick refresh
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDataByUI();
            }
        });

        //CHECK NewsListAdapter and ListContent
        if (mListContent == null || newsListAdapter == null) {
            textViewMessage.setText(SettText.WAIT);
            setRefreshButtonVisibility(false);
            newsListView.setVisibility(View.GONE);
            updateData();
        } else {
            setupListData();
        }


        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save all ViewDataEntity items
        outState.putSerializable(KEY_LIST, mListContent);
        outState.putInt(KEY_POSITION, mPosition);
        outState.putString(KEY_LANG, mLang);
    }

    private void setupListData() {
        //Setup adapter to current ListView
        newsListView.setAdapter(newsListAdapter);
        newsListView.setVisibility(View.VISIBLE);

        //onClick -> start RssModernViewActivity
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent newsIntent = new Intent(getActivity().getApplicationContext(), RssModernViewActivity.class);
                newsIntent.putExtra("sourceID", mPosition);
                // List positions are one ahead of item indices here: row 1 opens item 0.
                newsIntent.putExtra("itemIndex", position - 1);
                startActivity(newsIntent);
            }
        });

        //Stop the refresh state
        newsListView.onRefreshComplete();
    }

    /**
     * Load data from Online or from Storage
     */
    private void updateData() {
        textViewMessage.setText(SettText.WAIT);
        setRefreshButtonVisibility(false);
        downloaderTask = new DownloaderTask();
        // false lets doInBackground choose between cache and network by age and connection.
        downloaderTask.execute(new Boolean[]{false});
    }

    /**
     * Refresh data by UI request from user
     */
    public void updateDataByUI() {
        textViewMessage.setText(SettText.WAIT);
        setRefreshButtonVisibility(false);
        downloaderTask = new DownloaderTask();
        // true forces an online load regardless of cache age or connection.
        downloaderTask.execute(new Boolean[]{true});
    }

    /**
     * Differ between the "Refresh" Button and the Progressbar
     *
     * @param b false - show Progressbar, true - show the "Re-try"-Button
     */
    private void setRefreshButtonVisibility(boolean b) {
        if (b) {
            buttonRefresh.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonRefresh.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderTask != null) {
            // With cancel(true), onPostExecute is not run for this task, so a detached fragment
            // gets no UI updates from it.
            downloaderTask.cancel(true);
        }
        downloaderTask = null;
        Log.d(RssListModernFragment.class.getSimpleName(), "destroyed " + mPosition);
        super.onDestroy();
    }

    /**
     * Executed the loading processes in background <br/>
     * Returns false, if there are problems by loading the data
     */
    private class DownloaderTask extends AsyncTask<Boolean, Void, Boolean> {
        private boolean isNeedConnection = false;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean updateIsNeccessary = false;
            // Without an activity the data counts as not due for update.
            if (getActivity() != null) {
                updateIsNeccessary = Deserializer.getUpdateIsNeccessary(getActivity(), mPosition);
            }

            boolean hasConnection = Deserializer.hasConnection(getActivity());
            boolean hasDataInCache = false;

            isNeedConnection = false;

            // Loading forced from UI
            if (params[0]) {
                return loadOnline();
            }

            // Loading form cached data
            if (!updateIsNeccessary) {
                hasDataInCache = Deserializer.checkRssCache(getActivity(), mPosition);
                if (hasDataInCache) {
                    return loadOffline();
                } else {
                    return loadOnline();
                }
            }

            // To update the data with new data from RSS feed
            if (updateIsNeccessary) {
                // check connection status
                if (hasConnection) {
                    return loadOnline();
                } else if (!hasConnection) {
                    // STATUS: there was a problem with the connection
                    // check wether there is a local cache
                    hasDataInCache = Deserializer.checkRssCache(getActivity(), mPosition);
                    // The toast is shown later even when cached items are served.
                    isNeedConnection = true;
                    if (hasDataInCache) {
                        return loadOffline();
                    } else {
                        return loadOnline();
                    }
                }
            }

            return loadOnline();
        }

        @Override
        protected void onPostExecute(Boolean loadingSuccess) {
            if (isNeedConnection) {
                Toast.makeText(getActivity().getApplicationContext(), SettText.ERROR_NEWS_UPDATE, Toast.LENGTH_SHORT).show();
            }

            if (loadingSuccess) {
                // SHOW DATA List View
                if (mListContent != null && getActivity() != null) {
                    // create new list adapter
                    newsListAdapter = new RssListAdapter(getActivity(),
                            R.layout.newslist_row, mListContent);
                    // set list adapter data to list view
                    setupListData();
                }
            } else {
                // SHOW ERROR Message
                // hide list view content , show retry button and message
                newsListView.setVisibility(View.GONE);
                setRefreshButtonVisibility(true);
                textViewMessage.setText(SettText.ERROR_CONNECTION);
            }
        }

        /**
         * Load and deserialize the current category from online resource from
         * the Library.
         *
         * @return true, when there aren't any errors
         */
        private boolean loadOnline() {
            boolean retVal = true;
            int result;
            /* DESERIALIZATION */
            int maxNumberOfFeed;
            SharedPreferences settings = getActivity().getSharedPreferences(
                    ApplicationData.SHARED_PREF_NAME, Context.MODE_PRIVATE);
            maxNumberOfFeed = settings.getInt(
                    ApplicationData.PREF_NO_OF_NEWS, ApplicationData.DEFAULT_NEWS_COUNT);

            // Result codes, as logged below: 0 success, 1 connection failure, 2 parse failure,
            // anything else unknown.
            result = Deserializer.prepareRSSData(mPosition, mLang, getActivity(), maxNumberOfFeed);
            // =============================================
            if (result == 0) {
                //sett
                settHelper.applySETT(mPosition, ApplicationData.getAllRssItems(mPosition));

                // save the items to storage only while the activity is attached
                if (getActivity() != null) {
                    Deserializer.saveRssItemsToStorage(getActivity(), mPosition);
                    Log.d(RssListModernFragment.class.getSimpleName(),
                            "category loaded from online category=" + mPosition);
                    mListContent = ApplicationData.getAllRssItems(mPosition);
                } else {
                    // A load that finishes after detach counts as a failure and shows the retry
                    // state.
                    retVal = false;
                }
            } else if (result == 1) {
                // the connection cannot be established
                Log.d(RssListModernFragment.class.getSimpleName(),
                        "category load from online category=" + mPosition + " failed due to connection error");
                retVal = false;
            } else if (result == 2) {
                // there is a problem with the format of the RSS feed
                Log.d(RssListModernFragment.class.getSimpleName(),
                        "category load from online category=" + mPosition + " failed due to parsing error");
                retVal = false;
            } else {
                Log.d(RssListModernFragment.class.getSimpleName(),
                        "category load from online category=" + mPosition + " failed due to unknown error");
                retVal = false;
            }
            // =============================================
            return retVal;
        }

        /**
         * Load RssItems from offline cache for the current category.
         *
         * @return true, when there aren't any errors
         */
        private boolean loadOffline() {
            // This always reports success without checking the list. A null result leaves the view
            // unchanged in onPostExecute.
            mListContent = ApplicationData.getAllRssItems(mPosition);
            Log.d(RssListModernFragment.class.getSimpleName(),
                    "category loaded from file category=" + mPosition);
            //check updated news-List
            SharedPreferences settings = getActivity().getSharedPreferences(
                    ApplicationData.SHARED_PREF_NAME, Context.MODE_PRIVATE);
            int maxNumberOfFeed = settings.getInt(
                    ApplicationData.PREF_NO_OF_NEWS, ApplicationData.DEFAULT_NEWS_COUNT);
            // For example, with 20 items configured and 15 cached, an online load is tried. When it
            // fails the cached items are shown.
            if (mListContent != null && mListContent.size() != maxNumberOfFeed) {
                loadOnline();
            }
            return true;
        }

    }

}
