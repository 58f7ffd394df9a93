/*
 * Holds the process-wide application object and the shared services that screens reach through
 * getInst(): an API client built from stored access and refresh tokens, a local database, an image
 * cache and an analytics tracker. onCreate sets these up in order, records device traits such as
 * telephony support, tablet size and screen pixels, then starts the image upload service. Auth
 * tokens and user settings live in default shared preferences. The dealer profile is fetched once
 * through the client, its four display flags are reread from preferences on every read, and the
 * setter methods update both the cached profile and the stored preference.
 */
package com.allevex.android.evrolin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrolin.api.Client;
import com.evrolin.api.dom.AccessToken;
import com.evrolin.api.dom.DealerProfile;
import com.evrolin.database.LocalDatabase;
import com.evrolin.imaging.ImageCache;
import com.evrolin.imaging.upload.impl.ImageUploaderService;
import com.evrolin.utilities.Android;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;
import java.util.List;

public class EvroLinApplication extends Application {
    /**
     * Set in onCreate, so getInst() returns null until the platform has created the application.
     */
    private static EvroLinApplication _currentInstance;
    private volatile SharedPreferences _preferences;
    private volatile Client _mClient;
    private volatile ImageCache _mImageCache;
    private volatile LocalDatabase _localDb;
    public boolean isTablet = false;
    public boolean isPhoneCallCable = true;
    private volatile DealerProfile _profile;
    /**
     * Static so the static handleException methods can use it; getGlobalTracker fills it, and
     * onCreate calls that early.
     */
    private static volatile Tracker _globalTracker;
    public Date lastCheckedForUpdate;
    public static boolean isDebugging = false;
    public int currentApiVersion;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public volatile boolean initialLoaded = false;
    public static boolean useProxy= false;
    
    public static EvroLinApplication getInst() {
        return _currentInstance;
    }

    /**
     * Returns true when at least one activity can handle the action as an implicit launch;
     * MATCH_DEFAULT_ONLY keeps only activities in the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Reports the error three ways: to logcat under source, to the analytics tracker as a
     * non-fatal exception, and to Crashlytics with the stack trace. It depends on _globalTracker
     * having been created first.
     */
    public static void handleException(String source, Exception e) {
        Log.e(source, e.toString());
        _globalTracker.constructException(e.toString(), false);
        e.printStackTrace();
        Crashlytics.logException(e);
    }
    
    /**
     * The String variant sends Crashlytics a log line instead of an exception report and prints
     * nothing to stderr.
     */
    public static void handleException(String source, String e) {
        Log.e(source, e);
        _globalTracker.constructException(e, false);
        Crashlytics.log(e);
    }
    
    /**
     * Lets EasyTracker record a screen start; each call should be paired with stopActivity when
     * the activity stops.
     */
    public static void startActivity(Activity activity) {
        EasyTracker.getInstance().activityStart(activity);
    }

    public static void stopActivity(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics starts first so failures later in setup are reported, and the tracker is
        // created next because handleException relies on it.
        Crashlytics.start(this);
        currentApiVersion = Build.VERSION.SDK_INT;
        getGlobalTracker();

        TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks devices with no voice radio, such as Wi-Fi-only tablets.
        isPhoneCallCable = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        // The instance is published before the client, database and cache exist, so a getInst()
        // call during the rest of setup can see those fields still null.
        _currentInstance = this;
        Android.setDeviceIdentifier(this);
        isTablet = isTabletDevice();

        // Preferences must be loaded before createClient, which reads the stored tokens from them.
        _preferences = PreferenceManager.getDefaultSharedPreferences(this);

        createClient();
        _localDb = new LocalDatabase(this);
        _localDb.onCreate(_localDb.getWritableDatabase());
        _mImageCache = new ImageCache(getApplicationContext());
        
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        Point point = new Point();
        // Sizes are in pixels and read once at startup, so they reflect the orientation at launch.
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        ImageUploaderService.start(getApplicationContext());
    }

    /**
     * Returns null when no network is connected or connecting, so callers must null-check. The
     * client itself is kept and returned again once the network returns.
     */
    public Client getClient() {
        if (isNetworkAvailable()) {
            return _mClient;
        } else {
            return null;
        }
    }

    /**
     * Same as getClient(), but when offline it also shows a centered no-network toast on the
     * activity's UI thread.
     */
    public Client getClient(Activity activity) {
        if (isNetworkAvailable()) {
            return _mClient;
        } else {
            makeToast(R.string.General_Error_NoNetworkConnection, activity);
            return null;
        }
    }

    /**
     * The saved tokens are used only when both keys exist; if either is missing, the no-argument
     * Client is built instead.
     */
    public void createClient() {
        if (_preferences != null && _preferences.contains(getString(R.string.SharedPreferences_AccessToken))
                && _preferences.contains(getString(R.string.SharedPreferences_RefreshToken))) {
            _mClient = new Client(_preferences.getString(getString(R.string.SharedPreferences_AccessToken), ""), _preferences.getString(
                            getString(R.string.SharedPreferences_RefreshToken), ""));
                } else {
                    _mClient = new Client();
        }
    }

    public Tracker getGlobalTracker() {
        if (_globalTracker == null) {
            EasyTracker.getInstance().setContext(this);
            _globalTracker = EasyTracker.getTracker();
        }
        return _globalTracker;
    }

    public ImageCache getImageCache() {
        if (_mImageCache == null) {
            _mImageCache = new ImageCache(getApplicationContext());
        }
        return _mImageCache;
    }

    public LocalDatabase getLocalDatabase() {
        return _localDb;
    }

