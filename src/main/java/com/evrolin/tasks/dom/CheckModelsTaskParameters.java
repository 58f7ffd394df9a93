/*
 * Bundles an SQLite database handle and an integer make id into one task argument.
 */
package com.evrolin.tasks.dom;

import android.database.sqlite.SQLiteDatabase;

public class CheckModelsTaskParameters {
	public SQLiteDatabase db;
	public int makeId;
}
