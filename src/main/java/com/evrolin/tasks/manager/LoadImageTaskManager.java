/*
 * Limits LoadImageTask runs to _arraySize at once, 3 unless setArraySize changes it, and holds the
 * rest in a FIFO queue. Dismissals are keyed by the file field: addDismissedFile records one,
 * addTask clears one for its file, and removeTask skips queued requests whose file is still
 * dismissed, consuming that entry.
 */
package com.evrolin.tasks.manager;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evrolin.tasks.LoadImageTask;
import com.evrolin.tasks.dom.LoadImageTaskParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LoadImageTaskManager 
{
	private volatile Queue<LoadImageTaskParameters> _taskQueue;
	private volatile List<AsyncTask<LoadImageTaskParameters, Void, Bitmap>> _taskArray;
	private volatile List<String> dismissedFiles;
	private volatile int _arraySize;
	
	public LoadImageTaskManager()
	{
		_taskQueue = new ConcurrentLinkedQueue<LoadImageTaskParameters>();
		_taskArray = new ArrayList<AsyncTask<LoadImageTaskParameters, Void, Bitmap>>();
		dismissedFiles = new ArrayList<String>();
		_arraySize = 3;
	}
	
	public void addTask(LoadImageTaskParameters paras)
	{
		dismissedFiles.remove(paras.file);
		// A new request bypasses the queue only when a slot is free and nothing waits, so it never
		// overtakes requests already queued.
		if(_taskArray.size() < _arraySize && _taskQueue.size() == 0)
		{
			_taskArray.add(new LoadImageTask().execute(paras));
		}
		else
		{
			_taskQueue.add(paras);
		}
	}
	
	public void removeTask(LoadImageTask task)
	{
		_taskArray.remove(task);
		if(!_taskQueue.isEmpty())
		{
			LoadImageTaskParameters paras = null;
			//skip queued entries whose file has been dismissed
			while(checkIfDismissed(paras))
			{
			     // Every queued entry was dismissed, so nothing starts.
			     if(_taskQueue.isEmpty()) {return;}
			     // Each dequeued entry is checked in turn; with queue [f1, f2, f3] and f1 and f2
			     // dismissed, both are dropped along with their dismissals and f3 starts.
			     paras = _taskQueue.remove();
			}
			_taskArray.add(new LoadImageTask().execute(paras));
		}
	}
	
	/**
	 * Dismissed files survive clearing, and cancel(true) may interrupt work already running.
	 */
	public void clearTasks()
	{
		for(AsyncTask<LoadImageTaskParameters, Void, Bitmap> task : _taskArray)
		{
			task.cancel(true);
		}
		_taskArray.clear();
		_taskQueue.clear();
	}
	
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
	
	private boolean checkIfDismissed(LoadImageTaskParameters params)
	{
		boolean isDismissed = true;
		if(params != null)
		{
			if(dismissedFiles.contains(params.file))
			{
				dismissedFiles.remove(params.file);
			}
			else
			{
				isDismissed = false;
			}
		}
		
		return isDismissed;
	}
}
