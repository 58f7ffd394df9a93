/*
 * Fuel type name and id, one entry of a package's fuel type list.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class FuelType {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
}
