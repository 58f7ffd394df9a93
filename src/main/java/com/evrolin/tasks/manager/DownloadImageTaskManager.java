/*
 * Runs at most _arraySize DownloadImageTask instances at a time, 3 by default, and queues further
 * requests in arrival order. removeTask frees a slot and starts the next queued request whose url
 * is not in dismissedUrls. Each skipped request consumes one matching dismissal entry, and addTask
 * first drops one pending dismissal for its url.
 */
package com.evrolin.tasks.manager;

import android.os.AsyncTask;

import com.evrolin.tasks.DownloadImageTask;
import com.evrolin.tasks.dom.DownloadImageTaskParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadImageTaskManager 
{
	private volatile Queue<DownloadImageTaskParameters> _taskQueue;
	private volatile List<AsyncTask<DownloadImageTaskParameters, Void, Void>> _taskArray;
	private volatile List<String> dismissedUrls;
	private volatile int _arraySize;
	
	public DownloadImageTaskManager()
	{
		_taskQueue = new ConcurrentLinkedQueue<DownloadImageTaskParameters>();
		_taskArray = new ArrayList<AsyncTask<DownloadImageTaskParameters, Void, Void>>();
		dismissedUrls = new ArrayList<String>();
		_arraySize = 3;
	}
	
	public void addTask(DownloadImageTaskParameters paras)
	{
		dismissedUrls.remove(paras.url);
		// Starting only when nothing is waiting keeps the order: with 3 running and 1 queued, a
		// new request still queues even after a slot frees.
		if(_taskArray.size() < _arraySize && _taskQueue.size() == 0)
		{
			_taskArray.add(new DownloadImageTask().execute(paras));
		}
		else
		{
			_taskQueue.add(paras);
		}
	}
	
	public void removeTask(DownloadImageTask task)
	{
		_taskArray.remove(task);
		if(!_taskQueue.isEmpty())
		{
			// Starting from null makes the first check true, so the loop always dequeues at least
			// once; with queue [a, b] and a dismissed, a is dropped and b starts.
			DownloadImageTaskParameters paras = null;
			//skip queued entries whose url has been dismissed
			while(checkIfDismissed(paras))
			{
			     // Every queued entry was dismissed, so nothing starts.
			     if(_taskQueue.isEmpty()) {return;}
			     paras = _taskQueue.remove();
			}
			_taskArray.add(new DownloadImageTask().execute(paras));
		}
	}
	
	public void clearTasks()
	{
		for(AsyncTask<DownloadImageTaskParameters, Void, Void> task : _taskArray)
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
	
	public void addDismissedUrl(String url)
	{
		dismissedUrls.add(url);
	}
	
	public boolean hasTasks()
	{
		return !_taskQueue.isEmpty() || _taskArray.size() != 0;
	}
	
	/**
	 * List.remove tests for the dismissal and consumes it in one call.
	 */
	private boolean checkIfDismissed(DownloadImageTaskParameters params)
	{
		if(params != null)
		{
			return dismissedUrls.remove(params.url);
		}
		return true;
	}
}
