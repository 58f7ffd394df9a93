/*
 * Keeps a SQLite database whose tables are built by reflection from the public fields of the
 * classes listed in TableNames, one table per class. onCreate adopts that shared list and builds
 * each table through addTable. The insertValue overloads write objects field by field as text, and
 * getItems reads rows back by running GetDbItemsTask and waiting for its result. reset, onUpgrade
 * and shouldRefresh drop the listed tables and call onCreate again, which discards their rows.
 */
package com.evrolin.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Pair;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.database.dom.WhereClauseItem;
import com.evrolin.tasks.GetDbItemsTask;
import com.evrolin.tasks.dom.GetDbItemTaskParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public class LocalDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "CFS_MINI_DB";
	public LocalDatabase(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	/**
	 * onCreate points this at the static list in TableNames, so addTable appends to that shared
	 * list; it stays null until onCreate runs in this process.
	 */
	ArrayList<Pair<String,Class<?>>> sqlTables;
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Kept only in memory; shouldRefresh measures table age from this moment.
		dateCreated = new Date();
		sqlTables = TableNames.sqlTables;
		for(Pair<String, Class<?>> pair : sqlTables) {
			addTable(db,pair.first, pair.second);
		}
	}
	public Date dateCreated;
	public boolean useLocalCache = true;
	public LocalCache temporaryCache = new LocalCache();
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for(Pair<String,Class<?>> pair : sqlTables)  {
			db.execSQL("DROP TABLE IF EXISTS " + pair.second.getSimpleName()+"s");
		}
		onCreate(db);
	}
	public void reset() {
		EvroLinApplication.getInst().initialLoaded = false;
		SQLiteDatabase db = getWritableDatabase();
		for(Pair<String,Class<?>> pair : sqlTables)  {
			db.execSQL("DROP TABLE IF EXISTS " + pair.second.getSimpleName()+"s");
		}
		onCreate(db);
	}
	public void addTable(SQLiteDatabase db,String tableName,Class<?> type) {
		// Pair equality checks both the name and the class, so a table already listed is not added
		// twice.
		if(!sqlTables.contains(new Pair<String,Class<?>>(tableName,type))) {
			sqlTables.add(new Pair<String,Class<?>>(tableName,type));
		}
		// Any existing table of that name is dropped first, so calling this on a live table
		// discards its rows.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		Field[] variables = type.getFields();
		int i = 0;
		StringBuilder newTableSql = new StringBuilder();
		newTableSql.append("CREATE TABLE ").append(tableName).append(" ( ");
		for(Field variable : variables) {
			// Each column is the field name, a padded type word and maybe a key clause; e.g. int
			// field lotsId in table Lots gives "lotsId INTEGER PRIMARY KEY ".
			newTableSql.append(variable.getName()).append(getTypeString(variable)).append(isPrimaryKey(tableName,variable));
			if(i < variables.length -1) {
				newTableSql.append(", ");
			}
			i++;
		}
		newTableSql.append(" )");
		db.execSQL(newTableSql.toString());
	}
	private String getTypeString(Field variable) {
		String ret = "";
		String typeString = variable.getType().toString();
		// Class.toString gives "int" or "long" only for primitives and "class java.lang.Integer"
		// for boxed types, so only primitive int and long fields become INTEGER; all others become
		// TEXT.
		if(typeString.equals("int") || typeString.equals("long")) {
			ret = " INTEGER ";
		}else {
			ret = " TEXT ";
		}
		return ret;
	}
	private String isPrimaryKey(String className, Field variable) {
		String ret = "";
		// The match is the table name passed in plus "Id", ignoring case, and a table named
		// exactly "Model" never gets a primary key.
		if(variable.getName().equalsIgnoreCase(className + "Id") && !className.equalsIgnoreCase("Model")) {
			ret = "PRIMARY KEY ";
		}
		return ret;
	}
	/**
	 * Each object goes to a table named after its simple class name plus "s", e.g. a Make goes to
	 * "Makes", with every field stored as its toString text.
	 */
	public void insertValue(Object[] object) {
		try{
			SQLiteDatabase db = getWritableDatabase();
			if(db != null && db.isOpen()){
				for(Object obj : object){
					ContentValues row = new ContentValues();
					Field[] objectFields = obj.getClass().getFields();
					for(Field var : objectFields){
						try{
							Object fieldValue = var.get(obj);
							// A null field throws here; the inner catch reports it and the row is
							// inserted without that column.
							row.put(var.getName(), fieldValue.toString());
						}catch(Exception e){
							EvroLinApplication.handleException("LocalDatabase", e);
						}
					}
					// CONFLICT_IGNORE keeps an existing row with the same key, so repeated inserts
					// leave stored data unchanged.
					db.insertWithOnConflict(obj.getClass().getSimpleName() + "s", null, row, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}catch(Exception e){
			EvroLinApplication.handleException("LocalDatabase", e);
		}
	}
	public void insertValue(Object obj) {
		try{
			SQLiteDatabase db = getWritableDatabase();
			if(db != null && db.isOpen()){
					ContentValues row = new ContentValues();
					Field[] objectFields = obj.getClass().getFields();
					for(Field var : objectFields){
						try{
							Object fieldValue = var.get(obj);
							row.put(var.getName(), fieldValue.toString());
						}catch(Exception e){
							EvroLinApplication.handleException("LocalDatabase", e);
						}
					}
					db.insertWithOnConflict(obj.getClass().getSimpleName() + "s", null, row, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}catch(Exception e){
			EvroLinApplication.handleException("LocalDatabase", e);
		}
	}
	/**
	 * LocalCache's background write uses this overload; it skips null fields, leaving their
	 * columns out of the row without reporting an exception.
	 */
	public void insertValue(Object[] object, String tableNameBase) {
		try{
			SQLiteDatabase db = getWritableDatabase();
			if(db != null && db.isOpen()){
				for(Object obj : object){
					ContentValues row = new ContentValues();
					Field[] objectFields = obj.getClass().getFields();
					for(Field var : objectFields){
						try{
							Object fieldValue = var.get(obj);
							if(fieldValue != null) {
								row.put(var.getName(), fieldValue.toString());
							}
						}catch(Exception e){
							EvroLinApplication.handleException("LocalDatabase", e);
						}
					}
					// CONFLICT_REPLACE removes any row with the same key and inserts this one, so
					// the latest values win.
					db.insertWithOnConflict(tableNameBase, null, row, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
		}catch(Exception e){
			EvroLinApplication.handleException("LocalDatabase", e);
		}
	}
	public void insertValue(Object obj,String tableNameBase) {
		try{
			SQLiteDatabase db = getWritableDatabase();
			if(db != null && db.isOpen()){
					ContentValues row = new ContentValues();
					Field[] objectFields = obj.getClass().getFields();
					for(Field var : objectFields){
						try{
							Object fieldValue = var.get(obj);
							row.put(var.getName(), fieldValue.toString());
						}catch(Exception e){
							EvroLinApplication.handleException("LocalDatabase", e);
						}
					}
					db.insertWithOnConflict(tableNameBase, null, row, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}catch(Exception e){
			EvroLinApplication.handleException("LocalDatabase", e);
		}
	}
	/**
	 * Runs GetDbItemsTask on the thread pool and blocks the calling thread in get() until it
	 * finishes; on any failure the error is reported and an empty list returned.
	 */
	public <T> ArrayList<T> getItems(String tableName, ArrayList<WhereClauseItem> whereItems, String orderBy, String orderDirection, Class<T> type,Activity activity, Context context) {
		GetDbItemsTask<T> task = new GetDbItemsTask<T>(context, activity);
		GetDbItemTaskParams<T> params 	= new GetDbItemTaskParams<T>();
		params.db 					= getReadableDatabase();
		params.items 				= whereItems;
		params.orderBy 				= orderBy;
		params.orderDir 			= orderDirection;
		params.tableName 			= tableName;
		params.type					= type;
		
		ArrayList<T> ret = new ArrayList<T>();
		try{
			ret = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get();
		}catch(Exception e){
			EvroLinApplication.handleException("LocalDatabase", e);
		}
		return ret;
	}
	public <T> ArrayList<T> getItems_SingleWhere(String tableName, WhereClauseItem whereClauseItem, String orderBy, String orderDirection, Class<T> type,Activity activity, Context context) {
		ArrayList<WhereClauseItem> whereItems = new ArrayList<WhereClauseItem>();
		if(whereClauseItem != null) {
			whereItems.add(whereClauseItem);
		}
		
		return getItems( tableName,  whereItems,  orderBy,  orderDirection,  type, activity,  context);
	}
	public boolean shouldRefresh(Date referenceDate) {
		boolean hasExpired = false;
		int numberOfHoursPerRefresh  = 12;
		// Opening the database first can run onCreate for a new file, which sets dateCreated
		// before it is read below.
		SQLiteDatabase db = getWritableDatabase();
		// Age is cut to whole hours and must exceed 12, so 12 h 59 min gives 12 and no refresh,
		// while 13 h gives 13 and a rebuild.
		long diff = referenceDate.getTime() - dateCreated.getTime();
		long millisecondsToHours = 60*60*1000;
		long hours = diff / millisecondsToHours;
		if(hours > numberOfHoursPerRefresh) {
			hasExpired = true;
			EvroLinApplication.getInst().initialLoaded = false;
			for(Pair<String, Class<?>> pair : sqlTables) {
				db.execSQL("DROP TABLE IF EXISTS " + pair.first);
			}
			onCreate(db);
		}
		return hasExpired;
	}
}
