/*
 * Bundles a context, a target view, the requested width and height, a url, a file and a scaling
 * flag; LoadImageTaskManager matches dismissals by file.
 */
package com.evrolin.tasks.dom;

import android.content.Context;
import android.widget.ImageView;

public class LoadImageTaskParameters {
	public Context imageContext;
	public ImageView view;
	public int width;
	public int height;
	public String url;
	public String file;
	public boolean scaleImage;
}
