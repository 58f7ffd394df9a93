/*
 * Lazily builds one shared uploader with double-checked locking on a volatile field, then hands
 * each upload to the application's client, passing vehicle ID, tag, file URI and listener
 * unchanged.
 */
package com.evrolin.imaging.upload.impl;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.api.Client;
import com.evrolin.imaging.upload.ImageUploader;

public class ImageUploaderImpl implements ImageUploader {
    private static volatile ImageUploaderImpl sInstance;

    public static ImageUploaderImpl getInstance() {
        if (sInstance == null) {
            synchronized (ImageUploaderImpl.class) {
                // Checked again under the lock so two threads that both saw null don't each create
                // an instance.
                if (sInstance == null) {
                    sInstance = new ImageUploaderImpl();
                }
            }
        }

        return sInstance;
    }

    private ImageUploaderImpl() {}

    public void uploadImage(long vehicleId, String tag, String imageFileUri, ProgressListener listener) {
        // The client is looked up on every call rather than cached here.
        Client client = EvroLinApplication.getInst().getClient();
        client.uploadImage(vehicleId, tag, imageFileUri, listener);
    }
}
