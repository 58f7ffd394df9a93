/*
 * Base activity supplying the shared action bar menu and common lifecycle hooks.
 * onCreateOptionsMenu inflates the actionbar menu, and onOptionsItemSelected maps each item to an
 * Intent for another screen, usually finishing the current one first. onCreate sets the up
 * affordance and title from isRootActivity and getTitleResource, which subclasses override.
 * onStart and onStop report to EvroLinApplication, onPause clears pending image downloads, and
 * onResume logs out when the network is up and the client's version check returns true. logout and
 * forceUpgrade both clear stored credentials and open LoginActivity with an action naming the
 * reason.
 */
package com.evrolin.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.allevex.android.evrolin.activities.AccountActivity;
import com.allevex.android.evrolin.activities.DashboardActivity;
import com.allevex.android.evrolin.activities.InventoryActivity;
import com.allevex.android.evrolin.activities.LeadsActivity;
import com.allevex.android.evrolin.activities.LoginActivity;
import com.allevex.android.evrolin.activities.SettingsActivity;
import com.allevex.android.evrolin.activities.VehicleDetailsActivity;

import java.util.List;

/**
 * The parent Activity from which all other Activities should extend. It
 * implements the shared actionbar navigation.
 */
public abstract class CfsBaseActivity extends SplashActivity {
	/**
	 * Sentinel returned by getTitleResource meaning no title; onCreate then leaves the action bar
	 * title unchanged.
	 */
	public static final int NO_TITLE_RESOURCE = -1;

	protected List<String> navigationStrings;
	protected List<String> activityActions;
	protected ExpandableListView.OnChildClickListener listener;

	protected View menu;

	// ----------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		final Intent navigationIntent;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// CLEAR_TOP removes activities above an existing instance of the target; finishing first
		// also removes this screen even when the target was not on the stack.
		case R.id.action_dashboard:
			navigationIntent = new Intent(this, DashboardActivity.class);
			navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(navigationIntent);
			break;
		case R.id.action_inventory:
			navigationIntent = new Intent(this, InventoryActivity.class);
			navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(navigationIntent);
			break;
		case R.id.action_add:
			navigationIntent = new Intent(this, VehicleDetailsActivity.class);
			navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			navigationIntent.setAction("ADD");
			finish();
			startActivity(navigationIntent);
			break;
		// Same target and ADD action as action_add, plus a QUICK_ADD extra set to true.
		case R.id.action_quick:
			navigationIntent = new Intent(this, VehicleDetailsActivity.class);
			navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			navigationIntent.setAction("ADD");
			navigationIntent.putExtra("QUICK_ADD", true);
			finish();
			startActivity(navigationIntent);
			break;
		case R.id.action_leads:
			navigationIntent = new Intent(this, LeadsActivity.class);
			finish();
			startActivity(navigationIntent);
			break;
		case R.id.action_accounts:
			navigationIntent = new Intent(this, AccountActivity.class);
			navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(navigationIntent);

			break;
		// Settings is started without finishing, so this screen stays beneath it and Back returns
		// here.
		case R.id.action_settings:
			navigationIntent = new Intent(this, SettingsActivity.class);
			startActivity(navigationIntent);
			break;

		case R.id.action_logout:
			logout();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();

		// Non-root activities show the home/up affordance.
		if (actionBar != null) {
			// Subclasses returning true from isRootActivity hide the up affordance; otherwise
			// android.R.id.home finishes the activity.
			actionBar.setDisplayHomeAsUpEnabled(!isRootActivity());
		}

		// Set default title
		int titleResource = getTitleResource();

		if ((titleResource != NO_TITLE_RESOURCE) && (actionBar != null)) {
			actionBar.setTitle(titleResource);
		}
	}

	/**
	 * Determine whether this is a root activity
	 * 
	 * @return true if this Activity should be treated as a 'root' activity, and
	 *         not display the home/up affordance.
	 */
	protected boolean isRootActivity() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EvroLinApplication.startActivity(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EvroLinApplication.stopActivity(this);
	}

	@Override
	public void onPause() {
		// Cancels queued image downloads so they stop once this screen leaves the foreground; done
		// before super.onPause.
		EvroLinApplication.getInst().getImageCache()
				.getDownloadImageTaskManager().clearTasks();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (EvroLinApplication.getInst().isNetworkAvailable()) {
			// A true result from the version check leads to logout; the check runs only while the
			// network is available.
			if (EvroLinApplication.getInst().getClient()
					.getLatestAppVersion(this)) {
				logout();
			}
		}
	}

	/**
	 * Get the resource ID of the default title for this activity.
	 * 
	 * @return The the title resource, or NO_TITLE_RESOURCE if none available.
	 */
	protected int getTitleResource() {
		return NO_TITLE_RESOURCE;
	}

	public void logout() {
		// The local database and stored credentials are cleared before LoginActivity is started
		// with the LOGOUT action.
		EvroLinApplication.getInst().getLocalDatabase().reset();
		EvroLinApplication.getInst().clearStoredAuthCredentials();
		finish();
		Intent navigationIntent = new Intent(getApplicationContext(),
				LoginActivity.class);
		navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		navigationIntent.setAction("LOGOUT");
		startActivity(navigationIntent);
	}

	public void forceUpgrade() {
		// Unlike logout, the local database is kept; only credentials are cleared before
		// LoginActivity opens with the UPGRADE action.
		EvroLinApplication.getInst().clearStoredAuthCredentials();
		Intent navigationIntent = new Intent(getApplicationContext(),
				LoginActivity.class);
		navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		navigationIntent.setAction("UPGRADE");
		finish();
		startActivity(navigationIntent);
	}
}
