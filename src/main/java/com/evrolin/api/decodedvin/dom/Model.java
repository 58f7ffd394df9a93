package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model with its packages. The no-argument constructor sets the name to empty and the id to -1 but
 * leaves makeIdentifier at 0 and makeName null. Both constructors get an empty packages list from
 * its initializer.
 */
public class Model {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
	@SerializedName("makeIdentifier")
	public int makeIdentifier;
	@SerializedName("makeName")
	public String makeName;
	@SerializedName("packages")
	public ArrayList<VehiclePackage> packages = new ArrayList<VehiclePackage>();
	
	public Model(){
		name = "";
		identifier = -1;
	}
	
	public Model(int modelId, String modelName){
		identifier = modelId;
		name = modelName;
	}
	
}
