/*
 * Deletes one vehicle through the API client while a non-cancelable progress dialog is shown.
 * onPreExecute sets the activity's isLoading flag and shows the dialog. doInBackground calls
 * deleteVehicle with the first id, then either refreshes the activity's list on the UI thread on
 * success or shows a toast on failure, and afterwards clears the activity's deleting flag.
 * onPostExecute dismisses the dialog.
 */
package com.evrolin.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.allevex.android.evrolin.activities.InventoryActivity;
import com.evrolin.api.Client;

public class DeleteVehicleTask extends AsyncTask<Long, Void, Void> {

	private Context currentContext;
	private ProgressDialog progress;
	private InventoryActivity activityObject;

	public DeleteVehicleTask(Context inContext, InventoryActivity inActivityObject) {
		currentContext = inContext;
		activityObject = inActivityObject;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activityObject.isLoading = true;
		progress = new ProgressDialog(currentContext);
		progress.setMessage(currentContext.getString(R.string.General_DeletingVehicle));
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected Void doInBackground(Long... passedVehicleId) {
		// With no id passed, nothing is deleted and the deleting flag keeps its value.
		if (passedVehicleId != null && passedVehicleId.length > 0) {
			Client client = EvroLinApplication.getInst().getClient(activityObject);
			if (client != null) {
				boolean vehicleDeleted = client.deleteVehicle(passedVehicleId[0]);
				if (vehicleDeleted)
				{
					activityObject.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// refreshList is posted to the UI thread instead of being run from the
							// worker thread.
							activityObject.refreshList();
						}
					});
				}
				else
					EvroLinApplication.getInst().makeToast(R.string.General_Alert_VehicleDeletionError, activityObject);
			}
			activityObject.deleting = false;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		try {
			progress.dismiss();
		} catch (Exception e) {
			EvroLinApplication.handleException("DeleteVehicleTask", e);
		}
	}

}
