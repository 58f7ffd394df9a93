/*
 * Generic argument for a database query: table, where-clause items, result class and ordering,
 * with db null and strings empty until the caller sets them.
 */
package com.evrolin.tasks.dom;

import android.database.sqlite.SQLiteDatabase;

import com.evrolin.database.dom.WhereClauseItem;

import java.util.ArrayList;

public class GetDbItemTaskParams<T> {
	public SQLiteDatabase db = null;
	public String tableName = "";
	public ArrayList<WhereClauseItem> items;
	public Class<T> type;
	public String orderBy = "";
	public String orderDir = "";
}
