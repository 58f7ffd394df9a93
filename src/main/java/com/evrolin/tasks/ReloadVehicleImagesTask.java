/*
 * AsyncTask taking no input whose background step returns null without doing any work.
 */
package com.evrolin.tasks;

import android.os.AsyncTask;

public class ReloadVehicleImagesTask extends AsyncTask<Void,Void,Void> {

	@Override
	protected Void doInBackground(Void... arg0) {
		return null;
	}

}
