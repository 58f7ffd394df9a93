/*
 * Runs the overridable init, fetch and load hooks on resume while initialLoad is set, either
 * directly or through a LoadTask that shows a splash dialog, chosen by the starting intent's
 * SPLASH extra.
 */
package com.evrolin.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.evrolin.tasks.LoadTask;

public class SplashActivity extends AuthenticatedNetworkMonitoredActivity {
	protected volatile LoadTask loading;
	protected volatile Dialog mSplashDialog;

	protected volatile Intent currentIntent;

	protected boolean showSplash;

	public boolean initialLoad = true;

	{
		showSplash = true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentIntent = getIntent();
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A restored instance reruns the loading sequence on its next onResume.
		initialLoad = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (initialLoad) {
			// A missing SPLASH extra defaults to true, so the splash path is taken.
			showSplash = currentIntent.getBooleanExtra("SPLASH",
					true);
			if (showSplash) {
				loading = new LoadTask(SplashActivity.this, this, mSplashDialog);
				loading.execute();
			} else {
				// The direct path runs the hooks in order and clears initialLoad so later resumes
				// skip them.
				init();
				fetch();
				load();
				initialLoad = false;
			}
		}
	}

	public void init() {
	}

	public void fetch() {

	}

	public void load() {

	}

	@Override
	public void onPause() {
		if (loading != null)
			loading.dismissWindow();
		// dismiss the loading window when this activity is paused.
		super.onPause();
	}

	public void dismissDialog() {
		// Call only after onResume has created a LoadTask, since loading is dereferenced directly.
		loading.dismissWindow();
	}
}
