/*
 * Drives the splash screen around the activity's startup loading. On the UI thread it builds and
 * shows a non-cancelable splash dialog, paints its background, fills in the app version and calls
 * the activity's init. The activity's fetch then runs on a background thread. Afterwards the
 * dialog is dismissed, the activity's load is called and its initialLoad flag is cleared. The
 * splash bitmap is kept in a static weak reference, so later runs reuse it while it is still in
 * memory instead of loading it again through Picasso.
 */
package com.evrolin.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.fragments.SplashActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class LoadTask extends AsyncTask<Void, Void, Void> {

	private SplashActivity currentActivity;
	private Context currentContext;
	/**
	 * Replaced in onPreExecute by a newly built dialog, so the dialog passed to the constructor is
	 * overwritten; set to null once dismissed.
	 */
	public Dialog mSplashDialog;
	/**
	 * Shared by all instances; the weak reference lets the bitmap be collected, after which the
	 * next run loads it again.
	 */
	private static WeakReference<Bitmap> sSplashScreen;
	private static final String TAG = SplashActivity.class.getSimpleName();
	
	public LoadTask(SplashActivity SplashActivityLocal, Context ctx, Dialog splash) 
	{
		currentActivity = SplashActivityLocal;
		currentContext = ctx;
		mSplashDialog = splash;
	}
	
	@Override
	protected void onPreExecute()
	{
		this.mSplashDialog = new Dialog(currentContext, R.style.SplashScreen);
	    mSplashDialog.setContentView(R.layout.splash);
	    this.mSplashDialog.setCancelable(false);
	    mSplashDialog.show();
	    // Called after show() so the dialog's content view exists when the background is set.
	    loadSplashBackground();
	    
	    TextView version = (TextView) mSplashDialog.findViewById(R.id.versionNum);
    	try {
    	    PackageInfo pInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
    		
    		// For example, versionName "2.1" with versionCode 37 yields "2.1-37". Any failure here
    		// goes to the application's handler, and the label keeps its layout text.
    		version.setText(String.format("%s-%d", pInfo.versionName, pInfo.versionCode));
    	}
    	catch (Exception e) {
    		EvroLinApplication.handleException("splash", e);
    	}
    	
	    /* DO LAYOUT STUFF */
	    currentActivity.init();
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// Runs off the UI thread, between the activity's init and load.
		currentActivity.fetch();
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		// Runs on the UI thread once fetch returns: the splash is closed before load is called,
		// and initialLoad is cleared last.
		this.dismissWindow();
		currentActivity.load();
		currentActivity.initialLoad = false;
	}
	
	/**
	 * Synchronized and guarded, so a second call, or a call after the dialog's window is gone,
	 * does nothing. The field is nulled only when dismiss succeeds.
	 */
	public synchronized void dismissWindow() {
		if (this.mSplashDialog != null && this.mSplashDialog.getWindow() != null && this.mSplashDialog.getWindow().getWindowManager() != null) {
			try {
				this.mSplashDialog.dismiss();
				this.mSplashDialog = null;
			}
			catch (Exception e) {
				EvroLinApplication.handleException("LoadTask", e);
			}
		}
	}
	
	private void loadSplashBackground() {
		Bitmap splashScreen = null;
		if (sSplashScreen != null) {
			splashScreen = sSplashScreen.get();
		}
		// Cache miss: either nothing was stored yet or the weak reference was cleared.
		if (splashScreen == null) {
			// RGB_565 uses two bytes per pixel and has no alpha channel.
			Picasso.with(currentContext)
			.load(R.drawable.splash)
			.config(Bitmap.Config.RGB_565)
			.into(new Target() {
	
				// Stores the decoded bitmap for later runs and sets it on the splash view only if
				// the dialog has not been dismissed yet.
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					// This callback actually occurs on the UI thread, fortunately, so no need to call runOnUiThread()
					sSplashScreen = new WeakReference<Bitmap>(bitmap);
					if (mSplashDialog != null) {
						mSplashDialog.findViewById(R.id.splash).setBackgroundDrawable(new BitmapDrawable(currentActivity.getResources(), bitmap));
					}
				}
	
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// Fall back to the logo background so the splash still shows something
					Log.e(TAG, "Unable to load splash drawable, showing logo instead");
					// The fallback image is loaded the same way. Its own failure is only logged,
					// leaving the splash view without a loaded background.
					Picasso.with(currentContext)
					.load(R.drawable.logo_background)
					.config(Bitmap.Config.RGB_565)
					.into(new Target() {
	
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							// This callback actually occurs on the UI thread, fortunately, so no need to call runOnUiThread()
							sSplashScreen = new WeakReference<Bitmap>(bitmap);
							if (mSplashDialog != null) {
								mSplashDialog.findViewById(R.id.splash).setBackgroundDrawable(new BitmapDrawable(currentActivity.getResources(), bitmap));
							}
						}
	
						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							Log.e(TAG, "Unable to load background logo drawable for splash screen!");
						}
	
						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							// Ignore for now
						}
						
					});
				}
	
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					// Ignore for now
				}
				
			});
		} else {
			// A cached bitmap is set directly, with no Picasso request.
			mSplashDialog.findViewById(R.id.splash).setBackgroundDrawable(new BitmapDrawable(currentActivity.getResources(), splashScreen));
		}
	}
}
