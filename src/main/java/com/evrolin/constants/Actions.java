/*
 * String constants naming actions by fixed tokens; two values differ from their names: ADD_VEHICLE
 * is "ADD" and PASSTO is "PASS_TO".
 */
package com.evrolin.constants;

public class Actions {	
	public final static String LOGOUT = "LOGOUT";
	public final static String ADD_VEHICLE = "ADD";
	public final static String EDIT_VEHICLE = "EDIT";
	public final static String UPGRADE = "UPGRADE";
	public final static String EXIT = "EXIT";
	public final static String PASSTO = "PASS_TO";
}
