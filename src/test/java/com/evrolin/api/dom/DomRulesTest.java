/*
 * Checks two conversions in the dom classes with no server involved: how InventoryVehicle turns
 * its Condition code into a label, and which keys VehicleDetail.toJson writes for a save. The key
 * names checked are the ones StubServer's SAVE_KEYS table reads.
 */
package com.evrolin.api.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the first commit's own classes that the vehicle and inventory jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DomRulesTest {

    @Test
    public void inventoryConditionCodeMapsToItsLabel() {
        Gson gson = new Gson();
        // Lower-case codes map too, so the match ignores case; an unknown code or a missing field
        // both give an empty label, not null.
        assertEquals("New", gson.fromJson("{\"Condition\":\"n\"}", InventoryVehicle.class).condition());
        assertEquals("Used", gson.fromJson("{\"Condition\":\"U\"}", InventoryVehicle.class).condition());
        assertEquals("Certified", gson.fromJson("{\"Condition\":\"c\"}", InventoryVehicle.class).condition());
        assertEquals("", gson.fromJson("{\"Condition\":\"X\"}", InventoryVehicle.class).condition());
        assertEquals("", gson.fromJson("{}", InventoryVehicle.class).condition());
    }

    @Test
    public void toJsonLeavesOutUnsetFieldsAndAlwaysSendsFlags() throws Exception {
        VehicleDetail vehicle = new VehicleDetail();
        vehicle.setVin("1HGCM82633A004352");
        JSONObject json = vehicle.toJson();
        // Only the VIN was set, yet five keys come out, because the three flags and an empty
        // featureIds are always written.
        assertEquals(5, json.length());
        assertEquals("1HGCM82633A004352", json.getString("vin"));
        assertEquals("", json.getString("featureIds"));
        assertTrue(json.getBoolean("displayVehicle"));
        assertFalse(json.getBoolean("sold"));
        assertFalse(json.getBoolean("isSpecial"));

        // A price of 0 is still written, so whether a field is sent depends on its having been
        // set, not on its value being non-zero.
        vehicle.setPrice(0);
        vehicle.setWholesaleCost(1200);
        vehicle.setTransmissionId(3);
        json = vehicle.toJson();
        assertEquals(0, json.getDouble("price"), 0);
        // Wholesale cost is sent as PriceWholesale and the transmission as dcTransmissionId, the
        // names StubServer maps to WholesaleCost and TransmissionId.
        assertEquals(1200, json.getDouble("PriceWholesale"), 0);
        assertEquals(3, json.getInt("dcTransmissionId"));
        assertFalse(json.has("vehicleId"));
    }
}
