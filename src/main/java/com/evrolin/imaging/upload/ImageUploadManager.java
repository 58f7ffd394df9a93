/*
 * Declares the public contract for queueing vehicle image uploads and following them. A caller
 * builds a Request from createRequest, adds a tag and local URIs, and passes it to enqueue. An
 * EnqueueListener then reports each URI and the whole request as queued or failed. Stored requests
 * are read back through ResultSet, a closeable cursor over rows. UploadListener receives progress
 * and state changes as uploads run, and pause, restart and cancel change a stored request's state.
 */
package com.evrolin.imaging.upload;

import android.content.Context;

import java.io.Closeable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public interface ImageUploadManager {

    /**
     * Id that ImageUploadManagerImpl compares against to detect a failed group or image insert. It
     * also stands in for "no image" in state callbacks.
     */
    int INVALID_ID = -1;

    Request createRequest(long vehicleId);

    void enqueue(Request request, EnqueueListener listener);

    void addUriToGroup(long groupId, String uri, EnqueueListener listener);

    void clear();

    void cancel(long requestId);

    /**
     * ImageUploadManagerImpl throws IllegalArgumentException unless the id names a group row, and
     * the same holds for pause.
     */
    void restart(long groupId);

    void pause(long groupId);

    void registerUploadListener(Context context, UploadListener listener);

    void unregisterUploadListener(Context context, UploadListener listener);

    ResultSet query(UploadState state, boolean excludeGroups);

    ResultSet query(EnumSet<UploadState> states, boolean excludeGroups);

    ResultSet queryByGroup(long groupId);

    /**
     * Takes any request id, whether it is a group or a single image.
     */
    ResultSet queryByRequestId(long requestId);

    ResultSet queryByVehicleId(long vehicleId);

    interface Request {

        void setTag(String tag);

        String getTag();

        long getVehicleId();

        void addUri(String localUri);

        void addUri(Collection localUris);

        Set<String> getUris();

        boolean removeUri(String localUri);
    }

    interface ResultSet extends Closeable {

        boolean moveToNext();

        boolean moveToPrevious();

        boolean moveToFirst();

        boolean moveToLast();

        boolean moveToPosition(int position);

        boolean isClosed();

        @Override
        void close();

        int getCount();

        long getId();

        boolean isGroupRequest();

        long getGroupId();

        long getVehicleId();

        String getTag();

        String getLocalUri();

        UploadState getState();

        long getTimestamp();
    }

    interface EnqueueListener {

        void onUriQueued(String uri, long requestId);

        void onUriFailed(long vehicleId, String tag, String uri);

        void onRequestQueued(long groupId);

        void onRequestFailed(long vehicleId, String tag);
    }

    interface UploadListener {

        void onProgressChanged(long groupId, long vehicleId, String tag, String uri, float progress);

        void onStateChanged(long groupId, long vehicleId, String tag, String uri, long imageId, UploadState state);
    }

    /**
     * Stored and broadcast as ordinal integers and read back through fromOrdinal, so reordering or
     * inserting constants changes what already stored values mean.
     */
    enum UploadState {
        UNKNOWN,
        PENDING,
        RUNNING,
        PAUSED,
        QUEUED,
        FAILED {
            @Override
            public boolean isFinalState() {
                return true;
            }
        },
        SUCCEEDED {
            @Override
            public boolean isFinalState() {
                return true;
            }
        },
        CANCELLED {
            @Override
            public boolean isFinalState() {
                return true;
            }
        };

        /**
         * Accepts 0 through values().length - 1, which is 0 to 7 with eight constants. For
         * example, 5 maps to FAILED, while 8 or -1 throws.
         */
        public static UploadState fromOrdinal(int ordinalValue) {
            if (ordinalValue < 0 || ordinalValue >= UploadState.values().length) {
                throw new IllegalArgumentException("Invalid UploadState ordinal value of " + ordinalValue);
            }
            return UploadState.values()[ordinalValue];
        }

        /**
         * Only FAILED, SUCCEEDED and CANCELLED override this to return true, and all other states
         * report false.
         */
        public boolean isFinalState() {
            return false;
        }
    }
}
