/*
 * Cylinder entry; Engine's toString prints this name between size and aspiration.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class EngineCylinder {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
}
