/*
 * The background step takes the first parameter object, fetches the image through ImageCache and,
 * when a destination is given, inserts its bitmap into MediaStore, recording the outcome in the
 * saved flag. onPostExecute reads that flag after dismissing the dialog, so the toast depends on
 * state written by the worker thread. Errors at every step go to the application's handler instead
 * of being thrown.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.imaging.ImageCache;
import com.evrolin.tasks.dom.SaveImageToGalleryTaskParameters;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image by URL and inserts it into the device gallery with the given title and
 * description, then shows a toast once it is saved.
 */
public class SaveImageToGalleryTask extends AsyncTask<SaveImageToGalleryTaskParameters,Void,Void> {

	private Activity activity;
	private Context context;
	public ProgressDialog mSplashDialog;
	/**
	 * Set only by the background step; true when insertImage returned a non-null URI string.
	 */
	private boolean saved;
	
	public SaveImageToGalleryTask(Activity inactivity, Context inContext) {
		activity = inactivity;
		context = inContext;
	}
	
	@Override
	protected void onPreExecute() {
		this.mSplashDialog = new ProgressDialog(context);
		this.mSplashDialog.setMessage("Saving Image");
		this.mSplashDialog.setCancelable(true);
		this.mSplashDialog.show();
	}

	@Override
	protected Void doInBackground(SaveImageToGalleryTaskParameters... params) {
		// With no parameters nothing is saved, and saved stays false.
		if(params.length < 1){return null;}
		// Replaces the constructor's activity with the one in the parameters; that one is used for
		// the toast.
		activity= params[0].activity;
		String destination = params[0].destination;
		String url = params[0].url;
		String title = params[0].title;
		String description = params[0].description;
		
		InputStream inputStream = null;
		try
		{			
			URL imageUrl = new URL(params[0].url);
			inputStream =imageUrl.openStream();
            final Drawable image = ImageCache.drawableFromUrl(url);
            
            // destination is only tested for null; its value does not choose where the image goes.
            if (destination != null) {
            	//Save the image in the gallery
	        	try {
		            // If drawableFromUrl gives a null or non-BitmapDrawable result, the exception
		            // is caught below and saved stays false.
		            final Bitmap bm = ((BitmapDrawable)image).getBitmap();
		            // insertImage returns the new item's URI string, or null when the insert
		            // fails.
		            saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, title,description) != null;
	        	}
	        	catch (Exception e) {
	        		EvroLinApplication.handleException("SaveImageToGalleryTask", e);
	        	}
            }
            
		}
		catch (Exception e) 
		{
			EvroLinApplication.handleException("SaveImageToGalleryTask", e);
		}	
		finally {
			// Closes the URL stream even when fetching or inserting failed; an error on close is
			// only reported.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					EvroLinApplication.handleException("SaveImageToGalleryTask", e);
				} 
			}
			
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{	
		// The field is cleared only when the dialog was still attached and showing.
		if (this.mSplashDialog != null && this.mSplashDialog.getWindow() != null && this.mSplashDialog.getWindow().getWindowManager() != null) {
			if (this.mSplashDialog.isShowing()) {
				try {
					this.mSplashDialog.dismiss();
				}
				catch (Exception e) {
					EvroLinApplication.handleException("SaveImageToGalleryTask", e);
				}
				
				this.mSplashDialog = null;
			}
		}
		// Shown only when the image went into the gallery; errors handled above show nothing.
		if (activity != null && saved) {EvroLinApplication.getInst().makeToast("Image Saved", activity);}
	}
}
