/*
 * Tests LeadsActivity, each test opening it fresh through open(), which signs in, builds it up to
 * resumed and waits until both initialLoad and isLoading clear. Leads show in an
 * ExpandableListView grouped by day. The helpers read lead names from the adapter's child views in
 * group order, tap a child by turning its group and child index into a flat list position, and
 * pick an option in the dialog that tap opens. Changes made through those options are checked
 * against the server with the app's client.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.Lead;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The leads screen as the dashboard opens it, against the stub server's 22 seeded leads (pages of
 * 20, newest first, over five days).
 */
@RunWith(RobolectricTestRunner.class)
public class LeadsActivityTest extends AppTestCase {

    @Test
    public void leadsShowGroupedByDayPageOnScrollAndRefreshFromPageOne() throws Exception {
        LeadsActivity activity = open();
        ExpandableListView list = activity.findViewById(R.id.leadsList);

        // Both the shown rows and the activity's leads list hold exactly one page.
        assertEquals(20, names(list).size());
        assertEquals(20, activity.leads.size());
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // Groups open by default, so the last of the four is expanded.
        assertTrue(list.isGroupExpanded(3));
        // A group row carries two texts, the day and its unread count.
        assertRow(list.getExpandableListAdapter().getGroupView(0, true, null, list), "June 20, 2024", "3");
        assertRow(list.getExpandableListAdapter().getChildView(0, 0, false, null, list),
                "Eve Quinn", "2018 Toyota Tacoma", "Is this still available?", "1:28 PM", "UNREAD");
        // Null skips a field; the empty read marker shows Dan Park's lead is read, which is why
        // the unread filter drops him.
        assertRow(list.getExpandableListAdapter().getChildView(0, 1, false, null, list),
                "Dan Park", null, null, null, "");

        scrollToEnd(activity, list);
        assertEquals(22, names(list).size());
        // Equal to the list size, so appending page two duplicated no lead.
        assertEquals(22, new HashSet<>(names(list)).size());
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        // Page two was short, so a further scroll must show no new dialog, checked by comparing
        // counts of shown dialogs.
        int dialogs = ShadowDialog.getShownDialogs().size();
        scrollToEnd(activity, list);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Refresh reloads from page one, back to 20 rows with the newest lead first.
        activity.findViewById(R.id.leadsMenuRefresh).performClick();
        settle(activity);
        assertEquals(20, names(list).size());
        assertEquals("Eve Quinn", names(list).get(0));
    }

    @Test
    public void filterSwitchesBetweenAllAndUnreadOnly() throws Exception {
        LeadsActivity activity = open();
        ExpandableListView list = activity.findViewById(R.id.leadsList);
        Button filter = activity.findViewById(R.id.leadsMenuFilter);
        // The label names the mode a click switches to, not the current one.
        assertEquals("Show Unread", filter.getText().toString());

        filter.performClick();
        settle(activity);
        assertEquals("Show All", filter.getText().toString());
        // 14 of the 22 leads are unread.
        assertEquals(14, names(list).size());
        assertFalse(names(list).contains("Dan Park"));

        filter.performClick();
        settle(activity);
        assertEquals("Show Unread", filter.getText().toString());
        assertEquals(22, names(list).size());
    }

    @Test
    public void leadOptionsActOnTheTappedLeadInEitherMode() throws Exception {
        LeadsActivity activity = open();
        ExpandableListView list = activity.findViewById(R.id.leadsList);
        activity.findViewById(R.id.leadsMenuFilter).performClick();
        settle(activity);

        // Unread only: June 20 shows Eve Quinn, Cara Ortiz, Ben Moss; row 2 is Ben Moss (lead 2).
        choose(activity, list, 0, 2, 2);
        Intent vehicle = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailsActivity.class.getName(), vehicle.getComponent().getClassName());
        assertEquals("EDIT", vehicle.getAction());
        // Option 2 opens the vehicle that lead 2 refers to, in edit mode.
        assertEquals(106L, vehicle.getLongExtra("VEHICLE_ID", -1));

        choose(activity, list, 0, 2, 3);
        // The email option wraps an ACTION_SEND in a chooser, so the address is read from the
        // inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("ben1@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        choose(activity, list, 0, 2, 4);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());

        // Option 1 marks the lead read; in unread-only mode its row then drops out.
        choose(activity, list, 0, 2, 1);
        settle(activity);
        assertTrue(lead(2).isRead);
        assertFalse(names(list).contains("Ben Moss"));

        // All leads: June 19 row 1 is Gina Lee (lead 7).
        activity.findViewById(R.id.leadsMenuFilter).performClick();
        settle(activity);
        // Option 0 deletes only after a confirmation dialog.
        choose(activity, list, 1, 1, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertNull(lead(7));
        assertFalse(names(list).contains("Gina Lee"));
    }

    @Test
    public void withoutTelephonyOptionsEndWithCancelAndNothingDials() throws Exception {
        LeadsActivity activity = open();
        // Cleared after open() but before the tap, so the options are built at tap time and index
        // 4 becomes Cancel, which starts no activity.
        EvroLinApplication.getInst().isPhoneCallCable = false;
        choose(activity, activity.findViewById(R.id.leadsList), 0, 0, 4);
        assertEquals("Cancel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[4]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void groupsStayClosedWhenTheSettingSaysSo() throws Exception {
        // Set before open(); with every group closed no children are flattened, so the row count
        // equals the group count.
        EvroLinApplication.getInst().defaultOpen(false);
        ExpandableListView list = open().findViewById(R.id.leadsList);
        assertFalse(list.isGroupExpanded(0));
        assertEquals(list.getExpandableListAdapter().getGroupCount(), list.getCount());
    }

    private LeadsActivity open() throws Exception {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadsActivity.class);
        LeadsActivity activity = Robolectric.buildActivity(LeadsActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    private static void settle(LeadsActivity activity) throws Exception {
        waitFor(() -> !activity.initialLoad && !activity.isLoading);
    }

    private static void scrollToEnd(LeadsActivity activity, ExpandableListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        idle();
        settle(activity);
    }

    /** Taps the child row and picks the option at index which in the dialog it opens. */
    private static void choose(LeadsActivity activity, ExpandableListView list, int group, int child, int which) {
        // The flat position follows from the packed group and child position, so the tap is
        // correct whichever groups above are open.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /** The lead's state on the server, read through the app's client (null once deleted). */
    private static Lead lead(long id) {
        // One request for 40 leads covers all 22 seeded ones, so a lead missing here is gone from
        // the server.
        for (Lead lead : EvroLinApplication.getInst().getClient().getLeads(1, 40)) {
            if (lead.leadId == id) {
                return lead;
            }
        }
        return null;
    }

    /** The names in the shown rows, in order. */
    private static List<String> names(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(text(adapter.getChildView(g, c, false, null, list), R.id.leadName));
            }
        }
        return names;
    }

    private static void assertRow(View row, String... texts) {
        // Two texts mean a day header; otherwise the five lead fields are checked in this order,
        // and a null text skips its field.
        int[] ids = texts.length == 2 ? new int[] {R.id.dayOfLeads, R.id.numberOfUnread}
                : new int[] {R.id.leadName, R.id.leadVechicleDescription, R.id.leadComment, R.id.leadPostTime, R.id.leadIsRead};
        for (int i = 0; i < ids.length; i++) {
            if (texts[i] != null) {
                assertEquals(texts[i], text(row, ids[i]));
            }
        }
    }
}
