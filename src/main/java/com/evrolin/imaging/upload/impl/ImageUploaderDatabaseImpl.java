package com.evrolin.imaging.upload.impl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrolin.imaging.upload.ImageUploadManager.UploadState;
import com.evrolin.utilities.IoUtil;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageUploaderDatabaseImpl implements ImageUploaderDatabase {
    private static final String DATABASE_NAME = "ImageUploader.db";
    private static final int VERSION = Versions.ADDED_TAG;
    private static final int INVALID_DB_ID = -1;

    final DatabaseHelper mDatabaseHelper;
    private static volatile ImageUploaderDatabaseImpl sInstance;

    /**
     * Only the application context is stored, so the singleton never keeps an Activity alive after
     * it is destroyed.
     */
    public static ImageUploaderDatabaseImpl getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }

            if (context instanceof Activity) {
                throw new IllegalArgumentException("Context must be the application context.");
            }

            synchronized (ImageUploaderDatabaseImpl.class) {
                if (sInstance == null) {
                    sInstance = new ImageUploaderDatabaseImpl(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    private ImageUploaderDatabaseImpl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        if (context instanceof Activity) {
            throw new IllegalArgumentException("Context must be the application context.");
        }

        // The constructor repeats the null and Activity checks from getInstance.
        mDatabaseHelper = new DatabaseHelper(context, DATABASE_NAME, VERSION);
    }

    private final void createImageTable(SQLiteDatabase db) {
        // Group rows keep group_id at -1 and no local_uri; member rows store their group's _id in
        // group_id. The state column holds UploadState ordinals, so reordering that enum changes
        // the meaning of stored rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS Images ( _id INTEGER PRIMARY KEY, group_id INTEGER NOT NULL DEFAULT " +
                INVALID_DB_ID + ", vehicle_id INTEGER NOT NULL, tag TEXT, state INTEGER NOT NULL, local_uri TEXT, " +
                "timestamp INTEGER NOT NULL, FOREIGN KEY (group_id) REFERENCES _id);");
    }

    /**
     * Insert a group request in the {@link UploadState#PENDING} state and return its newly added row ID.
     * @param vehicleId The vehicle ID that this request is associated with.
     * @param tag The tag for this request, may be null.
     * @return The row ID of the new group, or -1 if the insert failed.
     */
    public long addGroup(long vehicleId, String tag) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            // The -1 group_id is what marks this row as a group everywhere else in this class.
            values.put("group_id", (long) INVALID_DB_ID);
            values.put("vehicle_id", vehicleId);
            values.put("tag", tag);
            values.put("state", UploadState.PENDING.ordinal());
            values.put("timestamp", System.currentTimeMillis());

            return db.insert("Images", null, values);
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public long addGroup(long vehicleId) { return addGroup(vehicleId, null); }

    /**
     * Insert a single image request as a member of an existing group and return its newly added row ID. The vehicle
     * ID and tag are taken from the group.
     * @param groupId The group ID that this member belongs to.
     * @param localUri The local URI of the image on the device.
     * @param state The {@link UploadState}.
     * @return The row ID of the new member, or -1 if the group was not found or the insert failed.
     */
    public long addImageForGroup(long groupId, String localUri, UploadState state) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        Cursor requestCursor = null;

        try {
            db.beginTransaction();

            // Vehicle ID and tag are copied from whatever row has this ID; if no row exists, -1 is
            // returned and nothing is inserted.
            requestCursor = queryByRequestId(groupId);

            if (!requestCursor.moveToNext()) {
                return INVALID_DB_ID;
            }

            long vehicleId = requestCursor.getLong(requestCursor.getColumnIndex("vehicle_id"));
            String tag = requestCursor.getString(requestCursor.getColumnIndex("tag"));

            // The cursor is closed before the insert and set to null so the finally block does not
            // close it a second time.
            IoUtil.close(requestCursor); requestCursor = null;

            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("vehicle_id", vehicleId);
            values.put("tag", tag);
            values.put("local_uri", localUri);
            values.put("state", state.ordinal());
            values.put("timestamp", System.currentTimeMillis());

            return db.insert("Images", null, values);
        } finally {
            IoUtil.close(requestCursor);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Update the {@link UploadState} value for requests based on the provided ID. When the ID belongs to a group,
     * the state of all its members is updated; otherwise only the single request is updated. When pausing or
     * cancelling, requests that have already {@link UploadState#SUCCEEDED SUCCEEDED} are not updated.
     * @param requestId The request ID.
     * @param state The new {@link UploadState}.
     * @return true if the state was updated, false otherwise.
     */
    public boolean setRequestState(long requestId, UploadState state) {
        boolean success = false;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        Cursor requestCursor = null;

        try {
            db.beginTransaction();

            requestCursor = queryByRequestId(requestId);

            if (!requestCursor.moveToNext()) {
                return false;
            }

            /*
             * If the provided request ID corresponds to a group, match its members by group_id;
             * otherwise match the single request by its own ID.
             */
            StringBuilder whereClause = new StringBuilder();
            // A group row's own state is never written here; only its members are updated. The
            // group's state is derived from them in queryByRequestId.
            if (requestCursor.getLong(requestCursor.getColumnIndex("group_id")) == INVALID_DB_ID) {
                whereClause.append("group_id").append("=?");
            } else {
                whereClause.append("_id").append("=?");
            }

            /*
             * When cancelling or pausing, don't overwrite the state of rows that have already succeeded.
             */
            String[] whereArgs;
            // Rows already SUCCEEDED keep that state. Other target states overwrite every matched
            // row.
            if (state == UploadState.PAUSED || state == UploadState.CANCELLED) {
                whereClause.append(" AND ").append("state").append("!=?");
                whereArgs = new String[] {
                        String.valueOf(requestId),
                        String.valueOf(UploadState.SUCCEEDED.ordinal())
                };
            } else {
                whereArgs = new String[] {
                        String.valueOf(requestId)
                };
            }

            ContentValues values = new ContentValues();
            values.put("state", state.ordinal());
            // Returns false when nothing matched, for example a group with no members, or one
            // whose members have all succeeded when pausing.
            int affectedRows = db.update("Images", values, whereClause.toString(), whereArgs);
            success = affectedRows > 0;
        } finally {
            IoUtil.close(requestCursor);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return success;
    }

    /**
     * Queries requests, optionally filtered by state, excluding group rows, and restricted to one group.
     * @return {@link Cursor} to iterate through requests
     */
    private Cursor queryForRequests(EnumSet<UploadState> states, boolean excludeGroup, Long groupId) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        List<String> whereArgs = new LinkedList<String>();
        StringBuilder whereClause = new StringBuilder();

        if (states != null) {
            // Builds one placeholder per state; two states give "state in (?,?)". Arguments are
            // added in EnumSet order, so their count always matches the placeholders.
            if (states.size() > 1) {
                whereClause.append("state").append(" in (");
                for (int i = 0; i < states.size(); ++i) {
                    whereClause.append("?");
                    if (i < states.size() - 1) {
                        whereClause.append(",");
                    }
                }
                whereClause.append(")");
            } else {
                whereClause.append("state").append("=?");
            }

            for (UploadState state : states) {
                whereArgs.add(String.valueOf(state.ordinal()));
            }
        }

        // Group rows are the only rows with group_id -1, so this keeps member rows only.
        if (excludeGroup) {
            whereClause.append(whereClause.length() > 0 ? " AND " : "")
                    .append("group_id")
                    .append("!=?");
            whereArgs.add(String.valueOf(INVALID_DB_ID));
        }

        if (groupId != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : "")
                    .append("group_id")
                    .append("=?");
            whereArgs.add(String.valueOf(groupId));
        }

        return db.query("Images", null, whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]), null,
                null, null);
    }

    /**
     * Queries all upload requests.
     * @return {@link Cursor} to iterate through uploads
     */
    public Cursor queryForRequests() {
        return queryForRequests(null, false);
    }

    public Cursor queryForRequests(EnumSet<UploadState> states) {
        return queryForRequests(states, false);
    }

    public Cursor queryForRequests(EnumSet<UploadState> states, boolean excludeGroup) {
        return queryForRequests(states, excludeGroup, null);
    }

    /**
     * Query request based on a request ID. For a group request, the returned state is the lowest state of its
     * members.
     * @param requestId The request ID.
     * @return A {@link Cursor} containing data for the request ID.
     */
    public Cursor queryByRequestId(long requestId) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // requestId is formatted into the subquery as a plain number. For a group, state is the
        // lowest member ordinal. If the group has no members, MIN yields NULL for state.
        String sqlQuery = String.format(Locale.US,
                "SELECT %s, %s, %s, %s, %s, %s, " +
                "CASE " +
                    "WHEN %s = %d THEN (SELECT MIN(%s) FROM %s WHERE %s = %d) " +
                    "ELSE %s " +
                "END as %s " +
                "FROM %s WHERE %s = ?",
                "_id", "group_id", "vehicle_id", "tag", "local_uri", "timestamp",
                "group_id", INVALID_DB_ID, "state", "Images", "group_id", requestId,
                "state",
                "state",
                "Images",
                "_id");

        return db.rawQuery(sqlQuery, new String[]{String.valueOf(requestId)});
    }

    /**
     * Query upload items matching the provided group ID.
     * @param groupId The group ID.
     * @return A {@link Cursor} containing data for the specified group ID.
     */
    public Cursor queryByGroupId(long groupId) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        String whereClause = "group_id=?";
        String whereArgs[] = new String[]{String.valueOf(groupId)};

        return db.query("Images", null, whereClause, whereArgs, null, null, null);
    }

    /**
     * Query upload items matching the provided vehicle ID, excluding group rows.
     * @param vehicleId The vehicle ID.
     * @return A {@link Cursor} containing data for the specified vehicle ID.
     */
    public Cursor queryByVehicleId(long vehicleId) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        String whereClause = "vehicle_id=? AND group_id!=?";
        String whereArgs[] = new String[]{String.valueOf(vehicleId), String.valueOf(INVALID_DB_ID)};

        return db.query("Images", null, whereClause, whereArgs, null, null, null);
    }

    /**
     * Count the number of images in a group for the given states. This excludes the group row itself.
     * @param groupId The group ID
     * @param states The states from which to count
     * @return The number of images for the given states.
     */
    public int countForGroup(long groupId, EnumSet<UploadState> states) {
        Cursor c = null;
        try {
            c = queryForRequests(states, true, groupId);
            return c.getCount();
        } finally {
            IoUtil.close(c);
        }
    }

    /**
     * Get the next queued request and change its state to {@link UploadState#RUNNING}.
     * @return A {@link Cursor} containing data for the next available request, whose {@link UploadState}
     * will be {@link UploadState#RUNNING}, or an empty {@link Cursor} if no request is queued.
     */
    public synchronized Cursor nextAvailableRequest() {
        // Synchronized so two callers of this instance cannot both pick the same QUEUED row before
        // it is marked RUNNING.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Cursor cursor;

        try {
            db.beginTransaction();

            // Group rows are excluded, so only member images are handed out.
            cursor = queryForRequests(EnumSet.of(UploadState.QUEUED), true);

            if (!cursor.moveToNext()) {
                // The empty cursor is returned open; the caller closes it, as with the non-empty
                // result.
                return cursor;
            }

            long requestId = cursor.getLong(cursor.getColumnIndex("_id"));
            // Runs inside this method's transaction, so the state change commits together with the
            // surrounding transaction.
            setRequestState(requestId, UploadState.RUNNING);
            IoUtil.close(cursor);
            // Re-queried so the returned row shows the RUNNING state rather than the stale QUEUED
            // value.
            cursor = queryByRequestId(requestId);
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return cursor;
    }

    /**
     * Delete a group request together with its members.
     * @param requestId The group request ID.
     * @return Returns true if any db entries were deleted, false otherwise.
     */
    public boolean delete(long requestId) {
        boolean deleteSucceeded = false;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        Cursor cursor = null;

        try {
            // The first condition matches only the group row itself. If requestId belongs to a
            // member, neither condition matches and nothing is deleted.
            String sqlString = "DELETE FROM Images WHERE " +
                               "(_id=? AND group_id=?) OR " +
                               "group_id=?";
            String[] whereArgs = new String[]{String.valueOf(requestId),
                                              String.valueOf(INVALID_DB_ID),
                                              String.valueOf(requestId)};

            db.execSQL(sqlString, whereArgs);

            // changes() reports the rows removed by the DELETE just run on this connection, since
            // execSQL returns no count.
            cursor = db.rawQuery("SELECT changes() AS affected_row_count", null);
            if (cursor.moveToNext() && (cursor.getInt(0) > 0)) {
                deleteSucceeded = true;
            }
        } finally {
            IoUtil.close(cursor);
        }

        return deleteSucceeded;
    }

    /**
     * Changes the status of any items in {@link UploadState#RUNNING} to {@link UploadState#QUEUED}. This is to be
     * called to reset the status of previously started upload requests in case the application is shut off before the
     * uploads finish.
     */
    public void resetRunningToQueued() {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("state", UploadState.QUEUED.ordinal());
        // Every RUNNING row returns to QUEUED so nextAvailableRequest can hand it out again.
        db.update("Images", cv, "state=?", new String[]{String.valueOf(UploadState.RUNNING.ordinal())});
    }

    /**
     * Completely clears database of images.
     */
    public void clear() {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.execSQL("DELETE FROM Images");
    }

    void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, int version){
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createImageTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Fresh installs get the tag column from createImageTable. Databases older than
            // ADDED_TAG gain it here, and their existing rows get a NULL tag.
            if (oldVersion < Versions.ADDED_TAG) {
                db.execSQL("ALTER TABLE Images ADD COLUMN tag TEXT");
            }
        }
    }

    /**
     * VERSION must equal the newest constant here, and each new constant needs a matching step in
     * onUpgrade.
     */
    private static class Versions {
        public static final int INITIAL = 1;
        public static final int ADDED_TAG = 4;
    }
}
