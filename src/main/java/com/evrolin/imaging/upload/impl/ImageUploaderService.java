/*
 * Runs a started Android service that takes image upload requests from a database and carries them
 * out at most two at a time. onCreate starts a foreman thread that asks the database to reset
 * running requests, then loops: after a refresh request it cancels workers whose rows are now
 * paused or cancelled, and while fewer than two workers exist it turns the next available row into
 * an UploadRunnable on a two-thread pool. Each worker stores state and progress, sends local
 * broadcasts and updates a foreground notification listing active uploads. The worker list and
 * request maps are static and guarded by locking mWorkers. When no work remains, the foreman calls
 * stopSelf after a delay.
 */
package com.evrolin.imaging.upload.impl;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.imaging.upload.ImageUploader;
import com.evrolin.utilities.IoUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service class responsible for processing image upload requests.
 */
public class ImageUploaderService extends Service {

    private static final String TAG                                 = ImageUploaderService.class.getSimpleName();
    /**
     * Action sent by notifyDataSetChanged to start the service or, if it is already running, make
     * the foreman run refresh on its next loop.
     */
    static final         String ACTION_NOTIFY_DATA_SET_CHANGED      = "com.allevex.android" +
            ".evrolin" +
            ".ACTION_NOTIFY_DATA_SET_CHANGED";
    static final         String ACTION_UPLOAD_STATE_CHANGE          = "com.allevex.android" +
            ".evrolin" +
            ".ACTION_UPLOAD_STATE_CHANGE";
    static final         String ACTION_UPLOAD_PROGRESS_CHANGE       = "com.allevex.android" +
            ".evrolin" +
            ".ACTION_UPLOAD_PROGRESS_CHANGE";
    static final         String EXTRA_STATE                         = "extra_state";
    static final         String EXTRA_PROGRESS                      = "extra_progress";
    static final         String EXTRA_VEHICLE_ID                    = "extra_vehicle_id";
    static final         String EXTRA_LOCAL_URI                     = "extra_local_uri";
    static final         String EXTRA_REQUEST_ID                    = "extra_request_id";
    static final         String EXTRA_IMAGE_ID                      = "extra_image_id";
    static final         String EXTRA_TAG                           = "extra_tag";
    /**
     * Scale of each notification progress bar; worker progress values are stored as percentages
     * from 0 to 100.
     */
    private static final int    MAX_PROGRESS                        = 100;
    private static final int    THREAD_POOL_SIZE                    = 2;
    private static final String FOREMAN_NAME                        = "upload_foreman";
    /**
     * Milliseconds the service stays idle, with no queued rows and no workers, before the foreman
     * calls stopSelf.
     */
    private static final long STOP_SELF_DELAY                     = 5000;

    /**
     * The foreman keeps mWorkers below this count; it equals THREAD_POOL_SIZE, so each submitted
     * worker can usually get a pool thread at once.
     */
    private static final int PARALLEL_UPLOAD_AMOUNT = 2;

