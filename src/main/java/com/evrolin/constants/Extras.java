/*
 * String key constants used across the program to store and read values under one shared spelling,
 * so writer and reader must both use these constants.
 */
package com.evrolin.constants;

public class Extras {

	/**
	 * This value is the mixed-case "Title"; every other key here equals its constant name.
	 */
	public final static String TITLE = "Title";
	public final static String VEHICLE_VIN = "VEHICLE_VIN";
	public final static String VEHICLE_ID = "VEHICLE_ID";	
	public final static String IMAGE_IDS = "IMAGE_IDS";	
	public final static String DESCRIPTION = "DESCRIPTION";
	public final static String SELECT_ALL = "SELECT_ALL";
	public final static String FOLDER = "FOLDER";
	public final static String VEHICLE_IMAGES = "VEHICLE_IMAGES";
	public final static String SELECTED_POSITION = "SELECTED_POSITION";
	public final static String QUICK_ADD = "QUICK_ADD";
	public final static String ADD_IMAGE = "ADD_IMAGE";
	public final static String LAUNCH_IMAGEMANAGEMENT = "LAUNCH_IMAGEMANAGEMENT";
	public final static String SPLASH = "SPLASH";	
}
