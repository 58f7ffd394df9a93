package com.evrolin.fragments;

import android.app.Activity;

import com.allevex.android.evrolin.EvroLinApplication;

/**
 * Base Activity for activities that need to check network connectivity
 * 
 */
public abstract class NetworkMonitoredActivity extends Activity {
	/**
	 * Check for valid network connectivity
	 * 
	 * @return true if the network is available
	 */
	protected boolean isNetworkAvailable() {
		// Every activity shares the one application-wide connectivity answer.
		return EvroLinApplication.getInst().isNetworkAvailable();
	}

}
