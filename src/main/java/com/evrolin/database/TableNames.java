/*
 * Names each locally stored table after its data class plus "s", e.g. Make becomes "Makes", and
 * lists every name with its class. LocalDatabase adopts this list in onCreate and builds one table
 * per pair; tables later added through addTable are appended to the same list.
 */
package com.evrolin.database;

import android.util.Pair;

import com.evrolin.api.decodedvin.dom.BodyStyle;
import com.evrolin.api.decodedvin.dom.EngineCylinder;
import com.evrolin.api.decodedvin.dom.Feature;
import com.evrolin.api.decodedvin.dom.FuelType;
import com.evrolin.api.decodedvin.dom.Make;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.api.decodedvin.dom.Transmission;
import com.evrolin.api.dom.Lot;

import java.util.ArrayList;

public class TableNames {
	public static String MAKES 				= Make.class.getSimpleName() + "s" ;
	public static String MODELS 			= Model.class.getSimpleName() + "s";
	public static String FEATURES 			= Feature.class.getSimpleName() + "s";
	public static String FUEL_TYPES 		= FuelType.class.getSimpleName() + "s";
	public static String BODY_STYLES 		= BodyStyle.class.getSimpleName() + "s";
	public static String ENGINE_CYLINDERS 	= EngineCylinder.class.getSimpleName() + "s";
	public static String LOT 				= Lot.class.getSimpleName() + "s";
	public static String TRANSMISSIONS 		= Transmission.class.getSimpleName() + "s";

	/**
	 * Filled in an instance initializer of an anonymous ArrayList subclass, hence the
	 * serialVersionUID; it reads the name fields above, which are already set because static
	 * fields initialize in source order.
	 */
	public static ArrayList<Pair<String,Class<?>>> sqlTables = new ArrayList<Pair<String,Class<?>>>() {
		private static final long serialVersionUID = -5368690214241920798L;
		{
			add(new Pair<String,Class<?>>(MAKES,Make.class));
			add(new Pair<String,Class<?>>(MODELS,Model.class));
			add(new Pair<String,Class<?>>(FEATURES,Feature.class));
			add(new Pair<String,Class<?>>(FUEL_TYPES,FuelType.class));
			add(new Pair<String,Class<?>>(BODY_STYLES,BodyStyle.class));
			add(new Pair<String,Class<?>>(ENGINE_CYLINDERS,EngineCylinder.class));
			add(new Pair<String,Class<?>>(LOT,Lot.class));
			add(new Pair<String,Class<?>>(TRANSMISSIONS,Transmission.class));


		}
	};
}
