/*
 * Passes every argument unchanged to SimpleExpandableListAdapter and adds no behaviour, so each
 * from array must line up index for index with its to array, since the base adapter binds from[i]
 * into view to[i].
 */
package com.evrolin.adapters;

import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * The leads list: one row per day (groupLayout) holding that day's leads (childLayout), each view
 * in groupTo/childTo showing the text under the matching key in groupFrom/childFrom.
 */
public class LeadsListAdapter extends SimpleExpandableListAdapter {

    public LeadsListAdapter(Context context, List<? extends Map<String, ?>> groupData,
            int groupLayout, String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
            String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
                childFrom, childTo);
    }
}
