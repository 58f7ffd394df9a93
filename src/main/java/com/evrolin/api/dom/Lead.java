/*
 * Contact request record filled by Gson, linked to a vehicle through vehicleId and carrying that
 * vehicle's label and stock number as strings.
 */
package com.evrolin.api.dom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Lead implements Serializable {
	private static final long serialVersionUID = 5573282829503988355L;
	
	@SerializedName("LeadId")
	public long leadId;
	@SerializedName("Name")
	public String name = "";
	@SerializedName("Phone")
	public String phone = "";
	@SerializedName("Email")
	public String email = "";
	@SerializedName("VehicleId")
	public long vehicleId;
	@SerializedName("IsRead")
	public boolean isRead;
	/**
	 * Date kept as the raw JSON string; nothing here parses it.
	 */
	@SerializedName("DateEntered")
	public String dateEntered = "";
	@SerializedName("Comments")
	public String comments = "";
	@SerializedName("Vehicle")
	public String vehicle = "";
	@SerializedName("StockNum")
	public String stockNum = "";
}
