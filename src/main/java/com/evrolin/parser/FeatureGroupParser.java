/*
 * Flattens a JSON array of feature groups into one list of Feature objects. Each feature carries
 * the identifier and name of the group it came from. The two constructors run the same loop, one
 * on raw JSON text and one on an array that is already parsed. getFeatures exposes the result.
 * getSelectedFeatures is a separate helper that does not use the constructed list.
 */
package com.evrolin.parser;

import android.util.SparseArray;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.decodedvin.dom.Feature;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureGroupParser {
    /**
     * Filled only by the constructors. If a JSONException happens, it keeps the features added
     * before the failure.
     */
    private ArrayList<Feature> _features;
    //Public constructor for Features parser
    public FeatureGroupParser(String jsonDecoded) {
        _features = new ArrayList<>();
        try{
            String features = "features";
            String IDENTIFIER = "identifier";
            String NAME = "name";
            // Invalid text throws here, and the catch below leaves the list empty.
            JSONArray featureGroupArray = new JSONArray(jsonDecoded);
            if (featureGroupArray != null) {
                for (int fa = 0; fa < featureGroupArray.length(); fa++) {
                    JSONObject feature = featureGroupArray.getJSONObject(fa);
                    if (feature != null) {
                        // Every group must have a features array. A group without one ends the
                        // loop, and only features from earlier groups remain.
                        JSONArray subFeature = feature.getJSONArray(features);
                        for (int scan = 0; scan < subFeature.length(); scan++) {
                            JSONObject currentJson = subFeature.getJSONObject(scan);
                            Feature currentFeature = new Feature();
                            currentFeature.identifier = currentJson.getInt(IDENTIFIER);
                            currentFeature.name = currentJson.getString(NAME);
                            // The group's identifier and name are copied onto each feature and
                            // read per feature. A group with an empty features array adds nothing,
                            // and its identifier is never checked. isStandard is not read here.
                            currentFeature.featureGroupIdentifier = feature.getInt(IDENTIFIER);
                            currentFeature.featureGroupName = feature.getString(NAME);
                            _features.add(currentFeature);
                        }
                    }
                }

            }
        }catch(JSONException ex){
            EvroLinApplication.handleException("FeatureGroupParser", ex);
        }

    }

    /**
     * Same flattening as the string constructor, but on an array the caller already parsed. A null
     * array leaves the list empty.
     */
    public FeatureGroupParser(JSONArray featureGroupArray) {
        _features = new ArrayList<>();
        try{
            String features = "features";
            String IDENTIFIER = "identifier";
            String NAME = "name";
            if (featureGroupArray != null) {
                for (int fa = 0; fa < featureGroupArray.length(); fa++) {
                    JSONObject feature = featureGroupArray.getJSONObject(fa);
                    if (feature != null) {
                        JSONArray subFeature = feature.getJSONArray(features);
                        for (int scan = 0; scan < subFeature.length(); scan++) {
                            JSONObject currentJson = subFeature.getJSONObject(scan);
                            Feature currentFeature = new Feature();
                            currentFeature.identifier = currentJson.getInt(IDENTIFIER);
                            currentFeature.name = currentJson.getString(NAME);
                            currentFeature.featureGroupIdentifier = feature.getInt(IDENTIFIER);
                            currentFeature.featureGroupName = feature.getString(NAME);
                            _features.add(currentFeature);
                        }
                    }
                }

            }
        }catch(JSONException ex){
            EvroLinApplication.handleException("FeatureGroupParser", ex);
        }

    }

    public Feature[] getFeatures(){
        // Builds a new array on each call, in group order and then feature order. It is empty if
        // nothing was parsed.
        return _features.toArray(new Feature[_features.size()]);
    }

    /**
     * Maps each entry's identifier to its name. If two entries share an identifier, the later one
     * replaces the earlier one. An entry that fails is reported and skipped, and the loop goes on.
     * featureArray must not be null.
     */
    public SparseArray<String> getSelectedFeatures(JSONArray featureArray){
        SparseArray<String> features = new SparseArray<>();
        for(int i = 0; i < featureArray.length(); i++){
            try{
                features.put(featureArray.getJSONObject(i).getInt("identifier"), featureArray.getJSONObject(i).getString("name"));
            }catch(JSONException e){
                EvroLinApplication.handleException("FeatureGroupParser", e);
            }
        }
        return features;
    }

}
