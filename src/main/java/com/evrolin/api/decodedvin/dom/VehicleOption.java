package com.evrolin.api.decodedvin.dom;

/**
 * Holds a single option name; with no SerializedName, the JSON key must match the field name.
 */
public class VehicleOption {
	public String optionName;

}
