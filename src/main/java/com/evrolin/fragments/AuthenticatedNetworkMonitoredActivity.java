package com.evrolin.fragments;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.Client;

public abstract class AuthenticatedNetworkMonitoredActivity extends
		NetworkMonitoredActivity {
	/**
	 * Check for valid authentication
	 * 
	 * @return true if the network is available and the client is authenticated
	 */
	public boolean isAuthenticated() {
		boolean authenticated = false;
		// Offline always counts as unauthenticated without asking the client, and a null client
		// also yields false.
		if (isNetworkAvailable()) {
			Client client = null;

			client = EvroLinApplication.getInst().getClient(this);

			if (client != null) {
				authenticated = client.isAuthenticated();
			}
		}
		return authenticated;
	}
}
