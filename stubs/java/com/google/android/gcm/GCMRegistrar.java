package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar, which no package registry serves, and for the
 * push service behind it, which can't be reached: register makes this device's registration id
 * itself, keeps it, and hands it to the app's GCMIntentService as a registration intent.
 */
public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws when the device can't hold a registration (no package manager). */
    public static void checkDevice(Context context) {
        if (context.getPackageManager() == null) {
            throw new UnsupportedOperationException("Device does not support GCM");
        }
    }

    /** Throws when the manifest lacks the C2D_MESSAGE permission or the GCMIntentService. */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            packageManager.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", PackageManager.GET_PERMISSIONS);
            packageManager.getServiceInfo(new ComponentName(context, packageName + ".GCMIntentService"), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define " + e.getMessage());
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Builds the id on the device from the sender ids and a random UUID, then stores it and
     * delivers it at once. The GCM library instead gets the id from Google's servers, and it
     * arrives later.
     */
    public static void register(Context context, String... senderIds) {
        String regId = TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
