/*
 * Turns a decoded-VIN JSON response into a DecodedVin object graph: body styles, make, models with
 * their packages (doors, drivetrains, engines, feature groups, fuel types, seating, mpg, tonnages,
 * transmissions), model year, vin and VIN patterns. The constructor does all the work up front,
 * and the result is then read through the public field or getDecodedVin. Top-level sections are
 * optional, but inside a present section most keys are required. The first missing key or wrong
 * type stops the whole parse, and whatever was filled in before that point stays in the result.
 */
package com.evrolin.parser;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.decodedvin.dom.BodyStyle;
import com.evrolin.api.decodedvin.dom.DecodedVin;
import com.evrolin.api.decodedvin.dom.Drivetrain;
import com.evrolin.api.decodedvin.dom.Engine;
import com.evrolin.api.decodedvin.dom.Feature;
import com.evrolin.api.decodedvin.dom.FeatureGroup;
import com.evrolin.api.decodedvin.dom.FuelType;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.api.decodedvin.dom.Tonnage;
import com.evrolin.api.decodedvin.dom.Transmission;
import com.evrolin.api.decodedvin.dom.VehiclePackage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecodedVinParser {
    /**
     * Public and also returned by getDecodedVin, so both give the same instance. After a failed
     * parse it holds a partly filled or empty DecodedVin rather than null.
     */
    public DecodedVin decodedVin;

    //Public constructor for DecodedVin parser
    public DecodedVinParser(String jsonDecoded) {
        // Created before any parsing, so a caller always gets an object even when the text is not
        // valid JSON.
        decodedVin = new DecodedVin();
        try {
            // Only the JSONException from parsing the raw text reaches the catch below, because
            // parseResult catches every exception itself.
            parseResult(new JSONObject(jsonDecoded));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key names shared by every nested entity: make, model, package, engine part, feature, fuel
     * type, tonnage and transmission all carry an identifier and a name.
     */
    private static final String IDENTIFIER = "identifier";
    private static final String NAME = "name";

    /**
     * Reads the sections in a fixed order: body styles, make, models, model year, vin,
     * vinPatterns. Required values use getInt, getString and getJSONArray, which throw when a key
     * is missing or has the wrong type. Any such exception jumps to the single catch at the end,
     * so the sections after the failing one are never read.
     */
    private void parseResult(JSONObject jObject) throws JSONException {
        String bodyStyles = "bodyStyles";
        // The JSON key read is "bodyStylesGroups", and its value is one object, not an array.
        String bodyStyleGroups = "bodyStylesGroups";
        String bodyStyleSubTypes = "bodyStyleSubTypes";
        String make = "make";
        String models = "models";
        String packages = "packages";
        String doors = "doors";
        String drivetrains = "drivetrains";
        String engines = "engines";
        String aspiration = "aspiration";
        String cylinder = "cylinder";
        String size = "size";
        String featureGroups = "featureGroups";
        String features = "features";
        String isStandard = "isStandard";
        String fuelTypes = "fuelTypes";
        String maximumSeating = "maximumSeating";
        String mpg = "mpg";
        String mpg_city = "city";
        String mpg_highway = "highway";
        String mpg_combined = "combined";
        String standardSeating = "standardSeating";
        String tonnages = "tonnages";
        String transmissions = "transmissions";
        String modelYear = "modelYear";
        String vin = "vin";
        String vinPatterns = "vinPatterns";
        String year = "year";
        JSONArray innerArray;
        JSONObject innerObject;
        //Parse bodystyle
        try {
            if (jObject != null) {
                if (jObject.has(bodyStyles)) {
                    innerArray = jObject.getJSONArray(bodyStyles);
                    for (int i = 0; i < innerArray.length(); i++) {
                        innerObject = innerArray.getJSONObject(i);
                        BodyStyle bodyStyleObject = new BodyStyle();
                        // Identifier and name are required on each body style. If either is
                        // missing, the parse ends before this body style is added.
                        bodyStyleObject.identifier = innerObject.getInt(IDENTIFIER);
                        bodyStyleObject.name = innerObject.getString(NAME);
                        if (innerObject.has(bodyStyleGroups)) {
                            JSONObject groupObject = innerObject.getJSONObject(bodyStyleGroups);
                            // Writes into the bodyStyleGroup object that the new BodyStyle already
                            // holds. If that object is null, the NullPointerException is caught
                            // below like any other failure.
                            bodyStyleObject.bodyStyleGroup.identifier = groupObject.getInt(IDENTIFIER);
                            bodyStyleObject.bodyStyleGroup.name = groupObject.getString(NAME);
                        }
                        // Only the first subtype is read, and its identifier and name are each
                        // optional. For example, [{"identifier":3,"name":"A"},{"identifier":4}]
                        // gives subtype id 3 and name "A", and the second entry is ignored.
                        if (innerObject.has(bodyStyleSubTypes) && innerObject.getJSONArray(bodyStyleSubTypes).length() > 0) {
                            if (innerObject.getJSONArray(bodyStyleSubTypes).getJSONObject(0).has(IDENTIFIER))
                                bodyStyleObject.bodyStyleSubTypeId = innerObject.getJSONArray(bodyStyleSubTypes).getJSONObject(0).getInt(IDENTIFIER);
                            if (innerObject.getJSONArray(bodyStyleSubTypes).getJSONObject(0).has(NAME))
                                bodyStyleObject.bodyStyleSubTypeName = innerObject.getJSONArray(bodyStyleSubTypes).getJSONObject(0).getString(NAME);
                            //Need to make it loop through an array and add multiple subtypes
                            //If it has sub-type, go to it and grab values, then return to the main body
                        }
                        // Added only after all of its fields are read, so a body style that fails
                        // partway is never stored.
                        decodedVin.bodyStyles.add(bodyStyleObject);
                    }
                }
                //Parse Make
                if (jObject.has(make)) {
                    // The make must be filled before models are parsed, because each model copies
                    // the make's identifier and name from decodedVin.make.
                    innerObject = jObject.getJSONObject(make);
                    decodedVin.make.identifier = innerObject.getInt(IDENTIFIER);
                    decodedVin.make.name = innerObject.getString(NAME);
                }
                //Parse Models
                if (jObject.has(models)) {
                    JSONArray modelArray = jObject.getJSONArray(models);
                    for (int i = 0; i < modelArray.length(); i++) {
                        JSONObject modelObject = modelArray.getJSONObject(i);
                        Model currentModel = new Model();
                        // If the response has no make, each model gets whatever values
                        // decodedVin.make started with.
                        currentModel.makeIdentifier = decodedVin.make.identifier;
                        currentModel.makeName = decodedVin.make.name;
                        currentModel.identifier = modelObject.getInt(IDENTIFIER);
                        currentModel.name = modelObject.getString(NAME);
                        //Loop to get all the packages in the model
                        if (modelObject.has(packages)) {
                            // Each package is built in full and then added to the current model,
                            // so the model's package order follows the JSON array.
                            innerArray = modelObject.getJSONArray(packages);
                            if (innerArray != null) {
                                for (int p = 0; p < innerArray.length(); p++) {
                                    VehiclePackage pack = new VehiclePackage();
                                    innerObject = innerArray.getJSONObject(p);
                                    // Identifier and name are read before any optional list, and
                                    // both are required.
                                    pack.identifier = innerObject.getInt(IDENTIFIER);
                                    pack.name = innerObject.getString(NAME);
                                    if (innerObject != null) {
                                        //Parse doors for model
                                        if (innerObject.has(doors)) {
                                            JSONArray doorsArray = innerObject.getJSONArray(doors);
                                            for (int d = 0; d < doorsArray.length(); d++) {
                                                // Door counts are stored as plain ints in array
                                                // order. Duplicates are kept.
                                                pack.doors.add(doorsArray.getInt(d));
                                            }
                                        }
                                        //Parse drivetrains for model
                                        if (innerObject.has(drivetrains)) {
                                            JSONArray drivetrainArray = innerObject.getJSONArray(drivetrains);
                                            for (int d = 0; d < drivetrainArray.length(); d++) {
                                                Drivetrain currentDrivetrain = new Drivetrain();
                                                // Each drivetrain entry must be an object with
                                                // identifier and name.
                                                currentDrivetrain.identifier = drivetrainArray.getJSONObject(d).getInt(IDENTIFIER);
                                                currentDrivetrain.name = drivetrainArray.getJSONObject(d).getString(NAME);
                                                pack.drivetrains.add(currentDrivetrain);
                                            }
                                        }
                                        //Parse engines for model
                                        if (innerObject.has(engines)) {
                                            JSONArray engineArray = innerObject.getJSONArray(engines);
                                            //Each Engine has aspiration, cyclinder, and size
                                            //Can be more than 1
                                            for (int e = 0; e < engineArray.length(); e++) {
                                                Engine currentEngine = new Engine();
                                                // Each engine requires the aspiration, cylinder and
                                                // size objects, each with an identifier and a name.
                                                // One missing value ends the whole parse, and the
                                                // current package and model are not added.
                                                currentEngine.aspiration.identifier = engineArray.getJSONObject(e).getJSONObject(aspiration).getInt(IDENTIFIER);
                                                currentEngine.aspiration.name = engineArray.getJSONObject(e).getJSONObject(aspiration).getString(NAME);
                                                currentEngine.cylinder.identifier = engineArray.getJSONObject(e).getJSONObject(cylinder).getInt(IDENTIFIER);
                                                currentEngine.cylinder.name = engineArray.getJSONObject(e).getJSONObject(cylinder).getString(NAME);
                                                currentEngine.size.identifier = engineArray.getJSONObject(e).getJSONObject(size).getInt(IDENTIFIER);
                                                currentEngine.size.name = engineArray.getJSONObject(e).getJSONObject(size).getString(NAME);
                                                pack.engines.add(currentEngine);
                                            }
                                        }
                                        //Parse feature groups
                                        if (innerObject.has(featureGroups)) {
                                            JSONArray featureGroupArray = innerObject.getJSONArray(featureGroups);
                                            if (featureGroupArray != null) {
                                                for (int fa = 0; fa < featureGroupArray.length(); fa++) {
                                                    FeatureGroup current = new FeatureGroup();
                                                    JSONObject feature = featureGroupArray.getJSONObject(fa);
                                                    if (feature != null) {
                                                        // Every feature group must have a features array. A
                                                        // group without one throws and ends the parse.
                                                        JSONArray subFeature = feature.getJSONArray(features);
                                                        for (int scan = 0; scan < subFeature.length(); scan++) {
                                                            JSONObject currentJson = subFeature.getJSONObject(scan);
                                                            Feature currentFeature = new Feature();
                                                            currentFeature.identifier = currentJson.getInt(IDENTIFIER);
                                                            currentFeature.name = currentJson.getString(NAME);
                                                            // Unlike FeatureGroupParser, this reads isStandard,
                                                            // and it is required on every feature.
                                                            currentFeature.isStandard = currentJson.getBoolean(isStandard);
                                                            current.features.add(currentFeature);
                                                        }
                                                    }
                                                    // The group's own identifier and name are read after
                                                    // its features. A group with features but no
                                                    // identifier still fails, and it is never added.
                                                    current.identifier = feature.getInt(IDENTIFIER);
                                                    current.name = feature.getString(NAME);
                                                    pack.featureGroups.add(current);
                                                }
                                            }
                                        }
                                        //Parse fuel types
                                        if (innerObject.has(fuelTypes)) {
                                            JSONArray fuelTypeArray = innerObject.getJSONArray(fuelTypes);
                                            for (int b = 0; b < fuelTypeArray.length(); b++) {
                                                FuelType currentFuelType = new FuelType();
                                                // Each fuel type entry must be an object with
                                                // identifier and name.
                                                currentFuelType.identifier = fuelTypeArray.getJSONObject(b).getInt(IDENTIFIER);
                                                currentFuelType.name = fuelTypeArray.getJSONObject(b).getString(NAME);
                                                pack.fueltypes.add(currentFuelType);
                                            }
                                        }
                                        //Parse max seating
                                        if (innerObject.has(maximumSeating)) {
                                            JSONArray maximumSeatingArray = innerObject.getJSONArray(maximumSeating);
                                            for (int b = 0; b < maximumSeatingArray.length(); b++) {
                                                // Maximum seating values are kept in array order
                                                // with duplicates.
                                                pack.maxSeating.add(maximumSeatingArray.getInt(b));
                                            }
                                        }
                                        //Parse MPG
                                        if (innerObject.has(mpg)) {
                                            JSONObject mpgObject = innerObject.getJSONObject(mpg);
                                            // Each mpg figure is optional on its own. For example,
                                            // {"city":20} sets only pack.mpg.city to 20, and
                                            // highway and combined keep the values VehiclePackage
                                            // gave them.
                                            if (mpgObject.has(mpg_city))
                                                pack.mpg.city = mpgObject.getInt(mpg_city);
                                            if (mpgObject.has(mpg_highway))
                                                pack.mpg.highway = mpgObject.getInt(mpg_highway);
                                            if (mpgObject.has(mpg_combined))
                                                pack.mpg.combined = mpgObject.getInt(mpg_combined);
                                        }
                                        //Parse Standard Seating
                                        if (innerObject.has(standardSeating)) {
                                            JSONArray standardSeatingArray = innerObject.getJSONArray(standardSeating);
                                            for (int b = 0; b < standardSeatingArray.length(); b++) {
                                                // Standard seating values are kept in array order
                                                // with duplicates.
                                                pack.standardSeating.add(standardSeatingArray.getInt(b));
                                            }
                                        }
                                        //Parse Tonnages
                                        if (innerObject.has(tonnages)) {
                                            JSONArray tonnageArray = innerObject.getJSONArray(tonnages);
                                            for (int b = 0; b < tonnageArray.length(); b++) {
                                                Tonnage currentTonnage = new Tonnage();
                                                // Each tonnage entry must be an object with
                                                // identifier and name.
                                                currentTonnage.identifier = tonnageArray.getJSONObject(b).getInt(IDENTIFIER);
                                                currentTonnage.name = tonnageArray.getJSONObject(b).getString(NAME);
                                                pack.tonnages.add(currentTonnage);
                                            }
                                        }
                                        //Parse Transmissions
                                        if (innerObject.has(transmissions)) {
                                            JSONArray transmissionArray = innerObject.getJSONArray(transmissions);
                                            for (int b = 0; b < transmissionArray.length(); b++) {
                                                Transmission currentTransmission = new Transmission();
                                                // Each transmission entry must be an object with
                                                // identifier and name.
                                                currentTransmission.identifier = transmissionArray.getJSONObject(b).getInt(IDENTIFIER);
                                                currentTransmission.name = transmissionArray.getJSONObject(b).getString(NAME);
                                                pack.transmissions.add(currentTransmission);
                                            }
                                        }
                                        //Add package
                                        currentModel.packages.add(pack);
                                    }
                                }
                            }
                        }
                        //Add model
                        decodedVin.models.add(currentModel);
                    }
                }
                //Parse Model year
                if (jObject.has(modelYear)) {
                    innerObject = jObject.getJSONObject(modelYear);
                    decodedVin.modelYear.identifier = innerObject.getInt(IDENTIFIER);
                    // The year is read as a string, while the identifier is an int.
                    decodedVin.modelYear.year = innerObject.getString(year);
                }
                //Parse vin
                if (jObject.has(vin)) {
                    decodedVin.vin = jObject.getString(vin);
                }
                //Parse Vin Pattern
                if (jObject.has(vinPatterns)) {
                    JSONArray vinPatternArray = jObject.getJSONArray(vinPatterns);
                    for (int b = 0; b < vinPatternArray.length(); b++) {
                        // Patterns are kept as strings in array order.
                        decodedVin.vinPatterns.add(vinPatternArray.getString(b));
                    }
                }
            }
        } catch (Exception ex) {
            // Catches every exception type, including runtime ones, and reports it under the tag
            // "Vin Parser". Parsing does not resume after this point.
            EvroLinApplication.handleException("Vin Parser", ex);
        }
    }

    /**
     * Returns the same object as the public field, so changes made through one are visible through
     * the other.
     */
    public DecodedVin getDecodedVin() {
        return this.decodedVin;
    }
}
