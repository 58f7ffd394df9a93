/*
 * Lot entry Gson maps from JSON, with an int identifier and two name strings defaulting to empty.
 */
package com.evrolin.api.dom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Lot implements Serializable {
	private static final long serialVersionUID = 8742116468064698426L;
	
	@SerializedName("identifier")
	public int identifier;
	@SerializedName("name")
	public String name = "";
	@SerializedName("displayName")
	public String displayName = "";
}