    /**
     * Asks the client for the profile once and caches it. If the client returns null, an empty
     * DealerProfile is cached, so the fetch is not retried. Each call then reloads the four flags
     * from preferences, with these defaults: list open True, price zero False, mileage zero False,
     * save to phone True.
     */
    public DealerProfile getDealerProfile() {
        if (_mClient == null) {
            createClient();
        }

        if (_profile == null) {
            _profile = _mClient.getDealerProfile();
        }
        if (_profile == null) {
            _profile = new DealerProfile();
        }

        // Flags are stored as strings and compared case-insensitively, so the "true" that the
        // setters write ("" + true) still matches "True".
        _profile.expandableListDefaultOpen = _preferences.getString(getResources().getString(R.string.SharedPreferences_ExpandableList), "True").equalsIgnoreCase("True");
        _profile.defaultPriceZero = _preferences.getString(getResources().getString(R.string.SharedPreferences_DefaultPrice), "False").equalsIgnoreCase("True");
        _profile.defaultMileageZero = _preferences.getString(getResources().getString(R.string.SharedPreferences_DefaultMileage), "False").equalsIgnoreCase("True");
        _profile.saveImagesToPhone = _preferences.getString(getResources().getString(R.string.SharedPreferences_SaveToPhone), "True")
                .equalsIgnoreCase("True");

        return _profile;
    }

    /**
     * isConnectedOrConnecting treats a network that is still being set up as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Counts as a tablet only with an xlarge screen layout and a density of mdpi (160 dpi, equal
     * to DENSITY_DEFAULT) or hdpi. For example, an xlarge xhdpi screen returns false.
     */
    private boolean isTabletDevice() {
        boolean device_large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (device_large) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each of these setters calls getDealerProfile first so _profile exists, then sets the field
     * and saves "true" or "false" under the matching key.
     */
    public void saveImagesToDevice(boolean value) {
        getDealerProfile();
        _profile.saveImagesToPhone = value;
        savePreference(getResources().getString(R.string.SharedPreferences_SaveToPhone), "" + value);
    }

    public void defaultMileageZero(boolean value) {
        getDealerProfile();
        _profile.defaultMileageZero = value;
        savePreference(getResources().getString(R.string.SharedPreferences_DefaultMileage), "" + value);
    }

    public void defaultPriceZero(boolean value) {
        getDealerProfile();
        _profile.defaultPriceZero = value;
        savePreference(getResources().getString(R.string.SharedPreferences_DefaultPrice), "" + value);
    }

    public void defaultOpen(boolean value) {
        getDealerProfile();
        _profile.expandableListDefaultOpen = value;
        savePreference(getResources().getString(R.string.SharedPreferences_ExpandableList), "" + value);
    }

    /**
     * commit() writes synchronously, so the calling thread waits until the write finishes.
     */
    public void savePreference(String key, String value) {
        _preferences.edit().putString(key, value).commit();
    }

    /**
     * Returns an empty string when the key is missing.
     */
    public String getPreference(String key) {
        return _preferences.getString(key, "");
    }

    /**
     * Posting to the activity's UI thread lets this be called from background work; the toast is
     * long and centered.
     */
    public void makeToast(final String errorString, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity.getBaseContext(), errorString, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public void makeToast(final int errorString, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity.getBaseContext(), getString(errorString), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Returns true when the client already holds both tokens, or when both could be copied into it
     * from preferences (creating an AccessToken if there is none). Returns false when a token is
     * missing and preferences lack either key.
     */
    public boolean reloadcredentials() {
        // Reload credentials from preferences if they're missing from the Client
        if (_mClient == null || _mClient.accessToken == null || TextUtils.isEmpty(_mClient.accessToken.access_token)
                || TextUtils.isEmpty(_mClient.accessToken.refresh_token)) {
            if (_preferences != null && _preferences.contains(getString(R.string.SharedPreferences_AccessToken))
                    && _preferences.contains(getString(R.string.SharedPreferences_RefreshToken))) {
                if (_mClient.accessToken == null) {
                    _mClient.accessToken = new AccessToken();
                }
                _mClient.accessToken.access_token = _preferences.getString(getString(R.string.SharedPreferences_AccessToken), "");
                _mClient.accessToken.refresh_token = _preferences.getString(getString(R.string.SharedPreferences_RefreshToken), "");
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Changes only the stored tokens; the client's in-memory tokens are untouched until
     * reloadcredentials copies them in.
     */
    public void storeAuthCredentials(AccessToken tokens) {
        _preferences.edit().putString(getString(R.string.SharedPreferences_AccessToken), tokens.access_token).commit();
        _preferences.edit().putString(getString(R.string.SharedPreferences_RefreshToken), tokens.refresh_token.toString()).commit();
    }
    
    /**
     * Works like storeAuthCredentials but removes both keys before writing, with a separate commit
     * for each step.
     */
    public void updateStoredAccessToken(AccessToken newToken) {
        _preferences.edit().remove(getString(R.string.SharedPreferences_AccessToken)).commit();
        _preferences.edit().remove(getString(R.string.SharedPreferences_RefreshToken)).commit();
        _preferences.edit().putString(getString(R.string.SharedPreferences_AccessToken), newToken.access_token).commit();
        _preferences.edit().putString(getString(R.string.SharedPreferences_RefreshToken), newToken.refresh_token.toString()).commit();
    }

    /**
     * The client gets an empty AccessToken, so a later reloadcredentials call finds no tokens in
     * the client or in preferences and returns false.
     */
    public void clearStoredAuthCredentials() {
        _preferences.edit().remove(getString(R.string.SharedPreferences_AccessToken)).commit();
        _preferences.edit().remove(getString(R.string.SharedPreferences_RefreshToken)).commit();
        _mClient.accessToken = new AccessToken();
    }
}
