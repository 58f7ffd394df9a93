/*
 * Lower-case string keys, each equal to its own field name, shared so values saved and restored
 * under them match.
 */
package com.evrolin.constants;

public class Serializables {
	public static final String fileNames = "fileNames";
	public static final String pageNum = "pageNum";
	public static final String params = "params";
	public static final String leads = "leads";
	public static final String vehicle = "vehicle";
	public static final String checkedImages = "checkedImages";
	
}
