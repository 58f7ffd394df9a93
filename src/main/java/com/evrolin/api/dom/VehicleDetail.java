/*
 * Editable vehicle record: Gson reads JSON keys into private fields through @SerializedName, every
 * setter marks changesMade, and toJson builds an org.json object to send back. Field defaults of
 * -1 or "" survive for absent keys because the public no-arg constructor runs the field
 * initializers. The copy constructor clones a record, including its transient editing state, and
 * clears the flag, so a caller can edit the copy and later check isChangesMade. Transient fields
 * hold feature choices and option text, which neither Gson nor Java serialization writes.
 */
package com.evrolin.api.dom;

import android.text.TextUtils;
import android.util.SparseArray;

import com.evrolin.api.decodedvin.dom.Feature;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetail implements Serializable 
{
	private static final long serialVersionUID = 7548803226687143839L;
	
	/**
	 * Transient, so a record built by Gson or restored by Java deserialization starts with false;
	 * only setters, setChangesMade and the copy constructor touch it.
	 */
	private transient boolean changesMade = false;
	
	// -1 marks an unset value; toJson skips such fields
	@SerializedName("vehicleId")
	private long vehicleId = -1;
	@SerializedName("vin")
	private String vin = "";
	@SerializedName("price")
	private double price = -1;
	@SerializedName("mileage")
	private int mileage = -1;
	@SerializedName("modelYear")
	private int year = -1;
	@SerializedName("modelYearId")
	private int modelYearId = -1;
	@SerializedName("dcMakeId")
	private int makeId = -1;
	@SerializedName("make")
	private String make = "";
	@SerializedName("dcModelId")
	private int modelId = -1;
	@SerializedName("model")
	private String model = "";
	@SerializedName("bodyStyleId")
	private int bodyStyleId = -1;
	@SerializedName("exteriorColor")
	private String exteriorColor = "";
	@SerializedName("stockNumber")
	private String stockNum = "";
	@SerializedName("description")
	private String description = "";
	/**
	 * Held as a single string and always written by toJson as featureIds, even when empty.
	 */
	@SerializedName("featureIds")
	private String optionIds = "";
	@SerializedName("dcFuelTypeId")
	private int fuelTypeId = -1;
	@SerializedName("specialPrice")
	private double specialPrice = -1;
	@SerializedName("lotId")
	private int lotId = -1;
	@SerializedName("condition")
	private String condition = "";
	@SerializedName("conditionId")
	private int conditionId = -1;
	@SerializedName("displayVehicle")
	private boolean displayVehicle = true;
	@SerializedName("mpgCity")
	private int mpgCity = -1;
	@SerializedName("mpgHighway")
	private int mpgHighway = -1;
	@SerializedName("interiorColor")
	private String interiorColor = "";
	@SerializedName("fuelType")
	private String fuelType = "";
	@SerializedName("dcTransmissionId")
	private int transmissionId = -1;
	@SerializedName("transmission")
	private String transmission = "";
	/**
	 * Key spelled PriceWholesale with a capital P, unlike most other keys.
	 */
	@SerializedName("PriceWholesale")
	private double wholesaleCost = -1;
	@SerializedName("dealerCost")
	private double dealerCost = -1;
	@SerializedName("bodyStyle")
	private String bodyStyle = "";
	@SerializedName("dcEngineCylinderId")
	private int engineTypeId = -1;
	@SerializedName("engineCylinder")
	private String engine = "";
	@SerializedName("engineDescription")
	private String engineDescription = "";
	@SerializedName("dcPackageId")
	private int packageId = -1;
	@SerializedName("package")
	private String packageName = "";
	@SerializedName("driveTrainId")
	private int driveTrainId = -1;
	@SerializedName("engineAspirationId")
	private int engineAspirationId = -1;
	@SerializedName("engineSizeId")
	private int engineSizeId = -1;
	/**
	 * Key starts with a capital T; toJson writes the same spelling.
	 */
	@SerializedName("TonnageId")
	private int tonnageId = -1;
	/**
	 * isSpecial is the JSON key; the getter and setter call it websiteSpecial.
	 */
	@SerializedName("isSpecial")
	private boolean websiteSpecial;
	@SerializedName("sold")
	private boolean sold;
	
	/**
	 * Editing state kept only in memory: transient fields are skipped by Gson and by Java
	 * serialization, and after Java deserialization these three hold null because field
	 * initializers do not run then.
	 */
	private transient String optionText = "";
	private transient Feature[] featureSkeleton = null;
	/**
	 * Maps a feature id to its name; SparseArray keeps keys sorted, and a put on an existing id
	 * replaces its name.
	 */
	private transient SparseArray<String> selectedFeatures = new SparseArray<String>();
	
	/**
	 * Gson uses this constructor, so every field keeps its -1, "" or true default until a matching
	 * key overrides it.
	 */
	public VehicleDetail() {
		
	}
	
	/**
	 * Copies every field by direct assignment, so no setter runs and the flag is not raised along
	 * the way.
	 */
	public VehicleDetail(VehicleDetail origin) {
		vehicleId = origin.vehicleId;	
		vin = origin.vin;	
		price = origin.price;	
		mileage = origin.mileage;	
		year = origin.year;	
		modelYearId = origin.modelYearId;	
		makeId = origin.makeId;	
		make = origin.make;	
		modelId = origin.modelId;	
		model = origin.model;	
		bodyStyleId = origin.bodyStyleId;	
		exteriorColor = origin.exteriorColor;	
		stockNum = origin.stockNum;	
		description = origin.description;	
		optionIds = origin.optionIds;	
		fuelTypeId = origin.fuelTypeId;	
		websiteSpecial = origin.websiteSpecial;	
		specialPrice = origin.specialPrice;	
		lotId = origin.lotId;	
		condition = origin.condition;	
		conditionId = origin.conditionId;	
		sold = origin.sold;	
		displayVehicle = origin.displayVehicle;	
		mpgCity = origin.mpgCity;	
		mpgHighway = origin.mpgHighway;	
		interiorColor = origin.interiorColor;	
		fuelType = origin.fuelType;	
		transmissionId = origin.transmissionId;	
		transmission = origin.transmission;	
		wholesaleCost = origin.wholesaleCost;	
		dealerCost = origin.dealerCost;	
		bodyStyle = origin.bodyStyle;	
		engineTypeId = origin.engineTypeId;	
		engine = origin.engine;	
		engineDescription = origin.engineDescription;	
		packageId = origin.packageId;	
		packageName = origin.packageName;	
		driveTrainId = origin.driveTrainId;	
		engineAspirationId = origin.engineAspirationId;	
		engineSizeId = origin.engineSizeId;	
		tonnageId = origin.tonnageId;
		
		optionText = origin.optionText;
		packageName = origin.packageName;
		// The feature array is a new array holding the same Feature objects; a null or empty
		// source leaves featureSkeleton null.
		if (origin.featureSkeleton != null && origin.featureSkeleton.length > 0) {
			featureSkeleton = new Feature[origin.featureSkeleton.length];
			for (int i=0; i<origin.featureSkeleton.length; i++)
				featureSkeleton[i] = origin.featureSkeleton[i];
		}
		// Entries go into this instance's own SparseArray, so later adds or clears on the copy do
		// not reach the origin; the null check covers an origin restored by Java deserialization.
		if (origin.selectedFeatures != null && origin.selectedFeatures.size() > 0) {
			for (int i=0; i<origin.selectedFeatures.size(); i++) {
				int key = origin.selectedFeatures.keyAt(i);
				selectedFeatures.put(key, origin.selectedFeatures.get(key));
			}
		}
		
		// Starts unmodified, so only edits made after copying show up in isChangesMade.
		changesMade = false;
	}

	/**
	 * True after any setter call since construction or the last setChangesMade(false); setting a
	 * field to its current value still counts.
	 */
	public boolean isChangesMade() {
		return changesMade;
	}

	/**
	 * Lets a caller clear the flag or raise it without changing a field.
	 */
	public void setChangesMade(boolean isChanged) {
		changesMade = isChanged;
	}

	public long getVehicleId() {
		return vehicleId;
	}

	/**
	 * Every setter follows this pattern: store the value, then raise changesMade; none validates
	 * its argument.
	 */
	public void setVehicleId(long vehicleId) {
		this.vehicleId = vehicleId;
		changesMade = true;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
		changesMade = true;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * Passing -1 makes toJson omit price, while 0 is still written.
	 */
	public void setPrice(double price) {
		this.price = price;
		changesMade = true;
	}

	public int getMileage() {
		return mileage;
	}

	public void setMileage(int mileage) {
		this.mileage = mileage;
		changesMade = true;
	}

	public int getYear() {
		return year;
	}

	/**
	 * Serialized under modelYear, the same key Gson reads.
	 */
	public void setYear(int year) {
		this.year = year;
		changesMade = true;
	}

	public int getModelYearId() {
		return modelYearId;
	}

	public void setModelYearId(int modelYearId) {
		this.modelYearId = modelYearId;
		changesMade = true;
	}

	public int getMakeId() {
		return makeId;
	}

	public void setMakeId(int makeId) {
		this.makeId = makeId;
		changesMade = true;
	}
	
	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
		changesMade = true;
	}

	public int getModelId() {
		return modelId;
	}

	public void setModelId(int modelId) {
		this.modelId = modelId;
		changesMade = true;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
		changesMade = true;
	}

	public int getBodyStyleId() {
		return bodyStyleId;
	}

	public void setBodyStyleId(int bodyStyleId) {
		this.bodyStyleId = bodyStyleId;
		changesMade = true;
	}

	public String getExteriorColor() {
		return exteriorColor;
	}

	public void setExteriorColor(String exteriorColor) {
		this.exteriorColor = exteriorColor;
		changesMade = true;
	}

	public String getStockNum() {
		return stockNum;
	}

	/**
	 * Sent as stockNumber, not stockNum.
	 */
	public void setStockNum(String stockNum) {
		this.stockNum = stockNum;
		changesMade = true;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		changesMade = true;
	}

	public String getOptionIds() {
		return optionIds;
	}

	/**
	 * Expected as one string of ids; toJson passes it through unchanged as featureIds, and a null
	 * value leaves the key out because org.json's put removes a name given null.
	 */
	public void setOptionIds(String optionIds) {
		this.optionIds = optionIds;
		changesMade = true;
	}

	public int getFuelTypeId() {
		return fuelTypeId;
	}

	public void setFuelTypeId(int fuelTypeId) {
		this.fuelTypeId = fuelTypeId;
		changesMade = true;
	}

	public boolean isWebsiteSpecial() {
		return websiteSpecial;
	}

	public void setWebsiteSpecial(boolean websiteSpecial) {
		this.websiteSpecial = websiteSpecial;
		changesMade = true;
	}

	public double getSpecialPrice() {
		return specialPrice;
	}

	/**
	 * As with price, -1 leaves the special price out of toJson; this does not change isSpecial.
	 */
	public void setSpecialPrice(double specialPrice) {
		this.specialPrice = specialPrice;
		changesMade = true;
	}

	public int getLotId() {
		return lotId;
	}

	public void setLotId(int lotId) {
		this.lotId = lotId;
		changesMade = true;
	}

	public String getCondition() {
		return condition;
	}

	/**
	 * Stores the raw condition string as given; unlike InventoryVehicle, nothing here maps codes
	 * to words.
	 */
	public void setCondition(String condition) {
		this.condition = condition;
		changesMade = true;
	}
	
	public int getConditionId() {
		return conditionId;
	}

	public void setConditionId(int conditionId) {
		this.conditionId = conditionId;
		changesMade = true;
	}

	public boolean isSold() {
		return sold;
	}

	public void setSold(boolean sold) {
		this.sold = sold;
		changesMade = true;
	}

	public boolean isDisplayVehicle() {
		return displayVehicle;
	}

	public void setDisplayVehicle(boolean displayVehicle) {
		this.displayVehicle = displayVehicle;
		changesMade = true;
	}

	public int getMpgCity() {
		return mpgCity;
	}

	public void setMpgCity(int mpgCity) {
		this.mpgCity = mpgCity;
		changesMade = true;
	}

	public int getMpgHighway() {
		return mpgHighway;
	}

	public void setMpgHighway(int mpgHighway) {
		this.mpgHighway = mpgHighway;
		changesMade = true;
	}

	public String getInteriorColor() {
		return interiorColor;
	}

	public void setInteriorColor(String interiorColor) {
		this.interiorColor = interiorColor;
		changesMade = true;
	}

	public String getFuelType() {
		return fuelType;
	}

	public void setFuelType(String fuelType) {
		this.fuelType = fuelType;
		changesMade = true;
	}

	public int getTransmissionId() {
		return transmissionId;
	}

	public void setTransmissionId(int transmissionId) {
		this.transmissionId = transmissionId;
		changesMade = true;
	}

	public String getTransmission() {
		return transmission;
	}

	public void setTransmission(String transmission) {
		this.transmission = transmission;
		changesMade = true;
	}

	public double getWholesaleCost() {
		return wholesaleCost;
	}

	/**
	 * Written under PriceWholesale; -1 omits it.
	 */
	public void setWholesaleCost(double wholesaleCost) {
		this.wholesaleCost = wholesaleCost;
		changesMade = true;
	}

	public double getDealerCost() {
		return dealerCost;
	}

	public void setDealerCost(double dealerCost) {
		this.dealerCost = dealerCost;
		changesMade = true;
	}

	public String getBodyStyle() {
		return bodyStyle;
	}

	public void setBodyStyle(String bodyStyle) {
		this.bodyStyle = bodyStyle;
		changesMade = true;
	}

	public int getEngineTypeId() {
		return engineTypeId;
	}

	public void setEngineTypeId(int engineTypeId) {
		this.engineTypeId = engineTypeId;
		changesMade = true;
	}

	public String getEngine() {
		return engine;
	}

	/**
	 * Sent as engineCylinder; engineTypeId pairs with it as dcEngineCylinderId.
	 */
	public void setEngine(String engine) {
		this.engine = engine;
		changesMade = true;
	}

	public String getEngineDescription() {
		return engineDescription;
	}

	public void setEngineDescription(String engineDescription) {
		this.engineDescription = engineDescription;
		changesMade = true;
	}

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
		changesMade = true;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
		changesMade = true;
	}

	public int getDriveTrainId() {
		return driveTrainId;
	}

	public void setDriveTrainId(int driveTrainId) {
		this.driveTrainId = driveTrainId;
		changesMade = true;
	}

	public int getEngineAspirationId() {
		return engineAspirationId;
	}

	public void setEngineAspirationId(int engineAspirationId) {
		this.engineAspirationId = engineAspirationId;
		changesMade = true;
	}

	public int getEngineSizeId() {
		return engineSizeId;
	}

	public void setEngineSizeId(int engineSizeId) {
		this.engineSizeId = engineSizeId;
		changesMade = true;
	}

	public int getTonnageId() {
		return tonnageId;
	}

	public void setTonnageId(int tonnageId) {
		this.tonnageId = tonnageId;
		changesMade = true;
	}

	public String getOptionText() {
		return optionText;
	}

	/**
	 * Transient, so never serialized, yet it still raises changesMade.
	 */
	public void setOptionText(String optionText) {
		this.optionText = optionText;
		changesMade = true;
	}
	
	public Feature[] getFeatureSkeleton() {
		return featureSkeleton;
	}

	/**
	 * Stores the caller's array itself, not a copy; the copy constructor is where the array gets
	 * duplicated.
	 */
	public void setFeatureSkeleton(Feature[] featureSkeleton) {
		this.featureSkeleton = featureSkeleton;
		changesMade = true;
	}
	
	/**
	 * Returns the live map, so changes made through it do not raise changesMade.
	 */
	public SparseArray<String> getSelectedFeatures() {
		return selectedFeatures;
	}

	/**
	 * Replaces the map with the caller's instance, which this record then shares.
	 */
	public void setSelectedFeatures(SparseArray<String> selectedFeatures) {
		this.selectedFeatures = selectedFeatures;
		changesMade = true;
	}
	
	/**
	 * Unlike the setters, adding an entry leaves changesMade untouched; an existing id has its
	 * name replaced.
	 */
	public void addSelectedFeature(int id, String name) {
		selectedFeatures.put(id, name);
	}
	
	/**
	 * Empties the map in place without raising changesMade.
	 */
	public void clearSelectedFeatures() {
		selectedFeatures.clear();
	}

	/**
	 * Builds a fresh JSONObject on each call, adding keys in the order of the list below and
	 * skipping unset ones: -1 for numbers, null or empty for strings. Example: a record with price
	 * 15000, mileage -1 and vin "" yields a price key but no mileage or vin key.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject vehicleObject = new JSONObject();
		
		/*
		 	PriceWholesale
			interiorColor
			model
			dcTransmissionId
			vehicleId
			package
			exteriorColor
			dcMakeId
			featureIds
			dcEngineCylinderId
			displayVehicle
			dealerCost
			description
			modelYear
			lotId
			vin
			mpgCity
			sold
			bodyStyle
			engineDescription
			mileage
			engineAspirationId
			specialPrice
			condition
			driveTrainId
			mpgHighway
			TonnageId
			isSpecial
			dcPackageId
			transmission
			conditionId
			dcModelId
			price
			dcFuelTypeId
			fuelType
			stockNumber
			engineCylinder
			bodyStyleId
			engineSizeId
			modelYearId
			make
		 */

		if (wholesaleCost != -1)
			vehicleObject.put("PriceWholesale", wholesaleCost);
		// TextUtils.isEmpty treats null and "" alike, so a null string field is skipped rather
		// than written.
		if (!TextUtils.isEmpty(interiorColor))
			vehicleObject.put("interiorColor", interiorColor);
		if (!TextUtils.isEmpty(model))
			vehicleObject.put("model", model);
		if (transmissionId != -1)
			vehicleObject.put("dcTransmissionId", transmissionId);
		if (vehicleId != -1)
			vehicleObject.put("vehicleId", vehicleId);
		if (!TextUtils.isEmpty(packageName))
			vehicleObject.put("package", packageName);
		if (!TextUtils.isEmpty(exteriorColor))
			vehicleObject.put("exteriorColor", exteriorColor);
		if (makeId != -1)
			vehicleObject.put("dcMakeId", makeId);
		// No guard here, so featureIds is present even when empty.
		vehicleObject.put("featureIds", optionIds);
		if (engineTypeId != -1)
			vehicleObject.put("dcEngineCylinderId", engineTypeId);
		// Booleans have no unset value, so displayVehicle, sold and isSpecial are always written.
		vehicleObject.put("displayVehicle", displayVehicle);
		if (dealerCost != -1)
			vehicleObject.put("dealerCost", dealerCost);
		if (!TextUtils.isEmpty(description))
			vehicleObject.put("description", description);
		if (year != -1)
			vehicleObject.put("modelYear", year);
		if (lotId != -1)
			vehicleObject.put("lotId", lotId);
		if (!TextUtils.isEmpty(vin))
			vehicleObject.put("vin", vin);
		if (mpgCity != -1)
			vehicleObject.put("mpgCity", mpgCity);
		vehicleObject.put("sold", sold);
		if (!TextUtils.isEmpty(bodyStyle))
			vehicleObject.put("bodyStyle", bodyStyle);
		if (!TextUtils.isEmpty(engineDescription))
			vehicleObject.put("engineDescription", engineDescription);
		if (mileage != -1)
			vehicleObject.put("mileage", mileage);
		if (engineAspirationId != -1)
			vehicleObject.put("engineAspirationId", engineAspirationId);
		// Doubles are compared to -1 exactly, so only a value of exactly -1.0 is omitted; -0.5 or
		// 0 is sent.
		if (specialPrice != -1)
			vehicleObject.put("specialPrice", specialPrice);
		if (!TextUtils.isEmpty(condition))
			vehicleObject.put("condition", condition);
		if (driveTrainId != -1)
			vehicleObject.put("driveTrainId", driveTrainId);
		if (mpgHighway != -1)
			vehicleObject.put("mpgHighway", mpgHighway);
		if (tonnageId != -1)
			vehicleObject.put("TonnageId", tonnageId);
		vehicleObject.put("isSpecial", websiteSpecial);
		if (packageId != -1)
			vehicleObject.put("dcPackageId", packageId);
		if (!TextUtils.isEmpty(transmission))
			vehicleObject.put("transmission", transmission);
		if (conditionId != -1)
			vehicleObject.put("conditionId", conditionId);
		if (modelId != -1)
			vehicleObject.put("dcModelId", modelId);
		// An unset price of -1 drops the key entirely rather than sending a negative price.
		if (price != -1)
			vehicleObject.put("price", price);
		if (fuelTypeId != -1)
			vehicleObject.put("dcFuelTypeId", fuelTypeId);
		if (!TextUtils.isEmpty(fuelType))
			vehicleObject.put("fuelType", fuelType);
		if (!TextUtils.isEmpty(stockNum))
			vehicleObject.put("stockNumber", stockNum);
		if (!TextUtils.isEmpty(engine))
			vehicleObject.put("engineCylinder", engine);
		if (bodyStyleId != -1)
			vehicleObject.put("bodyStyleId", bodyStyleId);
		if (engineSizeId != -1)
			vehicleObject.put("engineSizeId", engineSizeId);
		if (modelYearId != -1)
			vehicleObject.put("modelYearId", modelYearId);
		if (!TextUtils.isEmpty(make))
			vehicleObject.put("make", make);
		
		// The caller owns the returned object; put throws JSONException for a NaN or infinite
		// price or cost, and that exception propagates out of toJson.
		return vehicleObject;
	}
}
