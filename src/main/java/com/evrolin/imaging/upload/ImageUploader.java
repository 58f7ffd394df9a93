package com.evrolin.imaging.upload;

/**
 * Uploads one image of a vehicle from a local URI, reporting progress and completion through the
 * listener.
 */
public interface ImageUploader {

    void uploadImage(long vehicleId, String tag, String localUri, ProgressListener listener);

    interface ProgressListener {

        boolean onProgressChanged(long vehicleId, String tag, String localUri, float percentComplete);

        void onComplete(long vehicleId, String tag, String localUri, long imageId, boolean success);
    }
}
