/*
 * Aspiration entry; Engine's toString turns codes such as T or SC into words.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class EngineAspiration {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
}
