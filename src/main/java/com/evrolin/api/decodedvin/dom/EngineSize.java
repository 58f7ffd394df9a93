/*
 * Size entry; Engine's toString prints this name first in the engine text.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class EngineSize {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
}
