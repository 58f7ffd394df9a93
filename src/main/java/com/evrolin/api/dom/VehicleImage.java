/*
 * Image record Gson maps from JSON; field names match their JSON keys exactly, capital letters
 * included.
 */
package com.evrolin.api.dom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleImage implements Serializable {
	private static final long serialVersionUID = 4976543745243114435L;
	
	@SerializedName("ImageId")
	public long ImageId;
	@SerializedName("Order")
	public int Order;
	@SerializedName("VehicleId")
	public long VehicleId;
	@SerializedName("ImageUrl")
	public String ImageUrl = "";
}
