/*
 * Gathers VIN decoding results; with no SerializedName tags, Gson matches JSON keys to the field
 * names exactly, and every field but vin starts non-null.
 */
package com.evrolin.api.decodedvin.dom;

import java.util.ArrayList;

public class DecodedVin {
	public ArrayList<BodyStyle> bodyStyles = new ArrayList<BodyStyle>();
	public Make make = new Make();
	public ArrayList<Model> models = new ArrayList<Model>();
	public ModelYear modelYear = new ModelYear();
	public ArrayList<String> vinPatterns = new ArrayList<String>();
	public String vin;
}
