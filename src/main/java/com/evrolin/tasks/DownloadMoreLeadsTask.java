/*
 * Loads one more page of leads from the API client and appends them to a LeadsActivity.
 * onPreExecute sets the activity's isLoading flag and shows a non-cancelable dialog.
 * doInBackground fetches the page. onPostExecute clears the flag, passes the list to addLeads and
 * dismisses the dialog.
 */
package com.evrolin.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.allevex.android.evrolin.activities.LeadsActivity;
import com.evrolin.api.Client;
import com.evrolin.api.dom.Lead;
import com.evrolin.tasks.dom.LeadsParameters;

import java.util.ArrayList;
import java.util.List;

public class DownloadMoreLeadsTask extends AsyncTask<LeadsParameters, Void, List<Lead>> {

	private Context currentContext;
	private ProgressDialog progress;
	private LeadsActivity activityObject;
	
    public DownloadMoreLeadsTask(Context inContext, LeadsActivity inActivityObject) {
		currentContext = inContext;
		activityObject = inActivityObject;
	}
    
    protected void onPreExecute() {
    	super.onPreExecute();
    	activityObject.isLoading = true;
    	progress = new ProgressDialog(currentContext);
 	   	progress.setMessage(currentContext.getString(R.string.General_Alert_loadingLeads));
 	   	progress.setCancelable(false);
 	   	progress.show();
    }
    
	@Override
    protected List<Lead> doInBackground(LeadsParameters... args) {
    	Client client = EvroLinApplication.getInst().getClient(activityObject);
    	List<Lead> response;
    	if (client != null) {
    		// pageNum and perPage come from the first parameter object only, and the client's list
    		// is returned as it is.
    		response = client.getLeads(args[0].pageNum, args[0].perPage);
    	} else {
    		// Without a client the activity still receives an empty list, so isLoading is cleared
    		// and the dialog is dismissed.
    		response = new ArrayList<Lead>();
    	}
    	return response;
    }

    protected void onPostExecute(List<Lead> result) {
    	activityObject.isLoading = false;
   	   	activityObject.addLeads(result);
   	   	try {
   	   		progress.dismiss();
   	   	} catch (Exception e) {
   	   		EvroLinApplication.handleException("DownloadMoreLeadsTask", e);
   	   	}
    }
}
