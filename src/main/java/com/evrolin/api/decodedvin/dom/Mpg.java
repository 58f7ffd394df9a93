package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * City, highway and combined figures; each is 0 when its key is absent.
 */
public class Mpg {
	@SerializedName("combined")
	public int combined;
	@SerializedName("city")
	public int city;
	@SerializedName("highway")
	public int highway;
}
