/*
 * Saves a vehicle from the details activity under a progress dialog. The background step picks
 * edit or insert from the mode and vehicle ID and calls the activity's updateVehicle or
 * insertVehicle. Depending on the quick-add flag, launchImages and func, it then finishes the
 * activity, runs the caller's function or reloads the activity with the new ID. The dialog can be
 * closed both by finishOrCallFunction and by onPostExecute; closeSplash tolerates the second call.
 */
package com.evrolin.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.allevex.android.evrolin.activities.VehicleDetailsActivity;
import com.evrolin.constants.Actions;
import com.evrolin.tasks.dom.SaveVehicleTaskParameters;

public class SaveVehicleTask extends AsyncTask<SaveVehicleTaskParameters,Void,Void>
{  
	private VehicleDetailsActivity currentActivity;
	private Context currentContext;
	public ProgressDialog mSplashDialog;
	
	public SaveVehicleTask(VehicleDetailsActivity activity, Context ctx) {
		currentActivity = activity;
		currentContext = ctx;
	}
	
	@Override
	protected void onPreExecute() {
		mSplashDialog = new ProgressDialog(currentContext);
		mSplashDialog.setMessage("Saving Vehicle");
		mSplashDialog.setCancelable(true);
		mSplashDialog.show();
	}
	
	@Override
	protected Void doInBackground(SaveVehicleTaskParameters... params) {
		
		// The edit path needs mode EDIT_VEHICLE and a positive ID; an edit with ID 0 or -1 falls
		// through to the insert branch.
		if(params[0].mode.equals(Actions.EDIT_VEHICLE) && params[0].currentVehicle.getVehicleId() > 0)
		{
			boolean sVehicleSuccess = currentActivity.updateVehicle();
			
				
			if(sVehicleSuccess)
			{
				finishOrCallFunction(params[0]);
			}
			else
			{
				EvroLinApplication.getInst().makeToast(currentActivity.getString(R.string.General_Error_ErrorUpdating), currentActivity);
			}
		}
		else if(params[0].mode.equals(Actions.ADD_VEHICLE) || params[0].currentVehicle.getVehicleId() == 0 || params[0].currentVehicle.getVehicleId() == -1)
		{
			// Insert branch, reached by ADD_VEHICLE or an ID of 0 or -1. For example, an edit with
			// ID -5 matches neither branch, and nothing is saved.
			long sNewVehicleId = currentActivity.insertVehicle();			
			
			// -1 from insertVehicle marks a failed insert.
			if(sNewVehicleId != -1)
			{
				// The new ID is written into the parameter object's vehicle before updateVehicle
				// or any reload runs.
				params[0].currentVehicle.setVehicleId(sNewVehicleId);
				
				// For a full add, the inserted record is then updated. Image management or
				// finishing follows even if that update failed.
				if(!currentActivity.isQuickAdd)
				{
					boolean sVehicleSuccess = currentActivity.updateVehicle();
					
					if(!sVehicleSuccess)
					{
						EvroLinApplication.getInst().makeToast(currentActivity.getString(R.string.General_Error_ErrorUpdating), currentActivity);
					}
					
					if(params[0].launchImages)
					{
						currentActivity.reloadLaunchImageManagement(sNewVehicleId);
					}
					else
					{
						finishOrCallFunction(params[0]);
					}
					
				}
				else
				{
					// A quick add without a callback reloads the activity on the new vehicle,
					// opening image management if launchImages is set.
					if(params[0].func == null)
					{				
						if(!params[0].launchImages)
						{
							currentActivity.reloadWithVehicle(sNewVehicleId);
						}
						else
						{
							currentActivity.reloadLaunchImageManagement(sNewVehicleId);
						}
					}
					else
					{
						finishOrCallFunction(params[0]);
					}
				}
			}
			else
			{
				EvroLinApplication.getInst().makeToast(currentActivity.getString(R.string.General_Error_ErrorUpdating), currentActivity);
			}
		}
				
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		closeSplash();
	}
	
	/**
	 * Closes the dialog first, then runs func if one is given and otherwise finishes the activity;
	 * an exception from func is reported, not rethrown.
	 */
	@SuppressWarnings("unchecked")
	public void finishOrCallFunction(SaveVehicleTaskParameters params)
	{
		closeSplash();
		
		if(params.func != null)
		{	
			try {params.func.call();}
			catch (final Exception e) {
				EvroLinApplication.handleException("SaveVehicleTask", e);
			}
		}
		else
		{				
			currentActivity.finish();
		}
	}
	
	public void closeSplash() {
		// After a dismiss attempt the field is null, so later calls return at once.
		if (mSplashDialog != null && mSplashDialog.getWindow() != null && mSplashDialog.getWindow().getWindowManager() != null) {
			if (mSplashDialog.isShowing()) {
				try {
					this.mSplashDialog.dismiss();
				} catch (Exception e) {
					EvroLinApplication.handleException("SaveVehicleTask", e);
				}
				this.mSplashDialog = null;
			}
		}
	}
}
