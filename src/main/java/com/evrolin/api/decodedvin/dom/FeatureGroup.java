package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Named group of features; the list starts empty, so it can be iterated even when the JSON has no
 * features key.
 */
public class FeatureGroup {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier; 
	@SerializedName("features")
	public ArrayList<Feature> features = new ArrayList<Feature>(); 
}
