/*
 * Applies image edits for one vehicle. A cancelable progress dialog is shown first. On a worker
 * thread, each listed image is then deleted through the API client, the vehicle's cached images
 * are cleared, the new image order is sent and the activity is finished. Finally the dialog is
 * dismissed. When no client is available, the background step does nothing.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.Client;
import com.evrolin.tasks.dom.SaveImageManagementTaskParameters;

public class SaveImageManagementTask extends AsyncTask<SaveImageManagementTaskParameters,Void,Void> {

	private Activity currentActivity;
	private Context currentContext;
	public ProgressDialog mSplashDialog;
	
	public SaveImageManagementTask(Activity ActivityLocal, Context ctx) 
	{
		currentActivity = ActivityLocal;
		currentContext = ctx;
	}
	
	@Override
	protected void onPreExecute() 
	{
		mSplashDialog = new ProgressDialog(currentContext);
		mSplashDialog.setMessage(currentContext.getResources().getString(R.string.General_AlteringImages));
		mSplashDialog.setCancelable(true);
		mSplashDialog.show();
	}
	
	@Override
	protected Void doInBackground(SaveImageManagementTaskParameters... params) {
		Client client = EvroLinApplication.getInst().getClient(currentActivity);
		
		if(client != null)
		{	
			// Only the first parameter object is read; one delete request is sent per ID before
			// the reorder.
			for(Long id : params[0].deleteImages)
			{
				client.deleteImage(id);
			}
			
			// The vehicle's locally cached images are dropped after the deletions and before the
			// reorder.
			EvroLinApplication.getInst().getImageCache().deleteVehicleImages(params[0].vehicleId);
			
			client.reorderImages(params[0].vehicleId, params[0].imageOrder);
			
			currentActivity.finish();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		// Dismisses only while the dialog still has a window manager. A failed dismiss is
		// reported, and the field is still cleared.
		if (this.mSplashDialog != null && this.mSplashDialog.getWindow() != null && this.mSplashDialog.getWindow().getWindowManager() != null) {
			try {
				this.mSplashDialog.dismiss();
			}
			catch (Exception e) {
				EvroLinApplication.handleException("SaveImageManagement", e);
			}
			
			this.mSplashDialog = null;
		}
	}
}
