package com.evrolin.database;

import com.allevex.android.evrolin.EvroLinApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCache{
	private volatile Map<String,List<Object>> objectLists = new HashMap<String,List<Object>>();
	/**
	 * Keeps the array readable in memory while a background thread writes it to the table called
	 * name. The entry is dropped once that write returns, unless a later call for the same name
	 * has replaced it. A null array is ignored.
	 */
	public synchronized void storeValues(final String name, final Object[] objects) {
		if(objects != null) {
			final List<Object> values = Arrays.asList(objects);
			objectLists.put(name, values);
			Thread thread = new Thread() {
				@Override
				public void run(){
					EvroLinApplication.getInst().getLocalDatabase().insertValue(objects, name);
					synchronized(LocalCache.this) {
						if(objectLists.get(name) == values) {
							removeValues(name);
						}
					}
				}
			};
			thread.start();
		}
	}
	/**
	 * Returns a new list, which is empty once name is absent or flushed. Casts are unchecked, so a
	 * wrong type fails only where elements are used.
	 */
	public synchronized <T> ArrayList<T> getValues(String name, Class<T> type) {
		ArrayList<T> objects = new ArrayList<T>();
		List<Object> objectArray = objectLists.get(name);
		if(objectArray != null) {
			for(Object object : objectArray){
				objects.add((T)object);
			}
		}
		return objects;
	}
	public synchronized void removeValues(String name) {
		objectLists.remove(name);
	}
}
