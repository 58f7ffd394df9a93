package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * One feature as Gson reads it; the two group keys are capitalised while the others are lowercase,
 * and key matching is case-sensitive.
 */
public class Feature {
	@SerializedName("FeatureGroupName")
	public String featureGroupName;
	@SerializedName("FeatureGroupIdentifier")
	public int featureGroupIdentifier; 
	@SerializedName("identifier")
	public int identifier; 
	@SerializedName("name")
	public String name;
	@SerializedName("isStandard")
	public boolean isStandard;
}
