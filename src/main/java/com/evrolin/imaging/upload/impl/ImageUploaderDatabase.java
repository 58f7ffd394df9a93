/*
 * Storage layer used by ImageUploadManagerImpl for group and image rows. The manager treats a
 * return value of INVALID_ID from addGroup or addImageForGroup as a failed insert. It closes every
 * Cursor it gets back, either through IoUtil or ResultSet.close.
 */
package com.evrolin.imaging.upload.impl;

import android.database.Cursor;

import com.evrolin.imaging.upload.ImageUploadManager;

import java.util.EnumSet;

public interface ImageUploaderDatabase {

    void clear();


    long addGroup(long vehicleId);


    long addGroup(long vehicleId, String tag);


    long addImageForGroup(long groupId, String localUri, ImageUploadManager.UploadState state);


    Cursor queryForRequests();


    Cursor queryForRequests(EnumSet<ImageUploadManager.UploadState> permittedStates);


    Cursor queryForRequests(EnumSet<ImageUploadManager.UploadState> permittedStates, boolean excludeGroups);


    Cursor queryByVehicleId(long vehicleId);


    Cursor queryByRequestId(long requestId);


    Cursor queryByGroupId(long groupId);


    Cursor nextAvailableRequest();


    boolean setRequestState(long requestId, ImageUploadManager.UploadState state);


    void resetRunningToQueued();


    int countForGroup(long groupId, EnumSet<ImageUploadManager.UploadState> permittedStates);


    boolean delete(long requestId);
}
