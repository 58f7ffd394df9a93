package com.evrolin.imaging.upload;

/**
 * Uploads one image from a local URI to a remote one, reporting progress and completion through
 * the listener.
 */
public interface ImageUploader {

    void uploadImage(long imageId, String fromUri, String toUri, ProgressListener listener);

    interface ProgressListener {

        boolean onProgressChanged(long imageId, String fromUri, String toUri, float percentComplete);

        void onComplete(long imageId, String fromUri, String toUri, long durationFromStartMillis, boolean success);
    }
}
