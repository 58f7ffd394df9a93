/*
 * Drivetrain name and numeric identifier, one entry of a package's drivetrain list.
 */
package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

public class Drivetrain {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
}
