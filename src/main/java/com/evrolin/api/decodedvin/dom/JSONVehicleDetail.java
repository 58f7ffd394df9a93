/*
 * Vehicle record that Gson reads from capitalised JSON keys and that getVehicleDetail converts
 * into the app's VehicleDetail. Numeric fields default to -1 and text fields to an empty string,
 * and these stand for values the JSON left out. Gson runs these field initializers through the
 * implicit no-argument constructor. Several keys land in fields with other names, and the
 * conversion passes the values on as they are, markers included.
 */
package com.evrolin.api.decodedvin.dom;

import com.evrolin.api.dom.VehicleDetail;
import com.google.gson.annotations.SerializedName;

public class JSONVehicleDetail {
	@SerializedName("VehicleId")
	public long vehicleId = -1;
	@SerializedName("VIN")
	public String vin = "";
	/**
	 * Price and mileage are boxed types, so an explicit JSON null can leave them null instead of
	 * -1.
	 */
	@SerializedName("Price")
	public Double price = -1.0D;
	@SerializedName("Mileage")
	public Integer mileage = -1;
	@SerializedName("Year")
	public int year = -1;
	@SerializedName("ModelYearId")
	public int modelYearId = -1;
	@SerializedName("MakeId")
	public int makeId = -1;
	@SerializedName("Make")
	public String make = "";
	@SerializedName("ModelId")
	public int modelId = -1;
	@SerializedName("Model")
	public String model = "";
	@SerializedName("BodyStyleId")
	public int bodyStyleId = -1;
	@SerializedName("BodyStyle")
	public String bodyStyle = "";
	@SerializedName("Transmission")
	public String transmission = "";
	@SerializedName("ExteriorColor")
	public String exteriorColor = "";
	@SerializedName("InteriorColor")
	public String interiorColor = "";
	@SerializedName("StockNum")
	public String stockNum = "";
	@SerializedName("Description")
	public String description = "";
	/**
	 * The FeatureIds key fills optionIds, which holds all the ids as one string rather than a
	 * list.
	 */
	@SerializedName("FeatureIds")
	public String optionIds = "";
	@SerializedName("FuelTypeId")
	public int fuelTypeId = -1;
	@SerializedName("FuelType")
	public String fuelType = "";
	@SerializedName("SpecialPrice")
	public double specialPrice = -1.0D;
	@SerializedName("WebsiteSpecial")
	public boolean websiteSpecial = false;
	@SerializedName("DisplayOnCFS")
	public boolean displayOnCFS;
	@SerializedName("LotId")
	public int lotId = -1;
	@SerializedName("Condition")
	public String condition = "";
	@SerializedName("ConditionId")
	public int conditionId = -1;
	@SerializedName("Sold")
	public boolean sold;
	/**
	 * The only boolean that defaults to true, so a record lacking this key keeps displayVehicle
	 * true.
	 */
	@SerializedName("DisplayVehicle")
	public boolean displayVehicle = true;
	/**
	 * engine and engineText have no initializer, so they stay null when their keys are missing.
	 */
	@SerializedName("Engine")
	public String engine;
	@SerializedName("MPGCity")
	public int mpgCity = -1;
	@SerializedName("MPGHighway")
	public int mpgHighway = -1;
	@SerializedName("TransmissionId")
	public int transmissionId = -1;
	@SerializedName("EngineText")
	public String engineText;
	@SerializedName("WholesaleCost")
	public double wholesaleCost = -1.0D;
	@SerializedName("DealerCost")
	public double dealerCost = -1.0D;
	/**
	 * The EngineCylinderId key fills engineTypeId, which is later passed to setEngineTypeId.
	 */
	@SerializedName("EngineCylinderId")
	public int engineTypeId = -1;
	@SerializedName("PackageId")
	public int packageId = -1;
	/**
	 * The Trim key fills packageName.
	 */
	@SerializedName("Trim")
	public String packageName = "";
	
	
	/**
	 * Builds a new VehicleDetail on every call and copies the fields across through its setters;
	 * engineText goes to setEngineDescription. The change flag is set to false last, so the
	 * converted record starts marked as unchanged.
	 */
	public VehicleDetail getVehicleDetail(){
		VehicleDetail vd = new VehicleDetail();
		vd.setVehicleId(vehicleId);
		vd.setVin(vin);
		vd.setPrice(price);
		vd.setMileage(mileage);
		vd.setYear(year);
		vd.setModelYearId(modelYearId);
		vd.setMakeId(makeId);
		vd.setMake(make);
		vd.setModelId(modelId);
		vd.setModel(model);
		vd.setBodyStyleId(bodyStyleId);
		vd.setExteriorColor(exteriorColor);
		vd.setStockNum(stockNum);
		vd.setDescription(description);
		vd.setOptionIds(optionIds);
		vd.setFuelTypeId(fuelTypeId);
		vd.setWebsiteSpecial(websiteSpecial);
		vd.setSpecialPrice(specialPrice);
		vd.setLotId(lotId);
		vd.setCondition(condition);
		vd.setConditionId(conditionId);
		vd.setSold(sold);
		vd.setDisplayVehicle(displayVehicle);
		vd.setMpgCity(mpgCity);
		vd.setMpgHighway(mpgHighway);
		vd.setInteriorColor(interiorColor);
		vd.setFuelType(fuelType);
		vd.setTransmissionId(transmissionId);
		vd.setTransmission(transmission);
		vd.setWholesaleCost(wholesaleCost);
		vd.setDealerCost(dealerCost);
		vd.setBodyStyle(bodyStyle);
		vd.setEngineTypeId(engineTypeId);
		vd.setEngine(engine);
		vd.setEngineDescription(engineText);
		vd.setPackageId(packageId);
		vd.setPackageName(packageName);
		vd.setChangesMade(false);
		return vd;
	}
}
