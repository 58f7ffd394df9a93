/*
 * Dealer details that Gson fills from the JSON keys named in @SerializedName, plus four local
 * preference flags.
 */
package com.evrolin.api.dom;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealerProfile implements Serializable {
	private static final long serialVersionUID = -1669275635429326462L;
	
	/**
	 * Strings default to empty, so an absent key leaves "" rather than null.
	 */
	@SerializedName("Username")
	public String username = "";
	@SerializedName("CompanyName")
	public String companyName = "";
	@SerializedName("CompanyText")
	public String companyText = "";
	@SerializedName("FirstName")
	public String firstName = "";
	@SerializedName("LastName")
	public String lastName = "";
	@SerializedName("Address1")
	public String address1 = "";
	@SerializedName("Address2")
	public String address2 = "";
	@SerializedName("City")
	public String city = "";
	@SerializedName("State")
	public String state = "";
	@SerializedName("Zip")
	public String zip = "";
	@SerializedName("Phone")
	public String phone = "";
	@SerializedName("Fax")
	public String fax = "";
	@SerializedName("WebsiteUrl")
	public String websiteUrl = "";
	@SerializedName("TechnicalEmail")
	public String technicalEmail = "";
	@SerializedName("MarqueeText")
	public String marqueeText = "";
	@SerializedName("LoanAppUrl")
	public String loanAppUrl = "";
	/**
	 * No initializer, so order is 0 when the key is absent.
	 */
	@SerializedName("Order")
	public int order;
	
	public boolean saveImagesToPhone = true;
	public boolean defaultMileageZero = false;
	public boolean defaultPriceZero = false;
	public boolean expandableListDefaultOpen = true;
}
