/*
 * Looks up the upload records for one vehicle ID on a worker thread and hands the result set to a
 * listener on the main thread. The result set is closed after the listener returns. The listener
 * is held weakly, so if it has been collected the results are simply closed.
 */
package com.evrolin.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.imaging.upload.impl.ImageUploadManagerImpl;
import com.evrolin.utilities.IoUtil;

import java.lang.ref.WeakReference;

public class QueryUploadImagesTask extends AsyncTask<Long, Void, ImageUploadManager.ResultSet> {
    public interface OnQueryListener {
        void onQueryFinished(ImageUploadManager.ResultSet results);
    }

    /**
     * Weak so the task does not keep the listener alive; a cleared reference skips the callback.
     */
    private final WeakReference<OnQueryListener> mListener;

    public QueryUploadImagesTask(OnQueryListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Query listener cannot be null.");
        }
        this.mListener = new WeakReference<OnQueryListener>(listener);
    }

    @Override
    protected ImageUploadManager.ResultSet doInBackground(Long... params) {
        if (params.length == 0) {
            throw new IllegalArgumentException("Missing vehicle ID");
        }
        // Only the first ID is used; any further values are ignored.
        long vehicleId = params[0];
        ImageUploadManager uploadMgr= ImageUploadManagerImpl.getInstance(EvroLinApplication.getInst());
        return uploadMgr.queryByVehicleId(vehicleId);
    }

    @Override
    protected void onPostExecute(final ImageUploadManager.ResultSet results) {
        super.onPostExecute(results);
        // If invoked from another thread, the method re-posts itself to the main looper, so the
        // listener always runs on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(results);
                }
            });
        } else {
            try {
                OnQueryListener listener = mListener.get();
                if (listener != null) {
                    listener.onQueryFinished(results);
                }
            } finally {
                // Closed in finally, even if the listener throws, so the listener must not keep
                // the results past its callback.
                IoUtil.close(results);
            }
        }
    }
}
