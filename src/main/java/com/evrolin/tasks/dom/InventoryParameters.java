/*
 * Serializable inventory query options that Gson maps to JSON through the SerializedName keys,
 * defaulting to page 1 of 30 items ordered by DateAdded descending.
 */
package com.evrolin.tasks.dom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InventoryParameters implements Serializable {
	
	@SerializedName("make")
	public String make = "";
	
	@SerializedName("model")
	public String model = "";
	
	/**
	 * The Java field trim is read and written under the JSON key packageName, so renaming the
	 * field leaves the wire name unchanged.
	 */
	@SerializedName("packageName")
	public String trim = "";
	
	/**
	 * The default year is -1, while the string filters default to empty.
	 */
	@SerializedName("year")
	public int year = -1;
	
	@SerializedName("page")
	public int page = 1;
	
	@SerializedName("perPage")
	public int perPage = 30;
	
	@SerializedName("orderBy")
	public String orderBy = "DateAdded";
	
	@SerializedName("descending")
	public boolean descending = true;
	
	@SerializedName("searchString")
	public String searchString = "";
	
	@SerializedName("updatePageNum")
	public boolean updatePageNum = false;
	
	@SerializedName("condition")
	public String condition = "";
	
	@SerializedName("availability")
	public String availability = "";
}
