package com.evrolin.api.decodedvin.dom;

import com.fentetec.gson.annotations.SerializedName;

/**
 * Size label printed first by Engine.toString.
 */
public class EngineSize {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
}
