/*
 * Handles push events from the cloud messaging library. A new registration token is sent to the
 * backend through the API client when the device is online, and each incoming message posts a
 * notification that opens the login screen. Unregistration and errors are ignored.
 */
package com.allevex.android.evrolin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.allevex.android.evrolin.activities.LoginActivity;
import com.evrolin.api.Client;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * The notification id is fixed, so each new message replaces the previous notification instead
     * of adding another.
     */
    private static int mId = 42;
    @Override
    protected void onRegistered(Context context, String rToken) {
        Client client = EvroLinApplication.getInst().getClient();
        // No client is available while the device is offline
        if (client != null) {
            client.PushRegistration(rToken);
        }
    }

    @Override
    protected void onUnregistered(Context context, String rToken) {}

    @Override
    protected void onMessage(Context context, Intent data) {
        Intent navigationIntent = new Intent(context, LoginActivity.class);
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT reuses any existing pending intent with request code 0 and updates
        // its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, navigationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("dealerapp.example")
                        .setContentText("New lead on a vehicle!")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
        
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    @Override
    protected void onError(Context context, String errorId) {}
    
}
