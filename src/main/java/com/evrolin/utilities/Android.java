/*
 * Static helpers for an Android app: a cached device identifier built from a chain of fallbacks
 * (secure Android ID, phone number with separators stripped, Wi-Fi MAC, Bluetooth address, then a
 * fixed failure string), plus OS version, dp/pixel conversion and screen size lookup. Both
 * identifier methods write the public static field, but getDeviceIdentifier recomputes only when
 * needed while setDeviceIdentifier recomputes on every call.
 */
package com.evrolin.utilities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.allevex.android.evrolin.EvroLinApplication;

public class Android {
    /**
     * Shared cache of the identifier; empty means not yet computed, and any class may read or
     * overwrite it because it is public.
     */
    public static String identifier = "";
    public static String getDeviceIdentifier() {
        // Recomputes only when the cache is empty or holds the settings key name instead of a
        // value; otherwise the cached identifier is returned without touching any system service.
        if (TextUtils.isEmpty(identifier) || identifier.equals(android.provider.Settings.Secure.ANDROID_ID)) {
            Context context = EvroLinApplication.getInst().getBaseContext();
            identifier = Settings.Secure.getString(EvroLinApplication.getInst().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            // A lookup that echoes the key name back is treated as no result, so the fallbacks
            // below still run.
            if (android.provider.Settings.Secure.ANDROID_ID.equals(identifier)){
                identifier = "";
            }
            // Fall back to phone number, then Wi-Fi MAC, then Bluetooth address
            if(TextUtils.isEmpty(identifier))
                identifier = get10DigitPhoneNumber(context);
            if(TextUtils.isEmpty(identifier)){
                WifiManager wfManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wfManager != null){
                    WifiInfo wifiinfo= wfManager.getConnectionInfo();
                    if(wifiinfo != null)
                        identifier = wifiinfo.getMacAddress();
                }
            }
            if(TextUtils.isEmpty(identifier)) {
                BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
                if (btAdapt != null)
                    identifier = btAdapt.getAddress();
            }
            // Ensures a non-empty result; once this string is cached, later calls return it
            // without retrying the lookups.
            if(TextUtils.isEmpty(identifier))
                identifier = "DeviceIdDetectionFailure";
        }
        return identifier;
    }

    /**
     * Runs the same fallback chain on every call but without the key-name check; the first step
     * uses the application's content resolver, while the passed context serves the later steps.
     */
    public static void setDeviceIdentifier(Context context) {
        identifier = Settings.Secure.getString(EvroLinApplication.getInst().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
        if(TextUtils.isEmpty(identifier))
            identifier = get10DigitPhoneNumber(context);
        if(TextUtils.isEmpty(identifier)){
            WifiManager wfManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wfManager != null){
                WifiInfo wifiinfo= wfManager.getConnectionInfo();
                if(wifiinfo != null)
                    identifier = wifiinfo.getMacAddress();
            }
        }
        if(TextUtils.isEmpty(identifier)) {
            BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
            if (btAdapt != null)
                identifier = btAdapt.getAddress();
        }
        if(TextUtils.isEmpty(identifier))
            identifier = "DeviceIdDetectionFailure";
    }

    /**
     * Returns the line-one phone number with separators removed.
     */
    public static String get10DigitPhoneNumber(Context context) {
        String phoneNo = getPhoneNumber(context);
        PhoneNumberUtils.stripSeparators(phoneNo);
        return PhoneNumberUtils.stripSeparators( phoneNo );
    }

    public static int getAndroidOsVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @SuppressWarnings("deprecation")
    public static String getPhoneNumber(Context context) {
        TelephonyManager mTelephonyMgr = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return mTelephonyMgr.getLine1Number();
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density over the 160 dpi baseline: at 320 dpi, 10 dp gives 10 * 2 = 20 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of the dp conversion: at 240 dpi, 30 px gives 30 / 1.5 = 20 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
    
    public static Point getDisplaySize(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	Point size;
    	// Display.getSize exists only from API 13; older releases read the width and height
    	// directly.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		size = new Point();
    	    display.getSize(size);
    	}
    	else
    		size = new Point(display.getWidth(), display.getHeight());
    	
		return size;
    }
}
