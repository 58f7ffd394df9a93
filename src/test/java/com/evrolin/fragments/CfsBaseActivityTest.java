/*
 * Exercises the options menu and the server version check that signed-in screens share, with
 * AccountActivity as the screen under test. open signs in, builds the screen through create, start
 * and resume, and waits for its first load to end. select fires one menu item and pops the intent
 * that item started. assertOpens and assertLoggedOut are public and static so that other tests can
 * reuse them on their own screens.
 */
package com.evrolin.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.allevex.android.evrolin.activities.AccountActivity;
import com.allevex.android.evrolin.activities.DashboardActivity;
import com.allevex.android.evrolin.activities.InventoryActivity;
import com.allevex.android.evrolin.activities.LeadsActivity;
import com.allevex.android.evrolin.activities.LoginActivity;
import com.allevex.android.evrolin.activities.SettingsActivity;
import com.allevex.android.evrolin.activities.VehicleDetailsActivity;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The action-bar menu and the version check that every signed-in screen shares, run on the
 * account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CfsBaseActivityTest extends AppTestCase {

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        AccountActivity account = open().get();
        Menu menu = shadowOf(account).getOptionsMenu();

        // Each select pops its own intent, so every assertion sees only the screen its item
        // started; Accounts starts the account screen again.
        assertOpens(select(account, menu, R.id.action_dashboard), DashboardActivity.class, null, false);
        assertOpens(select(account, menu, R.id.action_inventory), InventoryActivity.class, null, false);
        assertOpens(select(account, menu, R.id.action_add), VehicleDetailsActivity.class, "ADD", false);
        // Add and quick add both start VehicleDetailsActivity with action ADD; only the QUICK_ADD
        // extra tells them apart.
        assertOpens(select(account, menu, R.id.action_quick), VehicleDetailsActivity.class, "ADD", true);
        assertOpens(select(account, menu, R.id.action_leads), LeadsActivity.class, null, false);
        assertOpens(select(account, menu, R.id.action_accounts), AccountActivity.class, null, false);
        assertOpens(select(account, menu, R.id.action_settings), SettingsActivity.class, null, false);
        // Logout does not go through select: its return value is not checked, and assertLoggedOut
        // reads the started intent itself.
        account.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertLoggedOut(account);
    }

    @Test
    public void newerServerVersionLogsOutAnOpenScreen() throws Exception {
        ActivityController<AccountActivity> account = open();
        assertFalse(account.get().isFinishing());

        // pause then resume makes the screen run the version check again against the new value.
        // The assertions follow with no waitFor, so the logout must be complete by the time resume
        // returns.
        server.setAndroidVersion(42);
        account.pause().resume();

        assertLoggedOut(account.get());
    }

    private ActivityController<AccountActivity> open() throws Exception {
        signIn();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        // initialLoad clears once the screen's first load is done; every test begins its checks
        // only after that.
        waitFor(() -> !account.get().initialLoad);
        return account;
    }

    private static Intent select(Activity screen, Menu menu, int item) {
        // The item must be reported as handled; the intent it started is then removed from the
        // queue, so it can be read only once.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(item)));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The intent opens the target screen with the action and, for quick add, QUICK_ADD. */
    public static void assertOpens(Intent next, Class<?> target, String action, boolean quickAdd) {
        assertEquals(target.getName(), next.getComponent().getClassName());
        assertEquals(action, next.getAction());
        // A missing QUICK_ADD extra reads as false, so screens opened without it pass quickAdd
        // false.
        assertEquals(quickAdd, next.getBooleanExtra("QUICK_ADD", false));
    }

    /** The screen has logged out: stored tokens gone, screen closed, LoginActivity sent LOGOUT. */
    public static void assertLoggedOut(Activity screen) {
        EvroLinApplication app = EvroLinApplication.getInst();
        // A logout has to clear both stored tokens and the client's authentication, not just close
        // the screen.
        assertEquals("", app.getPreference(app.getString(R.string.SharedPreferences_AccessToken)));
        assertEquals("", app.getPreference(app.getString(R.string.SharedPreferences_RefreshToken)));
        assertFalse(app.getClient().isAuthenticated());
        assertTrue(screen.isFinishing());
        // Reading the next started intent pops it, so callers must not consume it before this
        // check.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOGOUT", next.getAction());
    }
}
