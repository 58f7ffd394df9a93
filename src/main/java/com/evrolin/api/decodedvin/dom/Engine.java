package com.evrolin.api.decodedvin.dom;

import com.google.gson.annotations.SerializedName;

/**
 * Engine choice. Its three parts start non-null, so toString can read them directly.
 */
public class Engine {
	@SerializedName("cylinder")
	public EngineCylinder cylinder = new EngineCylinder();
	@SerializedName("size")
	public EngineSize size = new EngineSize();
	@SerializedName("aspiration")
	public EngineAspiration aspiration = new EngineAspiration();
	
	@Override
	public String toString(){
		StringBuilder eng = new StringBuilder();
		
		String asp = aspiration.name;
		// Codes are matched case-insensitively. Codes not listed here are printed unchanged, and a
		// missing name prints nothing, as N/A does.
		if(asp == null || asp.equalsIgnoreCase("N/A") || asp.equalsIgnoreCase("other")){
			asp = "";
		}else if(asp.equalsIgnoreCase("T")){
			asp = "Turbo";
		}else if(asp.equalsIgnoreCase("TT")){
			asp = "Twin Turbo";
		}else if(asp.equalsIgnoreCase("QT")){
			asp = "Quad Turbo";
		}else if(asp.equalsIgnoreCase("SC")){
			asp = "Supercharged";
		}
		eng.append(size.name).append(" ").append(cylinder.name).append(" ").append(asp);
		// trim drops the trailing space left by an empty aspiration, e.g. size "3.5L", cylinder
		// "V6", aspiration "N/A" gives "3.5L V6".
		return eng.toString().trim();
	}
}
