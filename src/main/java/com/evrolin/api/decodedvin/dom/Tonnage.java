package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * Tonnage name and id, one entry of a package's tonnage list.
 */
public class Tonnage {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
}
