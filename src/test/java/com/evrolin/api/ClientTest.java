/*
 * Checks how Client behaves when the stub server turns it away: a stale access token is refreshed,
 * a stale refresh token ends the session, no network gives no client, and an unknown vehicle id
 * gives null or false. Each call reaches the server through the application's shared Client, which
 * client() fetches anew every time.
 */
package com.evrolin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.VehicleDetail;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Client's error paths its callers rely on; the screen tests take its other paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest extends AppTestCase {

    private static Client client() {
        return EvroLinApplication.getInst().getClient();
    }

    @Test
    public void aStaleTokenIsRefreshedOnceAndAStaleRefreshTokenEndsTheSession() {
        signIn();
        String first = client().accessToken.access_token;
        // Every issued access token gets expiry 0, so the next API call gets a 401. The profile
        // below can still arrive only if Client refreshes its token and retries.
        server.expireAccessTokens();

        assertEquals("Lakeside Motors", client().getDealerProfile().companyName);
        assertNotEquals(first, client().accessToken.access_token);
        EvroLinApplication app = EvroLinApplication.getInst();
        // The refreshed token must also be stored in the default shared preferences under
        // SharedPreferences_AccessToken, not only kept in memory.
        assertEquals(client().accessToken.access_token, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.SharedPreferences_AccessToken), null));

        server.expireAccessTokens();
        server.expireRefreshTokens();
        // With both kinds of token stale, the refresh grant is refused, so the call gives null,
        // and a direct refreshToken() reports false.
        assertNull(client().getDealerProfile());
        assertFalse(client().refreshToken());
    }

    @Test
    public void offlineGivesNoClient() {
        ConnectivityManager connectivity = (ConnectivityManager) EvroLinApplication.getInst().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network info is enough to make getClient return null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(EvroLinApplication.getInst().getClient());
    }

    @Test
    public void aMissingVehicleGivesNullOrFalse() {
        signIn();
        // The test needs 9999 to be absent from the seed data; the stub server then answers 404
        // for details, inventory and delete.
        assertNull(client().getVehicleDetails(9999));
        assertNull(client().getInventoryDetails(9999));
        assertFalse(client().deleteVehicle(9999));
        VehicleDetail missing = new VehicleDetail();
        missing.setVehicleId(9999);
        // The update body either carries vehicleId 9999 or has no vehicleId at all; the stub
        // server answers 404 in both cases.
        assertFalse(client().updateVehicle(missing));
    }
}
