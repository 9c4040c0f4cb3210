/*
 * Backs an auto-complete field with a case-insensitive substring filter over a fixed copy of the
 * starting items. The custom Filter builds a fresh suggestion list on the filter thread and then
 * swaps it into the adapter on the UI thread. Filtering always searches mItems, never the
 * adapter's current contents, so narrowing and then widening the text still finds every original
 * item.
 */
package com.ralrevo.workbench_prod_esda_mobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteArrayAdapter extends ArrayAdapter<Object> {

    /**
     * Master copy taken once in the constructor; filtering reads it and never changes it.
     */
    public final List<String> mItems;

    public AutoCompleteArrayAdapter(Context context, int resource, List<String> items) {
        super(context, resource, new ArrayList<>(items));
        mItems = new ArrayList<>();
        mItems.addAll(items);
    }

    public Filter mFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // Each pass fills a list of its own, so a later pass on the filter thread never
                // changes the results that publishResults is still adding on the UI thread.
                List<String> suggestions = new ArrayList<>();
                String filterPattern = constraint.toString().toLowerCase();
                // prefix matches go first, other substring matches after them
                for (String item : mItems) {
                    String itemTmp = item.toLowerCase();
                    // Inserting each prefix match at index 0 reverses their order: items [Bar,
                    // Cab, Ban] with "ba" give [Ban, Bar], and Cab is dropped.
                    if (itemTmp.startsWith(filterPattern))
                        suggestions.add(0, item);
                    else if (itemTmp.contains(filterPattern))
                        suggestions.add(item);
                }
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint or no matches gives a count of 0, so the list shown before is left
            // as it is.
            if (results.count > 0) {
                clear();
                // The cast holds because performFiltering always stores an ArrayList in values.
                ArrayList<String> filteredList = (ArrayList) results.values;
                addAll(filteredList);
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return this.mFilter;
    }

}
