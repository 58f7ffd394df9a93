/*
 * Caps running UploaderThumbnailRetrivalTask instances at _arraySize, 3 by default, and queues the
 * rest first in, first out. Each task calls removeTask on itself from onPostExecute, which frees
 * its slot and starts the oldest queued request whose url is not dismissed. dismissedFiles is
 * matched against each request's url field.
 */
package com.evrolin.tasks.manager;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evrolin.tasks.UploaderThumbnailRetrivalTask;
import com.evrolin.tasks.dom.UploaderThumbnailRetrivalTaskParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UploaderThumbnailRetrivalTaskManager 
{
	private volatile Queue<UploaderThumbnailRetrivalTaskParameters> _taskQueue;
	private volatile List<AsyncTask<UploaderThumbnailRetrivalTaskParameters, Void, Bitmap>> _taskArray;
	private volatile List<String> dismissedFiles;
	private volatile int _arraySize;
	
	public UploaderThumbnailRetrivalTaskManager()
	{
		_taskQueue = new ConcurrentLinkedQueue<UploaderThumbnailRetrivalTaskParameters>();
		_taskArray = new ArrayList<AsyncTask<UploaderThumbnailRetrivalTaskParameters, Void, Bitmap>>();
		dismissedFiles = new ArrayList<String>();
		_arraySize = 3;
	}
	
	public void addTask(UploaderThumbnailRetrivalTaskParameters paras)
	{
		dismissedFiles.remove(paras.url);
		// Order is kept: while any request waits, new ones queue behind it even if a slot is free.
		if(_taskArray.size() < _arraySize && _taskQueue.size() == 0)
		{
			_taskArray.add(new UploaderThumbnailRetrivalTask().execute(paras));
		}
		else
		{
			_taskQueue.add(paras);
		}
	}
	
	public void removeTask(UploaderThumbnailRetrivalTask task)
	{
		_taskArray.remove(task);
		if(!_taskQueue.isEmpty())
		{
			// The null start forces at least one dequeue; a dismissed url found there is taken out
			// of dismissedFiles, so a second queued entry with that url would start.
			UploaderThumbnailRetrivalTaskParameters paras = null;
			//skip queued entries whose url has been dismissed
			while(checkIfDismissed(paras))
			{
			     // Every queued entry was dismissed, so nothing starts.
			     if(_taskQueue.isEmpty()) {return;}
			     paras = _taskQueue.remove();
			}
			_taskArray.add(new UploaderThumbnailRetrivalTask().execute(paras));
		}
	}
	
	public void clearTasks()
	{
		for(AsyncTask<UploaderThumbnailRetrivalTaskParameters, Void, Bitmap> task : _taskArray)
		{
			task.cancel(true);
		}
		_taskArray.clear();
		_taskQueue.clear();
	}
	
	/**
	 * Only later addTask calls see the new limit, because removeTask starts one replacement per
	 * finished task without checking it.
	 */
	public void setArraySize(int newSize)
	{
		_arraySize = newSize;
	}
	
	public void addDismissedFile(String file)
	{
		dismissedFiles.add(file);
	}
	
	public boolean hasTasks()
	{
		return !_taskQueue.isEmpty() || _taskArray.size() != 0;
	}
	
	/**
	 * Null counts as dismissed so that the loop begins by dequeuing.
	 */
	private boolean checkIfDismissed(UploaderThumbnailRetrivalTaskParameters params)
	{
		boolean isDismissed = true;
		if(params != null)
		{
			if(dismissedFiles.contains(params.url))
			{
				dismissedFiles.remove(params.url);
			}
			else
			{
				isDismissed = false;
			}
		}
		
		return isDismissed;
	}
}
