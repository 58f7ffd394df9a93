package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One trim package as Gson reads it, listing door counts, drivetrains, engines, feature groups,
 * fuel types, seating counts, tonnages and transmissions, plus one mpg record. Every list and the
 * mpg object are created by initializers, so missing keys give empty lists and zero mpg rather
 * than null.
 */
public class VehiclePackage {
	@SerializedName("name")
	public String name;
	@SerializedName("identifier")
	public int identifier;
	@SerializedName("doors")
	public ArrayList<Integer> doors = new ArrayList<Integer>();
	@SerializedName("drivetrains")
	public ArrayList<Drivetrain> drivetrains = new ArrayList<Drivetrain>();
	@SerializedName("engines")
	public ArrayList<Engine> engines = new ArrayList<Engine>();
	@SerializedName("featureGroups")
	public ArrayList<FeatureGroup> featureGroups = new ArrayList<FeatureGroup>();
	/**
	 * The JSON key fuelTypes fills the field spelled fueltypes, with a lowercase t.
	 */
	@SerializedName("fuelTypes")
	public ArrayList<FuelType> fueltypes = new ArrayList<FuelType>();		
	@SerializedName("maxSeating")
	public ArrayList<Integer> maxSeating = new ArrayList<Integer>();
	@SerializedName("mpg")
	public Mpg mpg = new Mpg();
	@SerializedName("standardSeating")
	public ArrayList<Integer> standardSeating = new ArrayList<Integer>();
	@SerializedName("tonnages")
	public ArrayList<Tonnage> tonnages = new ArrayList<Tonnage>();
	@SerializedName("transmissions")
	public ArrayList<Transmission> transmissions = new ArrayList<Transmission>();
	
}
