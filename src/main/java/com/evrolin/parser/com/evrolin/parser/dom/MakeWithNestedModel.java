/*
 * Holds one make's identifier, name and list of models, mapped by Gson to the JSON keys
 * identifier, name and models.
 */
package com.evrolin.parser.com.evrolin.parser.dom;

import com.evrolin.api.decodedvin.dom.Model;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MakeWithNestedModel {
	@SerializedName("identifier")
	public int identifier;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("models")
	public ArrayList<Model> models;
	
	public MakeWithNestedModel(int makeId, String makeName) {
		this.models = new ArrayList<Model>();
		this.identifier = makeId;
		this.name = makeName;
	}
}
