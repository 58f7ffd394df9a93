/*
 * Binds groups of selectable options to an expandable list: each group map supplies "NAME" and a
 * "SELECTED" count string for its header, and each child map supplies "ID" and "NAME". A
 * SparseArray keyed by the integer option ID holds the checked options and their names. Checking a
 * child adds its entry and raises its group's count through changeSelectedGroupCount, and
 * unchecking removes the entry and lowers the count. Changing the count refreshes the list so
 * headers redraw. getCheckOptions returns that same array, so the caller reads the current
 * selection from it.
 */
package com.evrolin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;

import java.util.List;
import java.util.Map;

/**
 * Both getChildView and getGroupView ignore convertView and inflate a new view on every call, so
 * each bind attaches fresh listeners to a fresh view.
 */
public class CfsExpandableAdapter extends BaseExpandableListAdapter {
    private List<Map<String, String>> groupData;
    /**
     * Maps option ID to the option's display name. The array is the one passed into the
     * constructor, and the checkbox listener changes it in place.
     */
    private volatile SparseArray<String> selectedOptions;
    private List<List<Map<String, String>>> childData;

    private LayoutInflater mInflater;

    private Context currentContext;

    private int groupLayout = R.layout.vehicle_option_header;
    private int childLayout = R.layout.vehicle_option_item;

    public CfsExpandableAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> children, SparseArray<String> options) {
        this.currentContext = context;
        this.mInflater = LayoutInflater.from(this.currentContext);
        groupData = groups;
        childData = children;
        selectedOptions = options;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;

        // The child's "ID" must be a decimal integer string, or parseInt throws here. The parsed
        // value is the key into selectedOptions.
        final int id = Integer.parseInt(childData.get(groupPosition).get(childPosition).get("ID").toString());

        boolean checked = false;
        // With a null or empty selection every box starts unchecked. Otherwise a box is checked
        // when its ID is present, e.g. ID 12 with an entry stored under 12 gives checked.
        if (selectedOptions != null && selectedOptions.size() > 0) {
            if (selectedOptions.get(id) != null) {
                checked = true;
            } else {
                checked = false;
            }
        }

        v = mInflater.inflate(childLayout, parent, false);

        ((TextView) v.findViewById(R.id.vehicleOptionId)).setText(id + "");
        ((CheckBox) v.findViewById(R.id.vehicleOptionIsSelected)).setChecked(checked);


        // Create Final copy of ID and Text

        final TextView text = ((TextView) v.findViewById(R.id.vehicleOptionName));

        // Set text of the object with the data
        text.setText(childData.get(groupPosition).get(childPosition).get("NAME"));

        // The listener is attached after setChecked(checked), so restoring the stored state while
        // binding does not change the group's count.
        final String name = groupData.get(groupPosition).get("NAME");

        ((CheckBox) v.findViewById(R.id.vehicleOptionIsSelected)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // changeSelectedGroupCount finds the group by NAME, so the first group whose name
                // matches is updated. Checking raises the count before the name is stored, and
                // unchecking removes the ID before lowering the count.
                if (isChecked) {
                    changeSelectedGroupCount(name, 1);
                    selectedOptions.put(id, text.getText().toString());
                } else {
                    selectedOptions.remove(id);
                    changeSelectedGroupCount(name, -1);
                }
            }
        });

        // Clicking the row toggles the checkbox, which fires the listener above. No toggle happens
        // when the group name is empty or the clicked view is not a RelativeLayout.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(!TextUtils.isEmpty(name) && v instanceof RelativeLayout) {
                        if(((CheckBox)v.findViewById(R.id.vehicleOptionIsSelected)).isChecked()) {
                            ((CheckBox)v.findViewById(R.id.vehicleOptionIsSelected)).setChecked(false);
                        } else {
                            ((CheckBox)v.findViewById(R.id.vehicleOptionIsSelected)).setChecked(true);
                        }
                    }
                } catch(Exception e) {
                    // Any exception during the toggle goes to the application's handler instead of
                    // leaving the click callback.
                    EvroLinApplication.getInst().handleException("CfsExpandableAdapter", e);
                }
            }
        });

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childData.get(groupPosition).size();
    }

    /**
     * Returns the group's list of child maps, not the group's own map from groupData.
     */
    public Object getGroup(int groupPosition) {
        return childData.get(groupPosition);
    }

    public int getGroupCount() {
        return groupData.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Map<String, String> curGroup = groupData.get(groupPosition);

        View v = mInflater.inflate(groupLayout, parent, false);
        ((TextView) v.findViewById(R.id.vehicleOptionGroupName)).setText(curGroup.get("NAME"));
        ((TextView) v.findViewById(R.id.vehicleOptionGroupSelected)).setText(curGroup.get("SELECTED"));

        return v;
    }

    /**
     * IDs are plain positions: the group index, and the child index within its group.
     */
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Scans for the first group whose NAME equals group, parses its "SELECTED" string, adds count
     * and writes it back, e.g. "2" with -1 becomes "1". "SELECTED" must parse as an int. If no
     * group matches, the counts stay the same but the list is still refreshed.
     */
    public void changeSelectedGroupCount(String group, int count) { // Count will be Positive or Negative number
        for (Map<String, String> g : groupData) {
            if (g.get("NAME").equals(group)) {
                int current = Integer.parseInt(g.get("SELECTED"));
                current += count;
                g.put("SELECTED", current + "");
                break;
            }
        }
        notifyDataSetChanged();
    }

    public SparseArray<String> getCheckOptions() {
        return selectedOptions;
    }

}
