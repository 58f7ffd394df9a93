/*
 * Two null-tolerant close helpers, one for database cursors and one for any Closeable, so a
 * finally block can pass a resource that was never opened.
 */
package com.evrolin.utilities;

import android.database.Cursor;

import java.io.Closeable;

/**
 * Quiet close for finally blocks: null is skipped and a failure to close is ignored.
 */
public class IoUtil {

    public static void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
