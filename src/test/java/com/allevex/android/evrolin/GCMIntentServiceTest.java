/*
 * Checks the push path under Robolectric. Opening the dashboard after sign-in starts
 * GCMIntentService with a registration intent, and running that intent sends its id to the stub
 * server. A received message turns into a notification. openDashboard opens the dashboard as
 * sign-in does, then waits for its first load and its table writes. The server's pushRegistrations
 * list records each id sent, in order.
 */
package com.allevex.android.evrolin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.allevex.android.evrolin.activities.DashboardActivity;
import com.allevex.android.evrolin.activities.LoginActivity;
import com.evrolin.testing.AppTestCase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push: the dashboard registers through GCMRegistrar, the registration reaches the server, and a
 * message posts the new-lead notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest extends AppTestCase {

    @Test
    public void dashboardRegistrationReachesTheServer() throws Exception {
        // Signs in against the stub server first, since the dashboard expects a signed-in user.
        signIn();
        openDashboard();
        Intent registration = null;
        // Keeps the last start of GCMIntentService among all the services the app started; starts
        // of other services are passed over.
        for (Intent started : shadowOf(EvroLinApplication.getInst()).getAllStartedServices()) {
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                registration = started;
            }
        }
        // The id carried by the registration intent, which must be what the server receives.
        String regId = registration.getStringExtra("registration_id");

        // Runs the service on that intent, as the system would deliver it.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        assertEquals(Arrays.asList(regId), server.pushRegistrations());

        // Once registered, the next dashboard sends the kept id itself.
        openDashboard();
        // A second dashboard sends the same id again, so the server has now seen it twice.
        assertEquals(Arrays.asList(regId, regId), server.pushRegistrations());
    }

    @Test
    public void messagePostsNewLeadNotificationOpeningLogin() {
        // A bare receive intent with no extras is enough to post the notification.
        Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE"))
                .create().handleIntent();

        NotificationManager notifications = EvroLinApplication.getInst().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New lead on a vehicle!", shadowOf(notification).getContentText());
        // The notification's PendingIntent wraps the intent it will start, which must target
        // LoginActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
    }

    private static void openDashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("SPLASH", true)).setup().get();
        // The dashboard clears initialLoad when its first load ends; waitForTables then waits for
        // that load's writes.
        waitFor(() -> !dashboard.initialLoad);
        waitForTables();
    }
}
