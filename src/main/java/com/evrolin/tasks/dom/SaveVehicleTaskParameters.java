/*
 * Holds the vehicle detail, an optional Callable that starts null, a mode string and two flags
 * that default to false.
 */
package com.evrolin.tasks.dom;

import com.evrolin.api.dom.VehicleDetail;

import java.util.concurrent.Callable;

public class SaveVehicleTaskParameters {
	public VehicleDetail currentVehicle;
	public Callable<Void> func = null;
	public String mode;
	public boolean isQuickAdd = false;
	public boolean launchImages = false;
}
