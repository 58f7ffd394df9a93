/*
 * Drives the dashboard after sign-in: each tile must start its screen, Back must hand
 * LoginActivity the EXIT action, and the logout tile must empty every local table. open signs in,
 * builds the dashboard with the SPLASH extra and waits for its first load and table writes, so
 * every test starts from loaded tables. Started activities are read from Robolectric's record of
 * the dashboard's starts, and table contents come from the app's own local database.
 */
package com.allevex.android.evrolin.activities;

import static com.evrolin.fragments.CfsBaseActivityTest.assertLoggedOut;
import static com.evrolin.fragments.CfsBaseActivityTest.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.EditText;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.database.TableNames;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard as sign-in opens it: its tiles, Back, and logging out from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest extends AppTestCase {

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        DashboardActivity dashboard = open();

        // Each tap's started intent is checked against its target class with assertOpens. The two
        // add-vehicle tiles both use the ADD action and differ only in the last argument.
        assertOpens(tap(dashboard, R.id.dashboardButtonAccount), AccountActivity.class, null, false);
        assertOpens(tap(dashboard, R.id.dashboardButtonAddVehicle), VehicleDetailsActivity.class, "ADD", false);
        assertOpens(tap(dashboard, R.id.dashboardButtonAddVehicle_Quick), VehicleDetailsActivity.class, "ADD", true);
        assertOpens(tap(dashboard, R.id.dashboardButtonLeads), LeadsActivity.class, null, false);
        assertOpens(tap(dashboard, R.id.dashboardButtonInventory), InventoryActivity.class, null, false);
        assertOpens(tap(dashboard, R.id.dashboardButtonSettings), SettingsActivity.class, null, false);
        // None of the tiles closes the dashboard.
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void backSendsLoginTheExitAction() throws Exception {
        DashboardActivity dashboard = open();

        // A full down-and-up Back press, as the hardware key would send it.
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        Intent exit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("EXIT", exit.getAction());
        // LoginActivity started with EXIT finishes at once.
        assertTrue(Robolectric.buildActivity(LoginActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void logoutTileResetsTablesAndTokens() throws Exception {
        DashboardActivity dashboard = open();
        // MAKES is filled by the initial load, so a count of 0 later shows that logout emptied it.
        assertTrue(rows(TableNames.MAKES) > 0);

        dashboard.findViewById(R.id.dashboardButtonLogout).performClick();

        // Every table in TableNames.sqlTables must be empty; the table's name is the assertion
        // message.
        for (Pair<String, Class<?>> table : TableNames.sqlTables) {
            assertEquals(table.first, 0, rows(table.first));
        }
        // peek leaves the intent queued, so assertLoggedOut can inspect the same start.
        Intent logout = shadowOf(dashboard).peekNextStartedActivity();
        assertLoggedOut(dashboard);
        // The login screen opened by logout stays up and is ready for input with an empty user
        // name. It starts nothing by itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, logout).setup().get();
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.loginButtonLogin).isEnabled());
        assertEquals("", ((EditText) login.findViewById(R.id.loginEditTextUsername)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Signing in again loads the initial data back into the tables.
        open();
        // Signing in again refills MAKES from the new initial load.
        assertTrue(rows(TableNames.MAKES) > 0);
    }

    /** Signs in and opens the dashboard as LoginActivity does, then waits for its initial load to be written. */
    private DashboardActivity open() throws Exception {
        // Signs in again each time, so calling open after a logout works.
        signIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("SPLASH", true)).setup().get();
        waitFor(() -> !dashboard.initialLoad);
        waitForTables();
        return dashboard;
    }

    /**
     * Takes the started intent off the queue, so the next tap's start comes out next.
     */
    private static Intent tap(DashboardActivity dashboard, int tile) {
        dashboard.findViewById(tile).performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /**
     * Counts rows through the app's own database helper, the same store that logout clears.
     */
    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(EvroLinApplication.getInst().getLocalDatabase().getReadableDatabase(), table);
    }
}
