/*
 * Drives the launcher screen through Robolectric against the stub server in `server`, covering
 * sign-in, failed sign-in, going offline, reuse of stored tokens and the upgrade check. Each test
 * starts the screen with start(), which waits for initialLoad to clear, then signs in either
 * through the form or through the base class's signIn(). Results are read from three places: the
 * next started intent, the toast and dialog shadows, and the stored access token that
 * storedToken() reads from preferences. All tests share the application from
 * EvroLinApplication.getInst(), so the order of steps inside a test matters: createClient must
 * follow signIn so the client is built from tokens that already exist.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in and the version check on the launcher screen, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestCase {

    @Test
    public void signInOpensDashboardAndStoresTokens() throws Exception {
        LoginActivity login = start();
        // "secret" is the password these tests treat as valid, while "wrong" is rejected with the
        // server's message.
        signIn(login, "secret");

        // getNextStartedActivity returns the intent the activity started; the later tests assert
        // null when nothing was started.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The dashboard is opened with SPLASH set to true, and false is only the default used when
        // the extra is missing.
        assertTrue(next.getBooleanExtra("SPLASH", false));
        assertFalse(storedToken().isEmpty());
        assertTrue(EvroLinApplication.getInst().getClient().isAuthenticated());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndKeepsFieldsUsable() throws Exception {
        LoginActivity login = start();

        signIn(login, "wrong");

        // The toast shows the server's own invalid-login text, so it must match the stub exactly
        // rather than an app string.
        assertEquals(server.invalidLoginMessage(), ShadowToast.getTextOfLatestToast());
        // The form has to be enabled again after a failure, or the user could not retry.
        assertFieldsEnabled(login, true);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", storedToken());
    }

    @Test
    public void offlineTurnsFieldsOffUntilTheNetworkReturns() throws Exception {
        // The real NetworkInfo is kept so the second half of the test can restore it; a null
        // active network is how the shadow reports no connection.
        ConnectivityManager connectivity = EvroLinApplication.getInst().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = start();
        assertFieldsEnabled(login, false);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLabelError).getVisibility());

        // Restoring the network info alone tells the activity nothing; the CONNECTIVITY_ACTION
        // broadcast is what it reacts to, and idle() runs the work that broadcast queues.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertFieldsEnabled(login, true);
        assertEquals(View.GONE, login.findViewById(R.id.loginLabelError).getVisibility());
    }

    @Test
    public void restartedAppWithStoredTokensGoesStraightToDashboard() throws Exception {
        // This is the base class's signIn, which leaves tokens in preferences without going
        // through this screen.
        signIn();
        // A restarted app builds its client from the stored tokens, as EvroLinApplication.onCreate does.
        EvroLinApplication.getInst().createClient();

        LoginActivity login = start();

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionShowsUpgradePopupInsteadOfSigningIn() throws Exception {
        // With the stub reporting version 42, the app is expected to show the "New Version
        // Available" popup rather than continue.
        server.setAndroidVersion(42);
        // Signing in first stores a token, so the empty token asserted below shows that the token
        // was cleared when the popup appeared.
        signIn();

        LoginActivity login = start();

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Version Available", shadowOf(popup).getTitle());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", storedToken());

        // After the popup is dismissed, another Login tap must bring the popup back and never show
        // progress or start an activity.
        popup.dismiss();
        type(login, "secret");
        login.findViewById(R.id.loginButtonLogin).performClick();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, login.findViewById(R.id.loginProgress).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The launcher screen, as the app starts it, once its splash is done. */
    private static LoginActivity start() throws Exception {
        // setup() runs create, start, resume and visible; the wait covers the screen's load, which
        // finishes after setup returns.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> !login.initialLoad);
        return login;
    }

    /**
     * The username is always "dealer", and only the password varies between tests.
     */
    private static void type(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.loginEditTextUsername)).setText("dealer");
        ((EditText) login.findViewById(R.id.loginEditTextPassword)).setText(password);
    }

    /** Types the seed dealer with the password, taps Login and waits for the sign-in to end. */
    private static void signIn(LoginActivity login, String password) throws Exception {
        type(login, password);
        login.findViewById(R.id.loginButtonLogin).performClick();
        // Progress is already visible right after the click, so sign-in runs asynchronously; it
        // hides again on both success and failure, which is why waiting for GONE marks the end.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginProgress).getVisibility());
        waitFor(() -> login.findViewById(R.id.loginProgress).getVisibility() == View.GONE);
    }

    /**
     * The username field, the password field and the button are always enabled or disabled
     * together.
     */
    private static void assertFieldsEnabled(LoginActivity login, boolean enabled) {
        assertEquals(enabled, login.findViewById(R.id.loginEditTextUsername).isEnabled());
        assertEquals(enabled, login.findViewById(R.id.loginEditTextPassword).isEnabled());
        assertEquals(enabled, login.findViewById(R.id.loginButtonLogin).isEnabled());
    }

    private static String storedToken() {
        EvroLinApplication app = EvroLinApplication.getInst();
        // The preference key comes from a string resource; when no one is signed in, the value is
        // "", as the tests assert.
        return app.getPreference(app.getString(R.string.SharedPreferences_AccessToken));
    }
}
