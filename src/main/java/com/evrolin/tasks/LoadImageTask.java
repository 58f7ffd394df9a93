/*
 * Loads a stored image file as a resized bitmap off the UI thread and shows it in an ImageView
 * while the view still belongs to the same URL. doInBackground copies the first parameter object
 * into fields, which onPostExecute then reads. A null bitmap puts the error drawable in the view.
 * In every case the task then removes itself from the image cache's load task manager.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.imaging.ImageCache;
import com.evrolin.tasks.dom.LoadImageTaskParameters;

public class LoadImageTask extends AsyncTask<LoadImageTaskParameters, Void, Bitmap> {

    private ImageView changeView;
    private String url;
    private String file;
    private Context currentContext;
    private Activity currentActivity;
    
    protected Bitmap doInBackground(LoadImageTaskParameters... params) {
    	changeView = params[0].view;
    	currentContext = params[0].imageContext;
    	file = params[0].file;
    	url = params[0].url;
    	// The context must be an Activity, or this cast throws ClassCastException.
    	currentActivity = (Activity) params[0].imageContext;
    	return ImageCache.getResizedBitmapFromStorage(file);
    }

	protected void onPostExecute(final Bitmap result) {
        if (changeView != null) {
        	// A null tag, or a tag for another URL, leaves the view as it is.
        	if (changeView.getTag() != null && changeView.getTag().equals(url)) {
		    	currentActivity.runOnUiThread(new Runnable() {
            		@Override
            	    public void run() {
		               	if (null != result) {
		                   	changeView.setImageBitmap(result);
		               	} else {
		               		if (!EvroLinApplication.getInst().isTablet) {
		               			changeView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.image_error));
		               		} else {
		               			changeView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.image_error));
		               		}
		               	}
       				}
            	});
        	}
        }
        EvroLinApplication.getInst().getImageCache().getLoadImageTaskManager().removeTask(this);
    }
}
