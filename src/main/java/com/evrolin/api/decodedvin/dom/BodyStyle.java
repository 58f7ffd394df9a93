/*
 * Body style as Gson reads it, with sub-type id and name; the group object is preallocated, so it
 * is non-null when the JSON omits that key.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class BodyStyle {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
	@SerializedName("bodyStyleSubTypeId")
	public int bodyStyleSubTypeId;
	@SerializedName("bodyStyleSubTypeName")
	public String bodyStyleSubTypeName;
	@SerializedName("bodyStyleGroup")
	public BodyStyleGroup bodyStyleGroup = new BodyStyleGroup();
}
