/*
 * Groups an Activity with url, destination, title and description strings for one task call.
 */
package com.evrolin.tasks.dom;

import android.app.Activity;

public class SaveImageToGalleryTaskParameters {
	public Activity activity;
	public String url;
	public String destination;
	public String title;
	public String description;
}
