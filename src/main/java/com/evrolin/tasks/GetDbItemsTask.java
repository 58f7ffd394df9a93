/*
 * Generic background read of one SQLite table into objects of a given class, matching columns to
 * public field names. It first waits until the local database's temporary cache holds no values
 * for the table. It then builds a SELECT of every public field of the type, with an optional WHERE
 * of column and value pairs joined by AND, and an optional ORDER BY with a direction. Each row
 * becomes a new instance whose fields are set by reflection according to the cursor's column
 * types. A progress dialog is shown before the read and dismissed after it, both posted to the
 * activity's UI thread.
 */
package com.evrolin.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.database.dom.WhereClauseItem;
import com.evrolin.tasks.dom.GetDbItemTaskParams;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class GetDbItemsTask<T> extends AsyncTask<GetDbItemTaskParams<T>, Void, ArrayList<T>>
{
	private static final String SELECT = "SELECT";
	
	private ProgressDialog progress;
	private Context currentContext;
	private Activity activityObject;
	
	public GetDbItemsTask(Context inContext, Activity inActivityObject) {
		currentContext = inContext;
		activityObject = inActivityObject;
	}

	@Override
    protected void onPreExecute() {
            super.onPreExecute();
            activityObject.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progress = new ProgressDialog(currentContext);
					progress.setMessage(currentContext.getString(R.string.General_LoadingFromDb));
					progress.setCancelable(false);
					progress.show();
				}
			});
            
    }
	
	@SuppressWarnings(
	{
		"unchecked",
	})
	@Override
	protected ArrayList<T> doInBackground(GetDbItemTaskParams<T>... inParams)
	{
		SQLiteDatabase db = inParams[0].db;
		String tableName = inParams[0].tableName;
		ArrayList<WhereClauseItem> items = inParams[0].items;
		String orderBy = inParams[0].orderBy;
		String orderDir = inParams[0].orderDir;
		Class<T> type = inParams[0].type;

		Cursor result = null;
		
		// An empty cache list is turned into null so that the wait loop below ends at once.
		ArrayList<T> values = EvroLinApplication.getInst().getLocalDatabase().temporaryCache.getValues(tableName, type);
		if (values.size() == 0)
			values = null;
			
		// Polls every 100 ms while the temporary cache still holds values for this table. The
		// database is read only once the cache is empty. An interrupt, as cancel(true) gives, ends
		// the wait and the task with an empty list.
		while (values != null) {
			try {
				Thread.sleep(100);
				values = EvroLinApplication.getInst().getLocalDatabase().temporaryCache.getValues(tableName, type);
				if (values.size() == 0)
					values = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return new ArrayList<T>();
			}
		}
		
		// The wait loop only ends with values set to null, so this branch always runs. Without an
		// open db the task returns null.
		if (values == null || values.size() == 0) {
			if (db != null && db.isOpen())
			{
				StringBuilder sb = new StringBuilder(SELECT);
				values = new ArrayList<T>();
				
				int i = 0;
				// getFields returns only public fields, including inherited ones, so every public
				// field must name a column of the table. For fields a, b and c the query starts
				// SELECT a, b, c FROM the table.
				for (Field column : type.getFields())
				{
					sb.append(" ").append(column.getName());
					if (i < type.getFields().length - 1)
					{
						sb.append(",");
					}
					i++;
				}
				
				sb.append(" FROM ").append(tableName);
				
				if (items != null && items.size() > 0)
				{
					sb.append(" WHERE ");
					
					i = 0;
					for (WhereClauseItem curItem : items)
					{
						if (curItem != null)
						{
							// Each value is appended exactly as given, with no quoting, so a
							// string value must already carry its SQL quotes. For column make,
							// equals true and value 5, the clause reads make = 5.
							sb.append(curItem.column).append(curItem.equals ? " = " : " != ").append(curItem.value);
							if (i < items.size() - 1)
							{
								sb.append(" AND ");
							}
						}
						i++;
					}
				}
				
				// With orderBy name and orderDir DESC, the query ends in ORDER BY name DESC.
				if (!TextUtils.isEmpty(orderBy))
				{
					sb.append(" ORDER BY ").append(orderBy);
				}
				
				if (!TextUtils.isEmpty(orderDir))
				{
					sb.append(" ").append(orderDir);
				}
				
				result = db.rawQuery(sb.toString(), null);
				
				if (result != null && !result.isClosed())
				{
					if (result.moveToFirst())
					{
						do
						{
							try
							{
								// newInstance needs an accessible no-argument constructor. If it
								// fails, the exception is reported and that row is skipped.
								T curItem = type.newInstance();
								int colIndex;
								for (Field column : type.getFields())
								{
									colIndex = result.getColumnIndex(column.getName());
									// Fields with no matching column in the result keep their
									// default values.
									if (colIndex != -1)
									{
										try
										{
											switch (result.getType(colIndex))
											{
												case Cursor.FIELD_TYPE_FLOAT:
													// A Double or double field gets the stored double,
													// not a value narrowed to float.
													if (column.getType() == Double.class || column.getType() == double.class)
													{
														column.set(curItem, result.getDouble(colIndex));
													}
													else 
													{
														column.set(curItem, result.getFloat(colIndex));
													}
													break;
												case Cursor.FIELD_TYPE_STRING:
													// SQLite has no boolean type, so a boolean field is
													// read from text. The text true in any letter case
													// gives true, and any other text gives false.
													if (column.getType() == Boolean.class || column.getType() == boolean.class)
													{
														if (result.getString(colIndex).equalsIgnoreCase("true"))
														{
															column.set(curItem, true);
														}
														else
														{
															column.set(curItem, false);
														}
													}
													else
													{
														column.set(curItem, result.getString(colIndex));
													}
													break;
												case Cursor.FIELD_TYPE_INTEGER:
													// getInt would cut a long value to 32 bits, and a
													// Long field takes no Integer.
													if (column.getType() == Long.class || column.getType() == long.class)
													{
														column.set(curItem, result.getLong(colIndex));
													}
													else
													{
														column.set(curItem, result.getInt(colIndex));
													}
													break;
												case Cursor.FIELD_TYPE_NULL:
													column.set(curItem, null);
													break;
												case Cursor.FIELD_TYPE_BLOB:
													column.set(curItem, result.getBlob(colIndex));
													break;
												default:
													break;
											}
										}
										catch (Exception e)
										{
											// A failure setting one field, such as a type
											// mismatch, is reported, and the remaining fields are
											// still filled.
											EvroLinApplication.handleException("LocalDatabase", e);
										}
									}
								}
								values.add(curItem);
							}
							catch (Exception e)
							{
								EvroLinApplication.handleException("LocalDatabase", e);
							}
						} while (result.moveToNext());
					}
					result.close();
				}
			}
		}
		return values;
	}
	
	
	@Override
	protected void onPostExecute(ArrayList<T> param) {
		// onPostExecute already runs on the UI thread, so runOnUiThread runs the dismiss
		// immediately.
		activityObject.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
	                progress.dismiss();
				} catch (Exception e) {
					EvroLinApplication.handleException("DeleteVehicleTask", e);
				}
			}
		});
	}
}
