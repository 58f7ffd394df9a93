package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * Make id and name; the no-argument constructor, which Gson uses, sets the id to -1 and the name
 * to empty.
 */
public class Make {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
	
	public Make(int makeId, String makeName){
		identifier = makeId;
		name = makeName;
	}
	
	public Make(){
		identifier = -1;
		name = "";
	}
}
