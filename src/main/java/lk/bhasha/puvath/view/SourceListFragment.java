package lk.bhasha.puvath.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import lk.bhasha.puvath.R;
import lk.bhasha.puvath.SourceData;
import lk.bhasha.puvath.language.SettText;
import lk.bhasha.puvath.model.NewsSourceCheckable;

/**
 * This Fragment manages the list of news sources for one language.
 */
final public class SourceListFragment extends Fragment {

    private TextView textViewMessage;
    private ListView sourceListView;

    private static final String KEY_LIST = "SourceFragment:List";
    private static final String KEY_LANGUAGE = "SourceFragment:Language";

    // The data to show
    private ArrayList<NewsSourceCheckable> mListContent = null;
    private SourceListAdapter sourceListAdapter = null;
    int language = 0;
    /**
     * One instance per language. Unlike RssListModernFragment, getInstance reuses an existing
     * entry that no activity holds instead of replacing it.
     */
    public static HashMap<Integer, SourceListFragment> fragments;

    /**
     * Returns the existing instance for the given language unless it is added to a (living)
     * activity, else creates and registers a new one.
     */
    public static SourceListFragment getInstance(Integer languageID) {
        Log.d(SourceListFragment.class.getSimpleName(), "getInstance on " + languageID);

        if (fragments == null) {
            fragments = new HashMap<>();
        }

        SourceListFragment sourceListFragment;
        if (fragments.containsKey(languageID) && !fragments.get(languageID).isAdded()) {
            sourceListFragment = fragments.get(languageID);
        } else {
            // languageID is unboxed here, so it must not be null.
            sourceListFragment = new SourceListFragment((int) languageID);
            fragments.put(languageID, sourceListFragment);
        }

        return sourceListFragment;
    }

    /**
     * The language is kept in this field and in the saved state, from which a system-recreated
     * fragment (through the no-argument constructor) takes it.
     */
    public SourceListFragment(int languageID) {
        language = languageID;
    }

    public SourceListFragment() {
        language = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieving the currently ListView ViewDataEntity list
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_LIST)) {
                // This restored list is used only when SourceData.categorizedSources is null in
                // onCreateView.
                mListContent = (ArrayList<NewsSourceCheckable>) savedInstanceState.getSerializable(KEY_LIST);
            }
            language = savedInstanceState.getInt(KEY_LANGUAGE, language);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.source_list, null);
        sourceListView = (ListView) layout.findViewById(R.id.listView_news);
        textViewMessage = (TextView) layout.findViewById(R.id.textView_message);

        //CHECK categorized sources and ListContent
        if (SourceData.categorizedSources != null) {
            // When the shared map exists it always replaces the restored list. A language missing
            // from the map gives null and the wait message.
            mListContent = SourceData.categorizedSources.get(language);
        }
        if (mListContent == null) {
            // No load is started here. The message stays until the view is created again with data
            // available.
            textViewMessage.setText(SettText.WAIT);
            sourceListView.setVisibility(View.GONE);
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
        outState.putInt(KEY_LANGUAGE, language);
    }

    private void setupListData() {
        //Setup adapter to current ListView
        sourceListAdapter = new SourceListAdapter(getActivity(), R.id.checkedtext, mListContent, language);
        sourceListView.setAdapter(sourceListAdapter);
        sourceListView.setVisibility(View.VISIBLE);
    }

}
