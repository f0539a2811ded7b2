/*
 * Offers a list of strings narrowed by a case-insensitive substring search. Each search starts
 * from a copy of the initial list taken at construction. publishResults then rewrites the
 * adapter's own contents with the matches.
 */
package com.telmeno.naologger.views.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class StringFilterAdapter extends ArrayAdapter<String> {
    /**
     * ArrayAdapter works directly on the list it was given, so clear and add change sourceItems.
     * This separate copy keeps the full set for later searches.
     */
    List<String> allItems;
    List<String> filteredItems;
    List<String> sourceItems;

    public StringFilterAdapter(Context context, int resource, List<String> sourceItems) {
        super(context, resource, sourceItems);
        this.sourceItems = sourceItems;
        this.allItems = new ArrayList<>(sourceItems);
        this.filteredItems = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return this.resultFilter;
    }

    // Case-insensitive substring filter over the initial items
    Filter resultFilter = new Filter() {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence charSequence) {
            if (charSequence != null) {
                // filteredItems is replaced on each run, and the results hold that run's list.
                StringFilterAdapter.this.filteredItems = new ArrayList<>();
                for (String str : StringFilterAdapter.this.allItems) {
                    // For example, "an" matches both "Banana" and "ANT".
                    if (str.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        StringFilterAdapter.this.filteredItems.add(str);
                    }
                }
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = StringFilterAdapter.this.filteredItems;
                filterResults.count = StringFilterAdapter.this.filteredItems.size();
                return filterResults;
            }
            // A null query returns empty results. publishResults treats these as nothing to show
            // and leaves the list as it is.
            return new Filter.FilterResults();
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            List<String> list = (ArrayList) filterResults.values;
            // When nothing matches, the count is 0 and the previous items stay on screen.
            if (filterResults != null && filterResults.count > 0) {
                StringFilterAdapter.this.clear();
                for (String str : list) {
                    StringFilterAdapter.this.add(str);
                    StringFilterAdapter.this.notifyDataSetChanged();
                }
            }
        }
    };
}
