/*
 * Shows news sources as rows with a name and a check mark, keeping each row's checked state in a
 * boolean array indexed by list position. getView fills a row from that array and attaches a click
 * handler that toggles the row and writes the new state back into the same array. getSelections
 * returns that array, so a caller reads the user's choices from it after interaction.
 */
package lk.bhasha.puvath.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import lk.bhasha.puvath.R;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.sdk.util.TextViewPlus;

/**
 * Adapter for list of Newssources
 */
public class RssSourcesListAdapter extends ArrayAdapter<NewsSource> {

    private Context context;
    private List<NewsSource> items;
    private boolean[] selections;

    public RssSourcesListAdapter(Context context, int textViewResourceId,
                                 List<NewsSource> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        // All sources start unchecked, since a new boolean array holds false in each of its
        // items.size() slots.
        this.selections = new boolean[items.size()];

    }

    public RssSourcesListAdapter(Context context, int textViewResourceId,
                                 List<NewsSource> items, boolean[] selections) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        // The given array is used as is, so it needs at least one slot per item, or getView throws
        // at the higher positions.
        this.selections = selections;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = vi.inflate(R.layout.list_item_checkable_only, null);
        }

        TextViewPlus tv = (TextViewPlus) v.findViewById(R.id.title);
        tv.setText(items.get(position).getName());

        CheckedTextView check = (CheckedTextView) v.findViewById(R.id.text);
        check.setChecked(selections[position]);
        if (selections[position]) {
            check.setText("checked");
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView _check = (CheckedTextView) v.findViewById(R.id.text);
                _check.toggle();
                selections[position] = _check.isChecked();
            }
        });

        return v;

    }

    public boolean[] getSelections() {
        return selections;
    }

}