    /**
     * These collections are static, shared by every service instance, and guarded by synchronizing
     * on mWorkers. The worker list is copied on write, so it can also be read without the lock.
     */
    private static final List<UploadRunnable>  mWorkers                 = new CopyOnWriteArrayList<UploadRunnable>();
    /**
     * Two-way link between a worker and its request id, kept with mWorkers by addWorkerTask and
     * removeWorkerMapping; refresh uses it to find the worker for a paused or cancelled row.
     */
    private static final Map<UploadRunnable, Long> mWorkerToImageRequestMap = new HashMap<UploadRunnable, Long>();
    private static final Map<Long, UploadRunnable> mImageRequestToWorkerMap = new HashMap<Long, UploadRunnable>();
    /**
     * Last non-final state broadcast for each group id, used to send a group broadcast only when
     * the group's row changes state.
     */
    private static final Map<Long, ImageUploadManager.UploadState>            mGroupStates                    = new HashMap<Long,
            ImageUploadManager.UploadState>();
    /**
     * Latest progress per request id. It is a concurrent map because worker threads write it while
     * updateNotification reads it on another thread.
     */
    private static final Map<Long, Float>                                    mWorkerProgress                 = new ConcurrentHashMap<Long,
            Float>();
    /**
     * Read only in onCreate, so it must be set before the service is created to replace the
     * default uploader.
     */
    static ImageUploader sTestUploader;
    private static       boolean sIsUnitTest                        = false;
    private final        AtomicBoolean mIsNotificationShown         = new AtomicBoolean(false);
    private final        AtomicBoolean mIsStopping                  = new AtomicBoolean(false);
    /**
     * True while an idle stop is scheduled; markStopSelf and clearStopSelf flip it with
     * compareAndSet, so mStopAt is set only on the first idle pass and cleared only once.
     */
    private final        AtomicBoolean mIsPendingStop               = new AtomicBoolean(false);
    /**
     * Time in milliseconds at which the foreman may stop the service, or 0 when no stop is
     * scheduled.
     */
    private final        AtomicLong mStopAt                    = new AtomicLong(0);
    /**
     * Records a start request that arrived while stopping, so onDestroy can start the service
     * again.
     */
    private final        AtomicBoolean mAfterStopRequest            = new AtomicBoolean(false);
    private final        ExecutorService mUploadExecutor             = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    private final        ForemanThread mForeman                    = new ForemanThread();
    private              int NOTIFICATION_ID;
    private ImageUploaderDatabase mDatabase;
    private ImageUploader         mImageUploader;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The id is read from resources and reused by each startForeground call, so later calls
        // replace the same notification.
        NOTIFICATION_ID = getResources().getInteger(R.integer.notification_id_image_uploader);
        mDatabase = ImageUploaderDatabaseImpl.getInstance(this);
        if (sTestUploader == null) {
            mImageUploader = ImageUploaderImpl.getInstance();
        } else {
            mImageUploader = sTestUploader;
        }

