/*
 * One inventory row read by Gson from JSON; its raw condition code is private and reaches callers
 * only as a word through condition().
 */
package com.evrolin.api.dom;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InventoryVehicle implements Serializable {
	private static final long serialVersionUID = -5634827942488395695L;
	
	@SerializedName("VehicleId")
	public long vehicleId;
	@SerializedName("Year")
	public int year;
	@SerializedName("Make")
	public String make = "";
	@SerializedName("Model")
	public String model = "";
	@SerializedName("Trim")
	public String trim = "";
	@SerializedName("Description")
	public String description = "";
	/**
	 * Numeric fields without initializers read as 0 when their key is absent.
	 */
	@SerializedName("Mileage")
	public int mileage;
	@SerializedName("StockNum")
	public String stockNum = "";
	@SerializedName("Price")
	public float price;
	@SerializedName("Sold")
	public boolean sold;
	@SerializedName("ViewCount")
	public int viewCount;
	@SerializedName("DateAdded")
	public String dateAdded = "";
	@SerializedName("ImageURL")
	public String imageURL = "";
	@SerializedName("Condition")
	private String condition = "";
	
	/**
	 * Maps the code case-insensitively: "n" or "N" gives "New", "U" gives "Used", "C" gives
	 * "Certified"; null, empty or any other code gives "".
	 */
	public String condition() {
		if (!TextUtils.isEmpty(condition)) {
			if (condition.equalsIgnoreCase("N"))
				return "New";
			if (condition.equalsIgnoreCase("U"))
				return "Used";
			if (condition.equalsIgnoreCase("C"))
				return "Certified";
		}
		return "";
	}
}
