/*
 * Holds the column names and the create statement for the single Images table, where group rows
 * and image rows live side by side.
 */
package com.evrolin.imaging.upload.impl;

final class ImageUploadTables {

    public static final class Image {

        /**
         * Default value of group_id, and the value ImageUploadManagerImpl uses to tell group rows
         * from image rows.
         */
        public static final long NO_GROUP_ID = -1L;
        public static final String TABLE_NAME = "Images";
        public static final String ID = "_id";
        public static final String GROUP_ID = "group_id";
        public static final String VEHICLE_ID = "vehicle_id";
        public static final String TAG = "tag";
        public static final String STATE = "state";
        public static final String LOCAL_URI = "local_uri";
        public static final String TIMESTAMP = "timestamp";

        /**
         * tag and local_uri may be null, which group rows rely on for local_uri. state holds an
         * UploadState ordinal, and timestamp must always be present.
         */
        public static final String CREATE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ( "
                + ID + " INTEGER PRIMARY KEY, "
                + GROUP_ID + " INTEGER NOT NULL DEFAULT -1, "
                + VEHICLE_ID + " INTEGER NOT NULL, "
                + TAG + " TEXT, "
                + STATE + " INTEGER NOT NULL, "
                + LOCAL_URI + " TEXT, "
                + TIMESTAMP + " INTEGER NOT NULL, "
                + "FOREIGN KEY (" + GROUP_ID + ") REFERENCES " + ID + ");";
    }
}
