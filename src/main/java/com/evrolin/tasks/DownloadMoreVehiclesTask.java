/*
 * Fetches a further batch of inventory vehicles through the API client and hands them to an
 * InventoryActivity. onPreExecute sets isLoading and shows a non-cancelable dialog. doInBackground
 * passes the first InventoryParameters to getInventory. onPostExecute calls addMoreVehicles and
 * dismisses the dialog. isLoading is not reset anywhere in this class.
 */
package com.evrolin.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.allevex.android.evrolin.activities.InventoryActivity;
import com.evrolin.api.Client;
import com.evrolin.api.dom.InventoryVehicle;
import com.evrolin.tasks.dom.InventoryParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadMoreVehiclesTask extends AsyncTask<InventoryParameters, Void, List<InventoryVehicle>> {

	private Context currentContext;
	private ProgressDialog progress;
	private InventoryActivity activityObject;

	public DownloadMoreVehiclesTask(Context inContext,
			InventoryActivity inActivityObject) {
		currentContext = inContext;
		activityObject = inActivityObject;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		activityObject.isLoading = true;
		progress = new ProgressDialog(currentContext);
		progress.setMessage(currentContext.getString(R.string.General_Alert_LoadingVehicles));
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected List<InventoryVehicle> doInBackground(InventoryParameters... params) {
		Client client = EvroLinApplication.getInst().getClient(activityObject);
		List<InventoryVehicle> response;
		if (client != null) {
			// Arrays.asList wraps the returned array in a fixed-size list, so adding to it or
			// removing from it throws UnsupportedOperationException.
			response = Arrays.asList(client.getInventory(params[0]));
		} else {
			// Without a client an empty list is passed on, so the dialog is still dismissed.
			response = new ArrayList<InventoryVehicle>();}
		return (response);
	}

	protected void onPostExecute(List<InventoryVehicle> autoList) {
		activityObject.addMoreVehicles(autoList);
		try {
			progress.dismiss();
		} catch (Exception e) {
			EvroLinApplication.handleException("DownloadMoreVehiclesTask", e);
		}
	}
}
