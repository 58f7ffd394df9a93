/*
 * Uploads one image per parameter object through the API client under a non-cancelable progress
 * dialog. Each successful upload is recorded and reported to the optional listener from the worker
 * thread. Each failed one sets uploadSuccess to false, and paths the server rejected are collected
 * into the returned list. onPostExecute then asks the listener to refresh, dismisses the dialog
 * and shows a success or error toast.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.Client;
import com.evrolin.tasks.dom.UploadImageTaskParameters;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UploadImageTask extends AsyncTask<UploadImageTaskParameters,Void,List<String>> {

	private ProgressDialog progress;
	/**
	 * Paths and server IDs of successful uploads, appended together, so equal positions belong to
	 * the same image.
	 */
	private List<String> imagePaths;
	private List<Long> imageIds;
	private Context currentContext;
	private Activity currentActivity;
	private ImageLoadedListener imageLoadedListener;
	/**
	 * Starts true and is only ever set to false, so one failure marks the whole batch.
	 */
	public boolean uploadSuccess = true;
	
	public interface ImageLoadedListener {
        public void onImageUploaded(String path);

        /**
         * Called when all images have finished uploading.
         */
        public void refreshImages();
    }
	
	public UploadImageTask(Context currentContext, Activity currentActivity) {
		this(currentContext, currentActivity, null);
	}
	
	public UploadImageTask(Context currentContext, Activity currentActivity, ImageLoadedListener imageLoadedListener) {
		this.currentContext = currentContext;
		this.currentActivity = currentActivity;
		this.imageLoadedListener = imageLoadedListener;
		this.imagePaths = new LinkedList<String>();
		this.imageIds = new LinkedList<Long>();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(currentContext);
		progress.setMessage(currentContext.getString(R.string.General_Alert_UploadingImages));
	 	progress.setCancelable(false);
		progress.show();   
	}

	@Override
	protected List<String> doInBackground(UploadImageTaskParameters... params) {
		// The worker thread is renamed while the uploads run and restored before returning.
		String oldname = Thread.currentThread().getName();
		Thread.currentThread().setName("UploadImageTask");
		List<String> retList = new ArrayList<String>();
		for (UploadImageTaskParameters paramaters : params) {
			try {
				Client client = EvroLinApplication.getInst().getClient(currentActivity);
				// With no client the item is skipped: it is neither counted as a failure nor
				// returned.
				if(client != null) {
					long imageId = client.uploadImage(paramaters.vehicleId, paramaters.imagePath);
					
					// A non-positive ID counts as a failed upload, and its path goes into the
					// returned list.
					if (imageId <= 0) {
						EvroLinApplication.getInst().makeToast("Error Uploading.",currentActivity);
						
						retList.add(paramaters.imagePath);
						
						uploadSuccess = false;
					}
					else {
						imagePaths.add(paramaters.imagePath);
						imageIds.add(imageId);
						if (imageLoadedListener != null){
							// Called on the worker thread, not the UI thread.
							imageLoadedListener.onImageUploaded(paramaters.imagePath);
						}
					}
				}
			} catch (Exception e) {
				// An exception fails the item but, unlike a non-positive ID, does not add its path
				// to the returned list.
				EvroLinApplication.handleException("UploadImageTask", e);
				uploadSuccess = false;
				
				EvroLinApplication.getInst().makeToast("Error Uploading " + paramaters.imagePath, currentActivity);
			}
		}
		Thread.currentThread().setName(oldname);
		return retList;
	}

	@Override
	protected void onPostExecute(List<String> imageQueueList) {
		// refreshImages runs once per batch, before the dialog is dismissed.
		if (imageLoadedListener != null){
			imageLoadedListener.refreshImages();
		}
		
		try {
			progress.dismiss();
		}
		catch (Exception e) {
			EvroLinApplication.handleException("UploadImageTask", e);
		}	
		
		// Success needs both an untouched flag and an empty returned list. For example, one
		// exception leaves the list empty but sets uploadSuccess to false, giving the error toast.
		if (uploadSuccess && imageQueueList != null && imageQueueList.size() <= 0) {
			EvroLinApplication.getInst().makeToast("Upload Successful",currentActivity);
		} else {
			EvroLinApplication.getInst().makeToast("Error Uploading image", currentActivity);
		}
	}


}
