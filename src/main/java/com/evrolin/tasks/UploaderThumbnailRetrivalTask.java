/*
 * Loads a MediaStore micro thumbnail by image id in the background, rotates it upright from the
 * EXIF orientation of the file at url, and shows it in the given ImageView. Fields set in
 * doInBackground carry the view, context and url to onPostExecute, which updates the view only
 * while its tag still equals url and then removes the task from
 * UploaderThumbnailRetrivalTaskManager so the next queued request can start.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.tasks.dom.UploaderThumbnailRetrivalTaskParameters;

public class UploaderThumbnailRetrivalTask extends AsyncTask<UploaderThumbnailRetrivalTaskParameters, Void, Bitmap> {

	private ImageView changeView;
	private Context currentContext;
	
	private int id;
	private String url;
	
	@Override
	protected Bitmap doInBackground(UploaderThumbnailRetrivalTaskParameters... params)
	{
		changeView = params[0].changeView;
		currentContext = params[0].currentContext;

		id = params[0].id;
		url = params[0].url;
		
		// A null thumbnail skips rotation, and onPostExecute then shows the error image.
		Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(currentContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		if(thumb != null) {
			try {
				ExifInterface ei = new ExifInterface(url);
				int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					Matrix mat = new Matrix();
					mat.postRotate(90.0F);
					// For 90 and 270 degrees the sides swap, so a 120x80 thumbnail comes back
					// 80x120.
					thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), mat, true);
				} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					Matrix mat = new Matrix();
					mat.postRotate(180.0F);
					thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), mat, true);
				} else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					Matrix mat = new Matrix();
					mat.postRotate(270.0F);
					thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), mat, true);
				}
			} catch (Exception e) {
				// On any failure here the thumbnail is still returned, just unrotated.
				EvroLinApplication.handleException("UploaderThumbnailRetrivalTask",e);
			}
		}
		
		return thumb;
	}
	
	@Override
	protected void onPostExecute(final Bitmap result)
	{
		if(changeView != null) {
			if(changeView.getTag() != null) {
				// A reused view may now carry another url in its tag, and skipping then avoids
				// showing a stale image.
				if(changeView.getTag().equals(url)){
					((Activity)currentContext).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// update the thumbnail on the UI thread
							if(result != null) {
								changeView.setImageBitmap(result);
							} else { 
								if(!EvroLinApplication.getInst().isTablet) {
									changeView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.image_error));
								} else {
									changeView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.image_error));
								}
							}
					}});
				}
			}
		}
		EvroLinApplication.getInst().getImageCache().getUploaderThumbnailRetrivalTaskManager().removeTask(this);
	}
}
