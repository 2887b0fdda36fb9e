/*
 * ArrayAdapter writes each string into txt_itemname of a component_sidebar_row and reads the given
 * list directly, so later changes appear after notifyDataSetChanged().
 */
package lk.bhasha.puvath.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import lk.bhasha.puvath.R;

/**
 * Rows of the navigation drawer: each item's name in a component_sidebar_row.
 */
public class DrawerListAdapter extends ArrayAdapter<String> {

    public DrawerListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.component_sidebar_row, R.id.txt_itemname, items);
    }
}
