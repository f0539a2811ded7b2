/*
 * Shows beacons and their firmware states in a list that can be filtered by state name. The
 * adapter keeps a master list of every beacon and a separate visible list. The visible list is
 * rebuilt only when an asynchronous Filter run publishes its results, and it is then sorted by
 * state. Maps keyed by beacon id hold progress, RSSI, version and warning flags, which getView
 * reads when it draws each row. Each setter stores its value and calls notifyDataSetChanged so the
 * rows redraw.
 */
package com.telmeno.naologger.views.adapters;
import android.graphics.Color;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.util.Pair;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class BeaconListAdapter extends BaseAdapter implements Filterable {
    /**
     * Master list of all beacons with their states. It is never replaced, only cleared and
     * refilled, and it also serves as the lock shared by filtering and setBeacons.
     */
    private final ArrayList<Pair<Beacon, BeaconState>> allBeacons;
    /**
     * The last text passed to the filter; setBeacons applies it again so a new beacon set stays
     * filtered.
     */
    public String filterText = null;
    /**
     * When true, the filter keeps the beacons whose state does not match filterText.
     */
    private boolean invertFilter = false;
    /**
     * Progress and RSSI are stored per beacon id and are never cleared here. setBeacons leaves
     * them in place, and each entry is only overwritten by a newer value for the same id.
     */
    private HashMap<Integer, Integer> progressValues;
    private HashMap<Integer, Integer> rssiValues;
    /**
     * The filtered and sorted copy that getCount, getItem and getItemId index into.
     */
    private ArrayList<Pair<Beacon, BeaconState>> visibleBeacons;
    /**
     * Beacon ids whose rows show the warning icon.
     */
    private HashSet<Integer> warnedIds;
    private HashMap<Integer, BluespotVersion> versions;

    // Sorts beacons by state, highest state first
    public class BeaconComparator implements Comparator<Pair<Beacon, BeaconState>> {
        public BeaconComparator() {
        }

        @Override
        public int compare(Pair<Beacon, BeaconState> first, Pair<Beacon, BeaconState> second) {
            // BeaconState is an enum, so compareTo orders by declaration position. Negating it
            // puts later-declared states first, so a state declared fifth sorts ahead of one
            // declared second.
            return -first.second.compareTo(second.second);
        }
    }

    /**
     * Starts with every beacon from the map but no visible rows. Rows appear only after a filter
     * run, such as the one setBeacons or applyFilter starts.
     */
    public BeaconListAdapter(HashMap<Integer, Pair<Beacon, BeaconState>> hashMap) {
        ArrayList<Pair<Beacon, BeaconState>> arrayList = new ArrayList<>();
        this.allBeacons = arrayList;
        this.visibleBeacons = new ArrayList<>();
        arrayList.addAll(hashMap.values());
        this.warnedIds = new HashSet<>();
        this.versions = new HashMap<>();
        this.rssiValues = new HashMap<>();
        this.progressValues = new HashMap<>();
    }

    // Keeps the beacons whose state matches the text, or those that don't when the filter is inverted
    private ArrayList<Pair<Beacon, BeaconState>> filterBeacons(CharSequence charSequence) {
        // Null or empty text returns allBeacons itself, not a copy. updateVisibleBeacons then
        // copies it, so the visible list never aliases the master list.
        if (charSequence != null && charSequence.length() > 0) {
            ArrayList<Pair<Beacon, BeaconState>> arrayList = new ArrayList<>();
            // performFiltering calls this on the Filter's worker thread, so the lock keeps
            // setBeacons from clearing the list during the iteration.
            synchronized (this.allBeacons) {
            Iterator<Pair<Beacon, BeaconState>> it = this.allBeacons.iterator();
            while (it.hasNext()) {
                Pair<Beacon, BeaconState> next = it.next();
                // Matches the whole state name, ignoring case: "connected" matches CONNECTED, but
                // "connect" matches nothing.
                boolean equalsIgnoreCase = next.second.toString().equalsIgnoreCase(charSequence.toString());
                // Keeps the beacon when the match result differs from invertFilter, which makes
                // this an exclusive or.
                if ((equalsIgnoreCase && !this.invertFilter) || (!equalsIgnoreCase && this.invertFilter)) {
                    arrayList.add(next);
                }
            }
            }
            return arrayList;
        }
        return this.allBeacons;
    }

    private void updateVisibleBeacons(ArrayList<Pair<Beacon, BeaconState>> arrayList) {
        // A null result set leaves the visible rows unchanged.
        if (arrayList == null) {
            return;
        }
        this.visibleBeacons.clear();
        this.visibleBeacons.addAll(arrayList);
        // Sorting here gives the visible rows the same state order whether the filter returned the
        // sorted master list or a filtered subset.
        Collections.sort(this.visibleBeacons, new BeaconComparator());
        notifyDataSetChanged();
    }

    public String getFilterText() {
        return this.filterText;
    }

    @Override
    public int getCount() {
        return this.visibleBeacons.size();
    }

    @Override
    public Pair<Beacon, BeaconState> getItem(int position) {
        return this.visibleBeacons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) this.visibleBeacons.get(position).first.getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String str;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.beacon_conf_row, parent, false);
        }
        Pair<Beacon, BeaconState> item = getItem(position);
        int id = item.first.getId();
        if (item != null) {
            TextView textView = (TextView) view.findViewById(R.id.label_textview);
            TextView textView2 = (TextView) view.findViewById(R.id.state_textview);
            TextView textView3 = (TextView) view.findViewById(R.id.version);
            ImageView imageView = (ImageView) view.findViewById(R.id.warning_imageview);
            TextView textView4 = (TextView) view.findViewById(R.id.rssiTxt);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBeacon);
            String str2 = "";
            // A beacon with no recorded version shows an empty field. A recorded UNKNOWN version
            // shows "N/A".
            if (this.versions.containsKey(Integer.valueOf(id))) {
                str2 = this.versions.get(Integer.valueOf(item.first.getId())).toString();
                if (str2.equals(BluespotVersion.UNKNOWN.toString())) {
                    str2 = "N/A";
                }
            }
            textView3.setText(str2);
            if (this.warnedIds.contains(Integer.valueOf(id))) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether the icon shows
                // or not.
                imageView.setVisibility(View.INVISIBLE);
            }
            // Rows are recycled, so RSSI and progress are hidden first. Only the states below that
            // use them make them visible again; without this, a reused row would keep showing
            // another beacon's values.
            textView4.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            if (item.second != null) {
                // The background colour groups the states. Not seen and disconnected are gray.
                // Seen and connectable are blue and show RSSI. The connection, upgrade and
                // processing steps are yellow and show both RSSI and progress. Processed, errored
                // and not applicable use their own colours.
                switch (item.second) {
                    case NOT_SEEN:
                    case DISCONNECTED:
                        view.setBackgroundColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.fota_gray, null));
                        break;
                    case SEEN:
                    case CONNECTABLE:
                        view.setBackgroundColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.fota_blue, null));
                        applyRssi(textView4, id);
                        break;
                    case CONNECTING:
                    case FIRMWARE_UPGRADING:
                    case CONNECTED:
                    case AUTHENTICATING:
                    case AUTHENTICATED:
                    case PROCESSING:
                        view.setBackgroundColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.fota_yellow, null));
                        applyRssi(textView4, id);
                        applyProgress(progressBar, id);
                        break;
                    case PROCESSED:
                        view.setBackgroundColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.fota_green, null));
                        break;
                    case ERRORED:
                        view.setBackgroundColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.red, null));
                        break;
                    case NOT_APPLICABLE:
                        view.setBackgroundColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.black, null));
                        break;
                    default:
                        view.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // Underscores become spaces, so FIRMWARE_UPGRADING shows as "FIRMWARE UPGRADING".
                str = item.second.toString().replaceAll("_", " ");
            } else {
                // A null state shows NOT_SEEN's text unchanged, without the underscore replacement
                // used above.
                str = BeaconState.NOT_SEEN.toString();
            }
            textView2.setText(str);
            textView.setText(item.first.getLabel());
        }
        return view;
    }

    /**
     * Called from getView for the active states. A beacon with no reported progress shows 0.
     */
    public void applyProgress(ProgressBar progressBar, int beaconId) {
        progressBar.setVisibility(View.VISIBLE);
        if (this.progressValues.containsKey(Integer.valueOf(beaconId))) {
            progressBar.setProgress(this.progressValues.get(Integer.valueOf(beaconId)).intValue());
        } else {
            progressBar.setProgress(0);
        }
    }

    /**
     * Replaces the whole beacon set under the lock that filtering uses, then runs the current
     * filter again. Filtering is asynchronous, so the notifyDataSetChanged below redraws the old
     * visible list until the filter publishes the new one.
     */
    public void setBeacons(HashMap<Integer, Pair<Beacon, BeaconState>> hashMap) {
        synchronized (this.allBeacons) {
            this.allBeacons.clear();
            this.allBeacons.addAll(hashMap.values());
            Collections.sort(this.allBeacons, new BeaconComparator());
        }
        setFilterText(this.filterText);
        notifyDataSetChanged();
    }

    /**
     * Copies the given ids, so later changes to the caller's set have no effect until this is
     * called again.
     */
    public void setWarnedIds(HashSet<Integer> hashSet) {
        this.warnedIds.clear();
        this.warnedIds.addAll(hashSet);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. performFiltering runs on a worker thread, and
        // publishResults then hands the result list to updateVisibleBeacons.
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filterBeacons = BeaconListAdapter.this.filterBeacons(charSequence);
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = filterBeacons;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                BeaconListAdapter.this.updateVisibleBeacons((ArrayList) filterResults.values);
            }
        };
    }

    public void setFilterText(String filter) {
        // Keeps the current invert setting and changes only the text.
        applyFilter(filter, this.invertFilter);
    }

    public void applyFilter(String text, boolean invert) {
        this.invertFilter = invert;
        this.filterText = text;
        // Filter.filter returns at once, so visibleBeacons changes only when the results are
        // published, not when this method returns.
        getFilter().filter(this.filterText);
    }

    /**
     * The value is passed to ProgressBar.setProgress unchanged, so its scale depends on the bar's
     * maximum. It is drawn only while the beacon is in one of the active states.
     */
    public void setProgressValue(int beaconId, int progress) {
        this.progressValues.put(Integer.valueOf(beaconId), Integer.valueOf(progress));
        notifyDataSetChanged();
    }

    /**
     * Shown as, for example, "-70 dbm" while the beacon's state is one that displays RSSI.
     */
    public void setRssiValue(int beaconId, int rssi) {
        this.rssiValues.put(Integer.valueOf(beaconId), Integer.valueOf(rssi));
        notifyDataSetChanged();
    }

    public void applyRssi(TextView textView, int beaconId) {
        textView.setVisibility(View.VISIBLE);
        if (this.rssiValues.containsKey(Integer.valueOf(beaconId))) {
            textView.setText(String.valueOf(this.rssiValues.get(Integer.valueOf(beaconId))) + " dbm");
            return;
        }
        // Without a stored value the field stays visible but empty.
        textView.setText("");
    }

    /**
     * getView shows a version equal to BluespotVersion.UNKNOWN as "N/A".
     */
    public void setVersion(int beaconId, BluespotVersion bluespotVersion) {
        this.versions.put(Integer.valueOf(beaconId), bluespotVersion);
        notifyDataSetChanged();
    }
}
