/*
 * Pairs a vehicle id with an image path in one task argument.
 */
package com.evrolin.tasks.dom;

public class UploadImageTaskParameters {
	public long vehicleId;
	public String imagePath;
}
