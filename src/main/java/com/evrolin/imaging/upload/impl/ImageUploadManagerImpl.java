/*
 * Implements the upload manager as a process-wide singleton backed by ImageUploaderDatabase rows,
 * with groups and images kept in one table. enqueue and addUriToGroup hand their work to a fixed
 * thread pool, which writes the rows and then wakes ImageUploaderService through notifyService.
 * cancel, restart and pause change a row's state in the calling thread and notify the service the
 * same way. Upload listeners are wrapped in local broadcast receivers, and the
 * listener-to-receiver map also lets EnqueueRunnable call listeners directly. Query results wrap
 * database cursors in ResultSetImpl, and the caller must close them.
 */
package com.evrolin.imaging.upload.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.utilities.IoUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageUploadManagerImpl implements ImageUploadManager {

    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile ImageUploadManagerImpl sInstance;
    private static final String TAG = ImageUploadManagerImpl.class.getSimpleName();
    /**
     * At most five enqueue tasks touch the database at the same time, and further tasks wait in
     * the executor's queue.
     */
    private static final int THREAD_POOL_SIZE = 5;

    private final Context mContext;
    private final ExecutorService mExecutorService;
    private final ImageUploaderDatabase mDatabase;
    private final Handler mMainHandler;
    /**
     * Counts tasks that were submitted but have not finished. It is raised before submit and
     * lowered after the task body, and waitUntilFinished polls it.
     */
    private final AtomicInteger mActiveTasks = new AtomicInteger();
    private final IntentFilter mUploadIntentFilter;
    /**
     * Keyed by listener so unregisterUploadListener can find the receiver it registered.
     * Registering the same listener again replaces the map entry.
     */
    private final Map<UploadListener, UploadBroadcastReceiver> mUploadListenerMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * The null and Activity checks run only while no instance exists. Once one is built, any
     * argument, even null, is ignored and the existing instance is returned.
     */
    public static final ImageUploadManagerImpl getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            } else if (context instanceof Activity) {
                throw new IllegalArgumentException("Context must be the application context.");
            }

            // The second null check inside the lock keeps a single instance when two threads both
            // pass the first check.
            synchronized (ImageUploaderDatabaseImpl.class) {
                if (sInstance == null) {
                    sInstance = new ImageUploadManagerImpl(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    private ImageUploadManagerImpl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        } else if (context instanceof Activity) {
            throw new IllegalArgumentException("Context must be the application context.");
        }

        mContext = context;
        mExecutorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        mDatabase = ImageUploaderDatabaseImpl.getInstance(context);
        // Bound to the main looper so that EnqueueRunnable can post the per-URI callbacks onto the
        // UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        mUploadIntentFilter = new IntentFilter();
        mUploadIntentFilter.addAction("com.allevex.android.evrolin.ACTION_UPLOAD_PROGRESS_CHANGE");
        mUploadIntentFilter.addAction("com.allevex.android.evrolin.ACTION_UPLOAD_STATE_CHANGE");
    }

    @Override
    public Request createRequest(long vehicleId) {
        return new RequestImpl(vehicleId);
    }

    @Override
    public void enqueue(Request request, EnqueueListener listener) {
        queueRunnable(new EnqueueRunnable(request, listener));
    }

    @Override
    public void addUriToGroup(long groupId, String uri, EnqueueListener listener) {
        queueRunnable(new EnqueueUriRunnable(groupId, uri, listener));
    }

    @Override
    public void clear() {
        mDatabase.clear();
    }

    /**
     * Unlike restart and pause, this does not check the row type, so it accepts a group or an
     * image id.
     */
    @Override
    public void cancel(long requestId) {
        mDatabase.setRequestState(requestId, UploadState.CANCELLED);

        notifyService();
    }

    @Override
    public void restart(long requestId) {
        if (!isGroupRequest(requestId)) {
            throw new IllegalArgumentException("Cannot call restart on a non-group request");
        }

        // The group's state is changed and the service is then woken up to pick up the change.
        mDatabase.setRequestState(requestId, UploadState.QUEUED);

        notifyService();
    }

    @Override
    public void pause(long requestId) {
        if (!isGroupRequest(requestId)) {
            throw new IllegalArgumentException("Cannot call restart on a non-group request");
        }

        mDatabase.setRequestState(requestId, UploadState.PAUSED);

        notifyService();
    }

    @Override
    public void registerUploadListener(Context context, UploadListener listener) {
        // A new receiver is created on every call and registered with the caller's context, using
        // the two actions added to mUploadIntentFilter.
        UploadBroadcastReceiver uploadReceiver = new UploadBroadcastReceiver(listener);
        mUploadListenerMap.put(listener, uploadReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(uploadReceiver, mUploadIntentFilter);
    }

    @Override
    public void unregisterUploadListener(Context context, UploadListener listener) {
        // The entry is removed first, so an unknown listener does nothing and a second call for
        // the same listener finds no entry.
        BroadcastReceiver uploadReceiver = mUploadListenerMap.remove(listener);

        if (uploadReceiver != null) {
            try {
                // An exception while unregistering is logged and swallowed, so callers never see
                // it.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(uploadReceiver);
            } catch (Exception ex) {
                Log.d(TAG, "Unable to unregister an upload receiver.");
            }
        }
    }

    /**
     * Wraps each task so that an exception is logged instead of ending the task silently, and so
     * that the counter is lowered once the body finishes.
     */
    private void queueRunnable(final Runnable runnable) {
        // The counter is raised before submit so that waitUntilFinished cannot see zero while a
        // task is queued but not yet running.
        mActiveTasks.incrementAndGet();

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log.d(TAG, "Exception occurred while executing task.");
                }
                mActiveTasks.decrementAndGet();
            }
        });
    }

    /**
     * A row counts as a group only if its group_id is NO_GROUP_ID (-1) and its local_uri is null.
     * For example, a row with group_id 7 is an image, and a row with group_id -1 that holds a URI
     * is not a group either. A missing id returns false.
     */
    private boolean isGroupRequest(long requestId) {
        Cursor cursor = null;

        try {
            cursor = mDatabase.queryByRequestId(requestId);

            if (cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex(ImageUploadTables.Image.GROUP_ID)) == ImageUploadTables.Image.NO_GROUP_ID
                        && cursor.isNull(cursor.getColumnIndex(ImageUploadTables.Image.LOCAL_URI));
            }

            return false;
        } finally {
            IoUtil.close(cursor);
        }
    }

    @Override
    public ResultSet query(UploadState state, boolean excludeGroups) {
        // Wraps the single state in a one-element set and delegates to the EnumSet overload.
        return query(EnumSet.of(state), excludeGroups);
    }

    @Override
    public ResultSet query(EnumSet<UploadState> states, boolean excludeGroups) {
        return new ResultSetImpl(mDatabase.queryForRequests(states, excludeGroups));
    }

    @Override
    public ResultSet queryByGroup(long groupId) {
        return new ResultSetImpl(mDatabase.queryByGroupId(groupId));
    }

    @Override
    public ResultSet queryByRequestId(long requestId) {
        return new ResultSetImpl(mDatabase.queryByRequestId(requestId));
    }

    @Override
    public ResultSet queryByVehicleId(long vehicleId) {
        return new ResultSetImpl(mDatabase.queryByVehicleId(vehicleId));
    }

    /**
     * Uses the application instance from EvroLinApplication rather than mContext.
     */
    private void notifyService() {
        ImageUploaderService.notifyDataSetChanged(EvroLinApplication.getInst());
    }

    ImageUploaderDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Blocks the calling thread in a polling loop until no tasks are active or timeoutMillis has
     * passed, whichever comes first. It returns silently on timeout.
     */
    void waitUntilFinished(long timeoutMillis) {
        long startTime = System.currentTimeMillis();

        while (mActiveTasks.get() > 0 && System.currentTimeMillis() < startTime + timeoutMillis) {
        }
    }

    private static final class UploadBroadcastReceiver extends BroadcastReceiver {

        private final UploadListener mUploadListener;

        private UploadBroadcastReceiver(UploadListener uploadListener) {
            mUploadListener = uploadListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Action names are compared case-insensitively. Intents with any other action are
            // ignored.
            if ("com.allevex.android.evrolin.ACTION_UPLOAD_PROGRESS_CHANGE".equalsIgnoreCase(intent.getAction())) {
                if (mUploadListener != null) {
                    // Missing extras fall back to -1 for ids and to 0 for progress.
                    long groupId = intent.getLongExtra("extra_request_id", -1L);
                    long vehicleId = intent.getLongExtra("extra_vehicle_id", -1L);
                    String tag = intent.getStringExtra("extra_tag");
                    String localUri = intent.getStringExtra("extra_local_uri");
                    float progress = intent.getFloatExtra("extra_progress", 0.0f);

                    mUploadListener.onProgressChanged(groupId, vehicleId, tag, localUri, progress);
                }
            } else if ("com.allevex.android.evrolin.ACTION_UPLOAD_STATE_CHANGE".equalsIgnoreCase(intent.getAction())) {
                if (mUploadListener != null) {
                    long groupId = intent.getLongExtra("extra_request_id", -1L);
                    long vehicleId = intent.getLongExtra("extra_vehicle_id", -1L);
                    String tag = intent.getStringExtra("extra_tag");
                    long imageId = intent.getLongExtra("extra_image_id", -1L);
                    String localUri = intent.getStringExtra("extra_local_uri");
                    // A missing state extra decodes to UNKNOWN, but an out-of-range ordinal makes
                    // fromOrdinal throw inside onReceive.
                    UploadState state = UploadState.fromOrdinal(intent.getIntExtra("extra_state", UploadState.UNKNOWN.ordinal()));

                    mUploadListener.onStateChanged(groupId, vehicleId, tag, localUri, imageId, state);
                }
            }
        }
    }

    private static class RequestImpl implements Request {

        private final long mVehicleId;
        private String mTag;
        /**
         * A HashSet, so adding the same URI twice keeps one entry and enqueue inserts it once.
         */
        private Set<String> mLocalUris = new HashSet<>();

        private RequestImpl(long vehicleId) {
            mVehicleId = vehicleId;
        }

        @Override
        public void setTag(String tag) {
            mTag = tag;
        }

        @Override
        public String getTag() {
            return mTag;
        }

        @Override
        public long getVehicleId() {
            return mVehicleId;
        }

        @Override
        public void addUri(String localUri) {
            mLocalUris.add(localUri);
        }

        @Override
        public void addUri(Collection localUris) {
            mLocalUris.addAll(localUris);
        }

        @Override
        public Set<String> getUris() {
            // Returns a read-only view, so later addUri and removeUri calls on the request still
            // show through it.
            return Collections.unmodifiableSet(mLocalUris);
        }

        @Override
        public boolean removeUri(String localUri) {
            return mLocalUris.remove(localUri);
        }
    }

    /**
     * Each getter reads the cursor's current row by column name, so callers must first move to a
     * row with one of the move methods.
     */
    private static class ResultSetImpl implements ResultSet {

        private final Cursor mCursor;

        private ResultSetImpl(Cursor cursor) {
            mCursor = cursor;
        }

        @Override
        public boolean moveToNext() {
            return mCursor.moveToNext();
        }

        @Override
        public boolean moveToPrevious() {
            return mCursor.moveToPrevious();
        }

        @Override
        public boolean moveToFirst() {
            return mCursor.moveToFirst();
        }

        @Override
        public boolean moveToLast() {
            return mCursor.moveToLast();
        }

        @Override
        public boolean moveToPosition(int position) {
            return mCursor.moveToPosition(position);
        }

        @Override
        public boolean isClosed() {
            return mCursor.isClosed();
        }

        @Override
        public void close() {
            mCursor.close();
        }

        @Override
        public int getCount() {
            return mCursor.getCount();
        }

        @Override
        public long getId() {
            return mCursor.getLong(mCursor.getColumnIndex(ImageUploadTables.Image.ID));
        }

        @Override
        public boolean isGroupRequest() {
            // Checks only the group column, unlike the manager's private check, which also
            // requires a null local_uri.
            return getGroupId() == ImageUploadTables.Image.NO_GROUP_ID;
        }

        @Override
        public long getGroupId() {
            return mCursor.getLong(mCursor.getColumnIndex(ImageUploadTables.Image.GROUP_ID));
        }

        @Override
        public long getVehicleId() {
            return mCursor.getLong(mCursor.getColumnIndex(ImageUploadTables.Image.VEHICLE_ID));
        }

        @Override
        public String getTag() {
            return mCursor.getString(mCursor.getColumnIndex(ImageUploadTables.Image.TAG));
        }

        @Override
        public String getLocalUri() {
            return mCursor.getString(mCursor.getColumnIndex(ImageUploadTables.Image.LOCAL_URI));
        }

        @Override
        public UploadState getState() {
            // The state column holds an UploadState ordinal, and a value outside the enum's range
            // throws.
            return UploadState.fromOrdinal(mCursor.getInt(mCursor.getColumnIndex(ImageUploadTables.Image.STATE)));
        }

        @Override
        public long getTimestamp() {
            return mCursor.getLong(mCursor.getColumnIndex(ImageUploadTables.Image.TIMESTAMP));
        }
    }

    /**
     * Runs on the executor. It inserts a group row, inserts one PENDING image row per URI, then
     * marks the group QUEUED and reports the results.
     */
    private class EnqueueRunnable implements Runnable {

        private final Request mRequest;
        private final EnqueueListener mListener;

        private EnqueueRunnable(Request request, EnqueueListener listener) {
            mRequest = request;
            mListener = listener;
        }

        @Override
        public void run() {
            long groupId = mDatabase.addGroup(mRequest.getVehicleId(), mRequest.getTag());

            // If the group insert fails, no image rows are written and only onRequestFailed is
            // reported.
            if (groupId == INVALID_ID) {
                if (mListener != null) {
                    mListener.onRequestFailed(mRequest.getVehicleId(), mRequest.getTag());
                }
                return;
            }

            final Map<String, Long> imageRequestMap = new HashMap<>();
            final Map<String, Boolean> imageQueueResult = new HashMap<>();

            // Ids and outcomes are recorded per URI, so the later loop over the same set has an
            // entry for each URI it reads.
            for (String uri : mRequest.getUris()) {
                long imageId = mDatabase.addImageForGroup(groupId, uri, UploadState.PENDING);
                imageRequestMap.put(uri, imageId);
                imageQueueResult.put(uri, imageId != INVALID_ID);
            }

            // The group turns QUEUED only after all of its image rows exist, and the service is
            // then notified.
            mDatabase.setRequestState(groupId, UploadState.QUEUED);

            notifyService();

            if (mListener != null) {
                for (final String uri : mRequest.getUris()) {
                    if (imageQueueResult.get(uri)) {
                        // Per-URI callbacks are posted to the main thread. onRequestQueued below
                        // is called directly on the executor thread, so it can run before them.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onUriQueued(uri, imageRequestMap.get(uri));
                            }
                        });
                    } else {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onUriFailed(mRequest.getVehicleId(), mRequest.getTag(), uri);
                            }
                        });
                    }
                }

                mListener.onRequestQueued(groupId);
            }

            // Iterating the key set of a Collections.synchronizedMap requires holding the map's
            // lock, or concurrent register and unregister calls could break the loop. These
            // listeners are called on the executor thread with a null URI and INVALID_ID as the
            // image id.
            synchronized (mUploadListenerMap) {
                for (UploadListener listener : mUploadListenerMap.keySet()) {
                    listener.onStateChanged(groupId, mRequest.getVehicleId(), mRequest.getTag(), null,
                            INVALID_ID, UploadState.QUEUED);
                }
            }
        }
    }

    /**
     * Adds one URI to an existing group, but only after the group row has been read and confirmed.
     */
    private class EnqueueUriRunnable implements Runnable {

        private final long mGroupId;
        private final String mUri;
        private final EnqueueListener mEnqueueListener;

        private EnqueueUriRunnable(long groupId, String uri, EnqueueListener enqueueListener) {
            mGroupId = groupId;
            mUri = uri;
            mEnqueueListener = enqueueListener;
        }

        @Override
        public void run() {
            Cursor cursor = null;

            try {
                cursor = mDatabase.queryByRequestId(mGroupId);

                // Proceeds only when the row exists and passes the same group test as
                // isGroupRequest. Otherwise nothing is inserted and no listener callback is made.
                if (cursor.moveToNext()
                        && cursor.getLong(cursor.getColumnIndex(ImageUploadTables.Image.GROUP_ID)) == ImageUploadTables.Image.NO_GROUP_ID
                        && cursor.isNull(cursor.getColumnIndex(ImageUploadTables.Image.LOCAL_URI))) {
                    // The new image row starts as QUEUED directly, whereas EnqueueRunnable starts
                    // its image rows as PENDING.
                    long imageId = mDatabase.addImageForGroup(mGroupId, mUri, UploadState.QUEUED);

                    if (mEnqueueListener != null) {
                        if (imageId != INVALID_ID) {
                            mEnqueueListener.onUriQueued(mUri, imageId);
                        } else {
                            // The vehicle id and tag for the failure report come from the group
                            // row, which the cursor still points at. These callbacks run on the
                            // executor thread, not the main thread.
                            mEnqueueListener.onUriFailed(cursor.getLong(cursor.getColumnIndex(ImageUploadTables.Image.VEHICLE_ID)),
                                    cursor.getString(cursor.getColumnIndex(ImageUploadTables.Image.TAG)), mUri);
                        }
                    }

                    notifyService();
                }
            } finally {
                IoUtil.close(cursor);
            }
        }
    }
}
