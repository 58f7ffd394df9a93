/*
 * Holds the string pieces for building service request paths: two base hosts, controller paths and
 * action segments. The debug host uses plain http on port 8000, and the live host names port 443,
 * the https default, explicitly. Controller paths begin with a slash, and only the OAuth one also
 * ends with one. So "/OAuth2/" plus OAuth_Token gives "/OAuth2/Token", while the others need a
 * separator, as in "/api/Vehicle" + "/" + "Details". Action names carry no slash at either end,
 * though some contain inner ones.
 */
package com.evrolin.api;

public class Urls {
	//debug url
	public static final String DEBUG_BASE_URL = "http://mobiletesting01.dealer-test.example:8000";
	//live url
	public static final String LIVE_BASE_URL = "https://api.dealer-service.example:443";
	//used for getting the Android version number.
	public static final String Application_Version = "GetAndroidVersion";
	//controller references
	public static final String Controller_OAuth = "/OAuth2/";
	public static final String Controller_Application = "/api/Application";
	public static final String Controller_Dealer = "/api/Dealer";
	public static final String Controller_Vehicle = "/api/Vehicle";
	public static final String Controller_List = "/api/List";
	public static final String Controller_Leads = "/api/Leads";
	/**
	 * A full path rather than a controller prefix: adding "/" and Push_Android gives
	 * "/api/Dealer/Push/Register/Android", the same path as Controller_Dealer + "/" + Dealer_Push.
	 */
	public static final String Controller_Push = "/api/Dealer/Push/Register";
	//OAuth urls
	public static final String OAuth_Token = "Token";
	//Dealer urls
	public static final String Dealer_Profile = "Profile";
	public static final String Dealer_MakeModelFilterNew = "MakeModelFilterNew";
	public static final String Dealer_Inventory = "Inventory";
	public static final String Dealer_RefreshDates = "RefreshDates";
	public static final String Dealer_Push = "Push/Register/Android";
	//push for devices
	public static final String Push_Android = "Android";
	//Vehicle Urls
	public static final String Vehicle_Delete = "Delete";
	public static final String Vehicle_Details = "Details";
	/**
	 * Carries two segments, so appending it adds both "Save" and "True" to the path.
	 */
	public static final String Vehicle_Save = "Save/True";
	public static final String Vehicle_Update = "Update";
	public static final String Vehicle_DeleteImage = "DeleteImage";
	public static final String Vehicle_ReorderImages = "ReorderImages";
	public static final String Vehicle_UploadImage = "UploadImage";
	public static final String Vehicle_Images = "Images";
	public static final String Vehicle_DecodedVehicleByVin = "DecodedVehicleByVin";
	public static final String Vehicle_DecodedVehicleByYearMakeModelTrim = "DecodedVehicleByYearMakeModelTrim";
	//List Urls
	public static final String List_BodyStyles = "BodyStyles";
	public static final String List_Transmissions = "Transmissions";
	public static final String List_ModelYear = "ModelYear";
	public static final String List_Features = "Features";
	public static final String List_Packages = "Packages";
	public static final String List_ExteriorColors = "ExteriorColors";
	public static final String List_InteriorColors = "InteriorColors";
	public static final String List_FuelTypes = "FuelTypes";
	public static final String List_Lots = "Lots";
	public static final String List_MakeModels = "MakeModels";
	public static final String List_Makes = "Makes";
	public static final String List_Models = "Models";
	public static final String List_EngineCylinders = "EngineCylinders";
	public static final String List_Options = "Options";
	public static final String List_DefaultOptions = "DefaultOptions";
	//Leads Urls
	public static final String Leads_List = "List";
	/**
	 * Same text as Vehicle_Delete; only the controller it follows tells the two requests apart.
	 */
	public static final String Leads_Delete = "Delete";
	public static final String Leads_MarkAsRead = "MarkAsRead";

	
}
