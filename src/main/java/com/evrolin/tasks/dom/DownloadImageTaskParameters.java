/*
 * Groups a context, a target view, a url, a scaling flag and a destination into one argument;
 * DownloadImageTaskManager matches dismissals by url.
 */
package com.evrolin.tasks.dom;

import android.content.Context;
import android.widget.ImageView;

public class DownloadImageTaskParameters {
	public Context uiContext;
	public ImageView view;
	public String url;
	public boolean scaleImage;
	public String destination;
}
