/*
 * Shows checkable rows for news sources and keeps each row's checked state in its
 * NewsSourceCheckable item, not in the adapter. getView takes the title from getNamesi rendered
 * through SettRenderingEngine, falling back to the plain name, and sets the check from isSelected.
 * A click on the check mark toggles it and writes the result back with setSelected, so a recycled
 * row shows the state of the item it now displays.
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
import lk.bhasha.puvath.language.SettHelper;
import lk.bhasha.puvath.model.NewsSourceCheckable;
import lk.bhasha.sdk.SettRenderingEngine;
import lk.bhasha.sdk.util.TextViewPlus;

/**
 * Adapter for list of Newssources
 */
public class SourceListAdapter extends ArrayAdapter<NewsSourceCheckable> {

    Context context;
    private List<NewsSourceCheckable> items;
    int languageId;

    SettHelper settHelper;
    SettRenderingEngine settRenderingEngine;

    public SourceListAdapter(Context context, int textViewResourceId,
                             List<NewsSourceCheckable> items, int languageId) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.languageId = languageId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create the view
        if (v == null) {
            v = vi.inflate(R.layout.list_item_checkable_only, null);
            // The rendering engine is built only when a row is first inflated, and every later
            // row, recycled ones included, reuses it.
            settRenderingEngine = new SettRenderingEngine(v.getContext());
        }

        final NewsSourceCheckable item = items.get(position);
        // A null item leaves the row exactly as inflated or recycled, with its old title and check
        // state.
        if (item != null) {

            // Create the views
            TextViewPlus textView = (TextViewPlus) v.findViewById(R.id.title);
            final CheckedTextView checkable = (CheckedTextView) v.findViewById(R.id.text);

            // Init the views
            String sourcetitleSett = items.get(position).getSource().getNamesi();
            // Without a getNamesi value the title shows the source's name, not what a recycled row
            // had.
            if (sourcetitleSett != null) {
                textView.setText(settRenderingEngine.getSettString(sourcetitleSett));
            } else {
                textView.setText(items.get(position).getSource().getName());
            }
            checkable.setChecked(items.get(position).isSelected());

            checkable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here v is the clicked check mark itself, so findViewById returns that same
                    // view. Toggling first and then copying isChecked keeps the item in step with
                    // what is shown.
                    CheckedTextView _check = (CheckedTextView) v.findViewById(R.id.text);
                    _check.toggle();
                    item.setSelected(_check.isChecked());
                }
            });
        }

        return v;

    }

}
