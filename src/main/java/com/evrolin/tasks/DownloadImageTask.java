/*
 * Fetches an image from a URL for an ImageView and, when a destination path is given, also saves
 * it there as a JPEG. doInBackground reads only the first parameter object. It loads the drawable
 * through ImageCache.drawableFromUrl, posts it to the view on the UI thread while the view's tag
 * still equals the URL, and writes the bitmap to the file. A failure puts the error drawable in
 * the view and reports the exception to the handler and the analytics tracker. onPostExecute
 * removes the task from the image cache's download task manager.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.imaging.ImageCache;
import com.evrolin.tasks.dom.DownloadImageTaskParameters;
import com.google.analytics.tracking.android.Tracker;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<DownloadImageTaskParameters, Void, Void> {

	@Override
    protected Void doInBackground(DownloadImageTaskParameters... params) {
    	// An empty parameter array skips all work and returns null.
    	if (params.length >= 1) {
	    	InputStream is = null;
	    	final ImageView changeView = params[0].view;
	    	final String destination = params[0].destination;
	    	final String urlString = params[0].url;
	    	final Context uiContext = params[0].uiContext;
	    	try {
	    		URL url = new URL(params[0].url);
	        	is = url.openStream();
	        	final Drawable image = ImageCache.drawableFromUrl(urlString);
	        	// The drawable is shown only while the view's tag equals this URL, so a view
	        	// retagged with another URL keeps its current image.
	        	if (changeView.getTag().equals(urlString)) {
		        	((Activity) params[0].uiContext).runOnUiThread(new Runnable() {
		        		@Override
		        	    public void run() {
		        			changeView.setImageDrawable(image);
		        	    }
		        	});
	        	}
	        	
	        	if (destination != null) {
	        		OutputStream output = new FileOutputStream(destination);
	        	    try {
	        	    	// The cast throws ClassCastException for a drawable that is not a
	        	    	// BitmapDrawable. That lands in the catch below, which puts the error
	        	    	// drawable in the view and reports the exception, while finally still
	        	    	// closes the file.
	        	    	Bitmap bm = ((BitmapDrawable) image).getBitmap();
	        	    	// Quality 100 is the highest JPEG setting Bitmap.compress accepts.
	        	    	bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
	        	    } catch (Exception e) {
	        	    	((Activity) uiContext).runOnUiThread(new Runnable() {
	                		@Override
	                	    public void run() {
	        	    			if (!EvroLinApplication.getInst().isTablet) {
	        	    				changeView.setImageDrawable(uiContext.getResources().getDrawable(R.drawable.image_error));
	        	    			} else {
	        	    				changeView.setImageDrawable(uiContext.getResources().getDrawable(R.drawable.image_error));
	        	    			}
	        	    		}
	                	});
	        	    	EvroLinApplication.handleException("DownloadImageTask", e);
	        	    	Tracker t = EvroLinApplication.getInst().getGlobalTracker();
	        	    	t.sendException(e.getMessage(), false);
	        	    } finally {
	        	        output.close();
	        	    }
	        	} 
	        	if (is == null) {
	        		return null;
	        	}
	        } catch (Exception e) {
	        	EvroLinApplication.handleException("DownloadImageTask", e);
	        	((Activity) uiContext).runOnUiThread(new Runnable() {
            		@Override
            	    public void run() {
    	    			if (!EvroLinApplication.getInst().isTablet) {
    	    				changeView.setImageDrawable(uiContext.getResources().getDrawable(R.drawable.image_error));
    	    			} else {
    	    				changeView.setImageDrawable(uiContext.getResources().getDrawable(R.drawable.image_error));
    	    			}
    	    		}
            	});
	        	Tracker t = EvroLinApplication.getInst().getGlobalTracker();
	        	t.sendException(e.getMessage(), false);
	        } finally {
	        	// A failure while closing is only reported, so it does not change how the task
	        	// ends.
	        	if (is != null) {
	        		try {
	        			is.close();
	        		} catch (Exception e) {
	        			EvroLinApplication.handleException("DownloadImageTask", e);
	        			Tracker t = EvroLinApplication.getInst().getGlobalTracker();
	                	t.sendException(e.getMessage(), false);
	        		}
	        	}
	        }
    	}
    	return null;
    }

    protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, and removes the task from the manager
		// whether or not the download worked.
		EvroLinApplication.getInst().getImageCache().getDownloadImageTaskManager().removeTask(this);
    }
}
