/*
 * Parses a JSON array of makes, each holding a nested models array, into two flat lists. One list
 * holds the makes; the other holds every model tagged with its make's identifier and name. Any
 * failure stops parsing and is reported, and whatever was read before it is kept.
 */
package com.evrolin.parser;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.decodedvin.dom.Make;
import com.evrolin.api.decodedvin.dom.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MakeModelParser {

    private List<Make> manufacturers;
    private List<Model> models;

    public MakeModelParser(String makes) {
        manufacturers = new ArrayList<>();
        models = new ArrayList<>();
        try {
            JSONArray makeArray = new JSONArray(makes);
            for(int i = 0; i < makeArray.length(); i++){
                Make make = new Make();
                make.identifier = makeArray.getJSONObject(i).getInt("identifier");
                make.name = makeArray.getJSONObject(i).getString("name");
                // The make is added before its models are read, so a failure inside the models
                // loop leaves this make listed with only some of its models.
                manufacturers.add(make);
                //get the models in each make
                JSONArray modelArray = (JSONArray)makeArray.getJSONObject(i).get("models");
                for(int m = 0; m < modelArray.length(); m++){
                    Model model = new Model();
                    model.makeIdentifier = make.identifier;
                    model.makeName = make.name;
                    model.identifier = modelArray.getJSONObject(m).getInt("identifier");
                    model.name = modelArray.getJSONObject(m).getString("name");
                    // For example,
                    // [{"identifier":1,"name":"A","models":[{"identifier":10,"name":"B"},{"identifier":11,"name":"C"}]}]
                    // gives one make and two models, both with makeIdentifier 1 and makeName "A".
                    models.add(model);
                }
            }
        } catch (Exception ex) {
            EvroLinApplication.handleException("MakeModelParser", ex);
        }
    }

    public Make[] getMakes() {
        return manufacturers.toArray(new Make[manufacturers.size()]);
    }

    public Model[] getModels() {
        return models.toArray(new Model[models.size()]);
    }

}
