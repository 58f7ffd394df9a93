package com.evrolin.api.decodedvin.dom;

/**
 * Payment term name and id; without SerializedName, JSON keys must match the field names.
 */
public class PaymentTerm {
	public String name;
	public int identifier;
}