        // The foreman starts only after mDatabase and mImageUploader are set, because its first
        // step uses the database and its workers use the uploader.
        mForeman.start();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Once stopping, a new request is not handled here; it is remembered so onDestroy sends a
        // fresh start intent after this instance is gone.
        if (mIsStopping.get()) {
            mAfterStopRequest.set(true);
        } else if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_NOTIFY_DATA_SET_CHANGED.equalsIgnoreCase(action)) {
                mForeman.refresh();
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed; a recreated
        // service may get a null intent, which the null check above ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set before anything else so the foreman stops taking new rows and updateNotification no
        // longer calls startForeground.
        mIsStopping.set(true);
        mForeman.cancel();
        // Cancelling only sets each worker's flag; a running upload sees it when its progress
        // listener returns false, and shutdownNow then interrupts the pool threads.
        for (final UploadRunnable runnable : mWorkers) {
            runnable.cancel();
        }

        mUploadExecutor.shutdownNow();

        if (mAfterStopRequest.get()) { // If the service is stopping and new work has been submitted, re-submit to start the service again
            notifyDataSetChanged(this);
        }
    }

    /**
     * Called only from the foreman loop. It reads the stored state of each request that has a
     * worker and cancels the worker if the row is PAUSED or CANCELLED; requests with no row are
     * skipped.
     */
    private void refresh() {
        // Check for paused/cancelled jobs and kill the upload if necessary
        synchronized (mWorkers) {
            // Holding the mWorkers lock keeps removeWorkerMapping from changing this key set
            // during the loop.
            for (final Long requestId : mImageRequestToWorkerMap.keySet()) {
                final Cursor requestCursor = mDatabase.queryByRequestId(requestId);
                try {
                    if (requestCursor.moveToNext()) {
                        final ImageUploadManager.UploadState uploadState = getUploadState(requestCursor);
                        if (uploadState == ImageUploadManager.UploadState.PAUSED || uploadState == ImageUploadManager.UploadState.CANCELLED) {
                            final UploadRunnable worker = mImageRequestToWorkerMap.get(requestId);
                            worker.cancel();
                        }
                    }
                } finally {
                    IoUtil.close(requestCursor);
                }
            }
        }
    }

    /**
     * Synchronized on the service so worker threads calling it at the same time cannot interleave
     * their startForeground calls.
     */
    private synchronized void updateNotification() {
        try {
            if (mIsStopping.get()) {
                Log.d(TAG, "Preparing to stop, not showing service notification");
                return;
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setAutoCancel(false);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle(getString(R.string.Global_AppName));
            builder.setContentText(getString(R.string.General_Alert_UploadingImages));

            final Map<Long, Integer> totals = new HashMap<Long, Integer>();
            final Map<Long, Integer> remaining = new HashMap<Long, Integer>();
            final RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_uploads_big);
            expandedView.removeAllViews(R.id.uploads);

            // A copy is taken because workers may remove themselves from mWorkers while the view
            // is built.
            final List<UploadRunnable> workers = new LinkedList<UploadRunnable>(mWorkers);
            for (int i = 0; i < workers.size(); i++) {


                final long vehicleId = workers.get(i).getVehicleId();
                final String tag = workers.get(i).getTag();
                final long groupId = workers.get(i).getGroupId();
                // Counts are queried once per group. remaining holds queued plus running rows and
                // is lowered by one for each listed worker, so the workers in a group get numbers
                // in turn.
                if (!remaining.containsKey(groupId)) {
                    totals.put(groupId, mDatabase.countForGroup(groupId, null));
                    remaining.put(groupId, mDatabase.countForGroup(groupId, EnumSet.of(ImageUploadManager.UploadState.QUEUED, ImageUploadManager.UploadState.RUNNING)));
                }

                if (totals.get(groupId) == 0) continue; // Be sure there is something to upload before adding to the notification

                final RemoteViews currentItemView = new RemoteViews(getPackageName(), R.layout.notification_upload_progress_item);
                // Number shown is total minus remaining plus one. For example, with 5 rows in a
                // group and 3 queued or running, the first worker is shown as 3 of 5, and
                // remaining then drops to 2, so the next worker is 4 of 5.
                currentItemView.setTextViewText(R.id.title, getString(R.string.Services_Upload_UploadImageForVehicle, (totals.get(groupId) - remaining.get(groupId) + 1), totals.get(groupId), TextUtils.isEmpty(tag) ? String.valueOf(vehicleId) : tag));
                remaining.put(groupId, remaining.get(groupId) - 1);

                final Float progress = mWorkerProgress.get(workers.get(i).getRequestId());
                // A worker with no recorded progress yet gets an indeterminate bar at 0; otherwise
                // the percentage is rounded to an integer.
                currentItemView.setProgressBar(R.id.progress, MAX_PROGRESS, Math.round((progress == null ? 0 : progress)), progress == null);
                expandedView.addView(R.id.uploads, currentItemView);
            }

            final Notification notification = builder.build();
            // The expanded view is only attached on API 16 and above, where bigContentView exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = expandedView;
            }

            // Unit test mode skips startForeground but still marks the notification shown, so
            // removeNotification stays consistent.
            if (!isUnitTest()) {
                startForeground(NOTIFICATION_ID, notification);
            }

            mIsNotificationShown.set(true);
        } catch (final Exception e) {
            EvroLinApplication.handleException(TAG, e);
            Log.d(TAG, "Unable to update notification");
        }
    }

    private synchronized void removeNotification() {
        // compareAndSet makes sure stopForeground is called at most once for each time the
        // notification was shown.
        if (mIsNotificationShown.compareAndSet(true, false) && !isUnitTest()) {
            stopForeground(true);
        }
    }

    private void resetRunningStates() {
        mDatabase.resetRunningToQueued();
    }

    /**
     * The caller must hold the mWorkers lock, as the foreman loop does, because the two HashMaps
     * are not thread-safe; the worker is registered before it is submitted so its own
     * removeWorkerMapping call always finds it.
     */
    private void addWorkerTask(final UploadRunnable runnable) {
        Log.d(TAG, String.format("Submitting worker task for request %d", runnable.getRequestId()));

        mWorkers.add(runnable);
        mImageRequestToWorkerMap.put(runnable.getRequestId(), runnable);
        mWorkerToImageRequestMap.put(runnable, runnable.getRequestId());

        mUploadExecutor.submit(runnable);
    }

    /**
     * Called by each worker at the end of run. The worker's id is looked up through the reverse
     * map and then removed from the forward map and the list under the shared lock.
     */
    private void removeWorkerMapping(final UploadRunnable runnable) {
        synchronized (mWorkers) {
            final long requestId = mWorkerToImageRequestMap.remove(runnable);
            mImageRequestToWorkerMap.remove(requestId);
            mWorkers.remove(runnable);
        }
    }

    private void broadcastProgressUpdate(final long groupId, final long requestId, final long vehicleId, final String tag, final String localUri, final float progress) {
        final Intent intent = new Intent(ACTION_UPLOAD_PROGRESS_CHANGE);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_LOCAL_URI, localUri);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    /**
     * Synchronized on the service so mGroupStates is only changed by one worker at a time. It
     * sends the per-request broadcast first and then checks the group row.
     */
    private synchronized void broadcastStateUpdate(final long groupId, final long requestId, final long vehicleId, final String tag, final String localUri, final long imageId, final ImageUploadManager.UploadState state) {
        final Intent intent = new Intent(ACTION_UPLOAD_STATE_CHANGE);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_IMAGE_ID, imageId);
        intent.putExtra(EXTRA_LOCAL_URI, localUri);
        intent.putExtra(EXTRA_STATE, state.ordinal());
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

        if (groupId != ImageUploadTables.Image.NO_GROUP_ID) { // A group is associated with this job, check its status
            Cursor cursor = null;
            try {
                // The group's row is read by using the group id as a request id, so a group has
                // its own row and state in the same table as its images.
                cursor = mDatabase.queryByRequestId(groupId);
                if (cursor.moveToNext()) {
                    final ImageUploadManager.UploadState newState = ImageUploadManager.UploadState.fromOrdinal(cursor.getInt(cursor.getColumnIndex("state")));
                    // A group with no stored state compares against null, so its first state read
                    // here is always broadcast.
                    if (newState != mGroupStates.get(groupId)) { // Only signal the state change if it has changed

                        // Signal the group state change
                        final Intent groupIntent = new Intent(ACTION_UPLOAD_STATE_CHANGE);
                        groupIntent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
                        groupIntent.putExtra(EXTRA_STATE, state.ordinal());
                        groupIntent.putExtra(EXTRA_REQUEST_ID, groupId);
                        groupIntent.putExtra(EXTRA_STATE, newState.ordinal());
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(groupIntent);

                        // Non-final group states are stored to suppress repeated broadcasts. After
                        // a final state the entry is dropped and the group row deleted, so it is
                        // reported once.
                        if (!newState.isFinalState()) {
                            mGroupStates.put(groupId, newState);
                        } else {
                            mGroupStates.remove(groupId);
                            // Remove the group from the database
                            mDatabase.delete(groupId);
                        }
                    }
                }
            } finally {
                IoUtil.close(cursor);
            }
        }
    }

    /**
     * Called by the foreman when a row is found. It refreshes the notification and cancels a
     * scheduled stop by setting mStopAt back to 0.
     */
    private void clearStopSelf() {
        updateNotification();
        if (mIsPendingStop.compareAndSet(true, false)) {
            Log.d(TAG, "Work found, no longer waiting to stop self");
            mStopAt.set(0); // Disable the service from self-destructing
        }
    }

    /**
     * Called when there are no rows and no workers. It removes the notification and, on the first
     * idle pass only, schedules the stop; for example, at time 1000 the stop time becomes 6000.
     */
    private void markStopSelf() {
        removeNotification();
        if (mIsPendingStop.compareAndSet(false, true)) {
            Log.d(TAG, "No requests found, waiting to stop self");
            mStopAt.set(System.currentTimeMillis() + STOP_SELF_DELAY); // Allow for the service to self-destruct later
        }
    }

    private ImageUploadManager.UploadState getUploadState(final Cursor cursor) {
        final int uploadOrdinal = cursor.getInt(cursor.getColumnIndex("state"));
        return ImageUploadManager.UploadState.fromOrdinal(uploadOrdinal);
    }

    /**
     * Also used by onDestroy to restart the service when a request arrived during shutdown.
     */
    static void notifyDataSetChanged(final Context context) {
        final Intent startIntent = new Intent(ACTION_NOTIFY_DATA_SET_CHANGED, null, context, ImageUploaderService.class);
        context.startService(startIntent);
    }

    public static void start(final Context context) {
        notifyDataSetChanged(context);
    }

    static void setImageUploader(ImageUploader testUploader) {
        sTestUploader = testUploader;
    }

    public static boolean isUnitTest() {
        return sIsUnitTest;
    }

    public static void setIsUnitTest(final boolean isUnitTest) {
        ImageUploaderService.sIsUnitTest = isUnitTest;
    }

    /**
     * Installs a fake uploader that sleeps 1 ms per step for uploadDelay steps and reports
     * progress every 100 steps. For example, with a delay of 1000, step 300 reports 30.0. An
     * interrupt returns without onComplete; otherwise it completes with a random image id and
     * success.
     */
    public static void setTestImageUploader(final long uploadDelay) {
        sTestUploader = new ImageUploader() {
            @Override
            public void uploadImage(long vehicleId, String tag, String localUri, ImageUploader.ProgressListener listener) {

                for (long i = 0; i < uploadDelay; i++) {
                    try {
                        Thread.sleep(1);
                        // The fake ignores the listener's return value, so a cancelled worker's
                        // fake upload runs to the end.
                        if (i % 100 == 0) {
                            listener.onProgressChanged(vehicleId, tag, localUri, ((float) i / (float) uploadDelay) * 100);
                        }
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
                listener.onComplete(vehicleId, tag, localUri, new Random().nextLong(), true);
            }
        };
    }

    /**
     * One upload job built from a database row. It runs on the pool, reports progress and final
     * state through the service, and deregisters itself when finished.
     */
    private class UploadRunnable implements Runnable {
        private final        long mGroupId;
        private final        long mRequestId;
        private final        long mVehicleId;
        private final        String mLocalUri;
        private final        String mTag;
        /**
         * Progress at which the notification was last refreshed, rounded down to a multiple of 10.
         */
        private              float mLastProgress = 0f;

        /**
         * Set by refresh or onDestroy; the upload sees it only through the progress listener's
         * return value.
         */
        private AtomicBoolean mIsCancelled = new AtomicBoolean(false);

        private UploadRunnable(final long groupId, final long requestId, final long vehicleId, final String tag, final String localUri) {

            mGroupId = groupId;
            mRequestId = requestId;
            mVehicleId = vehicleId;
            mTag = tag;
            mLocalUri = localUri;
        }

        /**
         * Reads the row the cursor is positioned on, so the caller must have moved it to a row
         * first, as the foreman does with moveToNext.
         */
        private UploadRunnable(final Cursor cursor) {
            this(cursor.getLong(cursor.getColumnIndex("group_id")),
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("vehicle_id")),
                    cursor.getString(cursor.getColumnIndex("tag")),
                    cursor.getString(cursor.getColumnIndex("local_uri")));
        }

        public boolean isCancelled() {
            return mIsCancelled.get();
        }

        public void cancel() {
            mIsCancelled.set(true);
        }

        public long getGroupId() {
            return mGroupId;
        }

        public long getRequestId() {
            return mRequestId;
        }

        public long getVehicleId() {
            return mVehicleId;
        }

        public String getTag() {
            return mTag;
        }

        public String getLocalUri() {
            return mLocalUri;
        }

        @Override
        public void run() {
            Log.d(TAG + "." + mRequestId, "Upload task spinning up");
            // The row is marked RUNNING before the first broadcast, so the group state read in
            // broadcastStateUpdate already includes this change.
            mDatabase.setRequestState(mRequestId, ImageUploadManager.UploadState.RUNNING);
            Log.d(TAG + "." + mRequestId, "Starting upload");

            broadcastStateUpdate(mGroupId, mRequestId, mVehicleId, mTag, mLocalUri, ImageUploadManager.INVALID_ID, ImageUploadManager.UploadState.RUNNING);

            try {
                mImageUploader.uploadImage(mVehicleId, mTag, mLocalUri, new ImageUploader.ProgressListener() {
                    @Override
                    public boolean onProgressChanged(final long vehicleId, String tag, String localUri, final float progress) {
                        Log.d(TAG + "." + mRequestId, String.format("Upload progress: %f", progress));
                        mWorkerProgress.put(mRequestId, progress);
                        broadcastProgressUpdate(mGroupId, mRequestId, mVehicleId, mTag, mLocalUri, progress);

                        // Update the notification every 10%
                        if (progress - mLastProgress >= 10) {
                            updateNotification();
                            mLastProgress = (float) Math.floor((progress / 10)) * 10;
                        }

                        // Returning false once the worker has been cancelled is the only way
                        // cancel() is passed to the uploader from here.
                        return !isCancelled();
                    }

                    @Override
                    public void onComplete(final long vehicleId, String tag, String localUri, final long imageId, final boolean success) {
                        Log.d(TAG + "." + mRequestId, String.format("Upload complete, success: %s", String.valueOf(success)));

                        final ImageUploadManager.UploadState state;
                        if (success) {
                            state = ImageUploadManager.UploadState.SUCCEEDED;
                        } else {
                            state = ImageUploadManager.UploadState.FAILED;
                        }
                        mDatabase.setRequestState(mRequestId, state);
                        broadcastStateUpdate(mGroupId, mRequestId, mVehicleId, mTag, mLocalUri, imageId, state);

                        // SUCCEEDED and FAILED are the only states set here, and the progress
                        // entry is cleared only when isFinalState holds, so the notification stops
                        // listing a finished upload.
                        if (state.isFinalState()) {
                            mWorkerProgress.remove(mRequestId);
                            updateNotification();
                        }
                    }
                });
            } catch (final Exception e) {
                Log.d(TAG, String.format("Exception while uploading %s for %s", mLocalUri, mVehicleId));
                mDatabase.setRequestState(mRequestId, ImageUploadManager.UploadState.FAILED);
                broadcastStateUpdate(mGroupId, mRequestId, mVehicleId, mTag, mLocalUri, ImageUploadManager.INVALID_ID, ImageUploadManager.UploadState.FAILED);
                mWorkerProgress.remove(mRequestId);
            }

            // Runs after both the success and the exception paths, freeing a slot so the foreman
            // can start the next row.
            removeWorkerMapping(this);

            Log.d(TAG + "." + mRequestId, "Finishing upload");
        }
    }

    /**
     * This thread looks for new work and submits tasks to the {@link java.util.concurrent.ExecutorService}
     */
    private class ForemanThread extends Thread {
        /**
         * Starts true, so refresh runs on the first pass of the loop.
         */
        private AtomicBoolean mShouldRefresh = new AtomicBoolean(true);
        private AtomicBoolean mIsCancelled   = new AtomicBoolean(false);

        private ForemanThread() {
            super(FOREMAN_NAME);
        }

        public boolean isCancelled() {
            return mIsCancelled.get();
        }

        public void cancel() {
            mIsCancelled.set(true);
        }

        public void refresh() {
            mShouldRefresh.set(true);
        }

        @Override
        public void run() {
            // Runs once before the loop, before any worker exists, so no row this instance is
            // uploading is reset.
            resetRunningStates();

            while (!isCancelled()) {

                // compareAndSet clears the flag before refresh runs, so a request made during the
                // refresh is handled on the next pass.
                if (mShouldRefresh.compareAndSet(true, false)) {
                    ImageUploaderService.this.refresh();
                }

                // Check for available work
                synchronized (mWorkers) {
                    // The slot check and the submit happen under the same lock as
                    // removeWorkerMapping, so the worker count cannot change between them.
                    if (mWorkers.size() < PARALLEL_UPLOAD_AMOUNT && !mIsStopping.get()) {
                        Cursor nextRequest = null;
                        try {
                            nextRequest = mDatabase.nextAvailableRequest();
                            if (nextRequest.moveToNext()) {
                                clearStopSelf();
                                addWorkerTask(new UploadRunnable(nextRequest));
                            } else if (mWorkers.size() == 0) {
                                markStopSelf();
                            }
                        } finally {
                            IoUtil.close(nextRequest);
                        }
                    }

                    // The stop needs a pending stop whose time has passed, and compareAndSet on
                    // mIsStopping makes sure stopSelf is called only once; after that the loop
                    // takes no new rows.
                    if (mIsPendingStop.get() && System.currentTimeMillis() >= mStopAt.get() && mIsStopping.compareAndSet(false, true)) {
                        stopSelf();
                    }
                }
            }
        }
    }
}
