package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * Model year held as a string, plus its numeric identifier.
 */
public class ModelYear {
	@SerializedName("year")
	public String year;
	@SerializedName("identifier")
	public int identifier;
}
