/*
 * Parses a JSON array of makes with nested models and keeps three views of them. One is a list of
 * plain Make copies in response order. The other two are lookups of each make and its models, by
 * identifier and by name. getMakes uses the ordered list, and getModels picks a lookup by the
 * arguments it gets.
 */
package com.evrolin.parser;

import android.util.SparseArray;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.decodedvin.dom.Make;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.parser.com.evrolin.parser.dom.MakeWithNestedModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class NestedMakeModelParser {
    private SparseArray<MakeWithNestedModel> makes;
    private ArrayList<Make> orderedMakes;
    private Map<String, MakeWithNestedModel> makeMap;

    public NestedMakeModelParser(String response){
        makes = new SparseArray<>();
        orderedMakes = new ArrayList<>();
        makeMap = new HashMap<>();
        try{
            JSONArray makeArray = new JSONArray(response);
            for(int i = 0; i < makeArray.length(); i++){
                MakeWithNestedModel make = new MakeWithNestedModel(
                        makeArray.getJSONObject(i).getInt("identifier"),
                        makeArray.getJSONObject(i).getString("name"));
                JSONArray models = (JSONArray)makeArray.getJSONObject(i).get("models");
                // The ordered list gets the make before its models are parsed, but the two lookups
                // get it only afterwards. A failure inside the models loop leaves the make in
                // getMakes but missing from getModels.
                orderedMakes.add(new Make(make.identifier, make.name));
                for(int j = 0; j < models.length(); j++){
                    Model model = new Model();
                    model.makeIdentifier = make.identifier;
                    model.makeName = make.name;
                    model.identifier = models.getJSONObject(j).getInt("identifier");
                    model.name = models.getJSONObject(j).getString("name");
                    make.models.add(model);
                }
                makes.put(make.identifier, make);
                // A repeated name replaces the earlier entry in makeMap, and a repeated identifier
                // replaces it in makes. orderedMakes keeps both entries.
                makeMap.put(make.name, make);
            }
        }catch(Exception ex){
            EvroLinApplication.handleException("MakeModelParser", ex);
        }
    }

    public Make[] getMakes(){
        return orderedMakes.toArray(new Make[orderedMakes.size()]);
    }

    public Model[] getModels(int makeIdentifier, String makeName){
        // An identifier above 0 selects the identifier lookup, and otherwise makeName is used. For
        // example, (0, "A") looks up by the name "A". An identifier or name that is not present
        // makes get return null, so the call throws a NullPointerException.
        return makeIdentifier > 0 ? makes.get(makeIdentifier).models.toArray(new Model[0]) : makeMap.get(makeName).models.toArray(new Model[0]);
    }
}
