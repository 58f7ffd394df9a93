/*
 * Three distinct integer codes for gallery, pick and capture image results.
 */
package com.evrolin.constants;

public class ResultCodes {

	public static final int IMAGE_GALLERY = 0x1005;
	public static final int PICK_IMAGE = 0x1006;	
	public static final int CAPTURE_IMAGE = 0x1007;
}
