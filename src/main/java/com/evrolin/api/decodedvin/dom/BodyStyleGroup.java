/*
 * Name and numeric identifier of the group a body style belongs to.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class BodyStyleGroup {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
}
