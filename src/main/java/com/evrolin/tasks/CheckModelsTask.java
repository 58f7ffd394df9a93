/*
 * Background task that makes sure the models of one make are stored locally. It shows a cancelable
 * progress dialog, then queries the Models table for the make in doInBackground. When that query
 * yields no rows, it asks the API client for the make's models and hands them to the LocalDatabase
 * given to the constructor. onPostExecute dismisses the dialog through closeSplash. The task
 * returns nothing; its effect is the stored rows.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.Client;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.database.LocalDatabase;
import com.evrolin.tasks.dom.CheckModelsTaskParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckModelsTask extends AsyncTask<CheckModelsTaskParameters, Void, Void>
{
	public ProgressDialog mSplashDialog;
	
	private Context currentContext;
	private Activity currentActivity;
	private LocalDatabase database;
	
	public CheckModelsTask(LocalDatabase inDatabase, Activity inActivity, Context inContext)
	{
		database = inDatabase;
		currentActivity = inActivity;
		currentContext = inContext;
	}
	
	@Override
	protected void onPreExecute()
	{
		mSplashDialog = new ProgressDialog(currentContext);
        mSplashDialog.setMessage("Retrieving Models");
        mSplashDialog.setCancelable(true);
        mSplashDialog.show();
	}
	
	@Override
	protected Void doInBackground(CheckModelsTaskParameters... args)
	{
		//check if there are any models in the database for the specified make
		List<Model> models = new ArrayList<Model>();
		// Only the first parameter object is read, and its db and makeId drive both the query and
		// the API call.
		SQLiteDatabase db = args[0].db;
		
		Cursor result = null;
		
		if (db != null && db.isOpen())
		{
			result = db.rawQuery("SELECT modelId, modelName " +
					"FROM Models " +
					"WHERE makeId =" + args[0].makeId + " ORDER BY modelName", null);
			
			if (result != null && !result.isClosed())
			{
				if (result.moveToFirst())
				{
					do
					{
						Model model = new Model();
						models.add(model);
						
					} while (result.moveToNext());
				}
				// The API is asked only when the query returned no rows, so a table that already
				// holds rows for the make is left untouched.
				if (models == null || models.size() == 0)
				{
					//query decodedvin api
					Client client = EvroLinApplication.getInst().getClient(currentActivity);
					if (client != null)
					{
						// A null array from the client leaves models empty, so nothing is
						// inserted.
						Model[] results = client.getModels(args[0].makeId);
						if (results != null)
							models = Arrays.asList(results);
						if (models != null && models.size() != 0)
						{
							//store models in the database
							database.insertValue(results);
						}
					}
				}
				result.close();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		closeSplash();
	}
	
    public void closeSplash() {
		// Each check guards dismiss against a dialog whose window is gone. Clearing the field
		// afterwards makes a second call do nothing.
		if (mSplashDialog != null && mSplashDialog.getWindow() != null && mSplashDialog.getWindow().getWindowManager() != null && mSplashDialog.isShowing()) {
			try {
				mSplashDialog.dismiss();
			} catch (Exception e) {
				EvroLinApplication.handleException("CheckModelsTask", e);
			}
			mSplashDialog = null;
		}
	}
}
