/*
 * Shows zone update statuses in an expandable list with a single group whose children are all the
 * zones. Each child row pairs a checkbox, ticked from the status's active flag, with the status
 * message. A SiteViewHolder stored in the view's tag holds the row widgets, so recycled rows skip
 * the lookups. The zones are copied at construction, and the adapter offers no way to change them.
 */
package com.telmeno.naologger.views.adapters;
import android.graphics.Color;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.UpdateStatus;
import com.telmeno.naologger.views.SiteViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ZoneExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<UpdateStatus> zones;

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which stay valid because the zone list never changes after
        // construction.
        return true;
    }

    public ZoneExpandableAdapter(Context context, List<UpdateStatus> zones) {
        this.context = context;
        // Copying the list means later changes to the caller's list do not reach this adapter.
        this.zones = new ArrayList<>(zones);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored here and in the other child methods because there is only one
        // group.
        return this.zones.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.zones.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is a fixed label; getGroupView does not bind it to the row.
        return "Zones";
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // The group row is inflated once and reused as it is; no text or state is set on it.
        return view == null ? ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.geofence_list_row, null) : view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        SiteViewHolder siteViewHolder;
        if (view != null) {
            // A recycled view must have been created by this method, because its tag is expected
            // to be a SiteViewHolder.
            siteViewHolder = (SiteViewHolder) view.getTag();
        } else {
            view = View.inflate(this.context, R.layout.list_view_with_checkbox_item, null);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_view_item_checkbox);
            TextView textView = (TextView) view.findViewById(R.id.list_view_item_text);
            // The text colour is set only when the row is created; recycled rows keep it.
            textView.setTextColor(Color.BLACK);
            siteViewHolder = new SiteViewHolder(view);
            siteViewHolder.setCheckBox(checkBox);
            siteViewHolder.setLabel(textView);
            view.setTag(siteViewHolder);
        }
        UpdateStatus updateStatus = this.zones.get(childPosition);
        // The checkbox and label are set on every bind, so a recycled row always shows the current
        // zone's values.
        siteViewHolder.getCheckBox().setChecked(updateStatus.isActive());
        siteViewHolder.getLabel().setText(updateStatus.getMessage());
        return view;
    }
}
