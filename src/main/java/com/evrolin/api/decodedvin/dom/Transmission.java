package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * Transmission name and id, one entry of a package's transmission list.
 */
public class Transmission {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
}
