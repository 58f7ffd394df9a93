/*
 * Input for UploaderThumbnailRetrivalTask: a context, the view to update, a MediaStore id, and a
 * path that is read for EXIF and matched against the view tag.
 */
package com.evrolin.tasks.dom;

import android.content.Context;
import android.widget.ImageView;

public class UploaderThumbnailRetrivalTaskParameters {
	public Context currentContext;
	public ImageView changeView;
	public int id;
	public String url;
}
