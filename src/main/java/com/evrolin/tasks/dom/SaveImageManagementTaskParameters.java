/*
 * Carries an ordered list of ids, a collection of ids to delete and a vehicle id.
 */
package com.evrolin.tasks.dom;

import java.util.Collection;
import java.util.List;

public class SaveImageManagementTaskParameters {
	public List<Long> imageOrder;
	public Collection<Long> deleteImages;
	public long vehicleId;
}
