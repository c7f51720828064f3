/*
 * Blocking queue of CDownloadFileParams guarded by this object's monitor: add appends and wakes
 * waiters, and take waits until an item exists. take then sorts by compareTo if anything was added
 * since the last sort and removes the head, the item with the lowest priority value. wait and
 * notifyAll rely on every method being synchronized on the same object.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CDownloadPriorityQue 
{
	private LinkedList<CDownloadFileParams> mList = new LinkedList<CDownloadFileParams>();
	/**
	 * Set by add so take re-sorts only after new items; a list under two items stays dirty because
	 * it needs no sort.
	 */
	private boolean isDirty;

	public synchronized void add(CDownloadFileParams fileParams) 
	{
		mList.add(fileParams);
		isDirty = true;
		this.notifyAll();
	}
	
	private synchronized void reorderByPriority()
	{
		if(mList.size()>=2)
		{
			Collections.sort(mList);
			isDirty = false;
		}
	}

	public synchronized int size() {
		return mList.size();
	}
	
	public synchronized CDownloadFileParams take() throws InterruptedException 
	{
		
		// A loop rather than one wait, since wait can return spuriously or after another taker
		// emptied the list.
		while (mList.size() == 0)
			wait();
		
		Log.d("","printing priority list before sort");
		printPriorityList(mList);
		if(isDirty)
			reorderByPriority();
		
		Log.d("","printing priority list after sort");
		printPriorityList(mList);
		// Takes the first element, which after sorting has the lowest priority value.
		return mList.remove();
	}

	private synchronized void printPriorityList(List<CDownloadFileParams> list)
	{
		int i = 0;
		for (CDownloadFileParams listItemParams : list) {
			Log.d("printing priority list items",
					"index:"+i+
					" priority: "+listItemParams.getPriority()+
					" leftToDownload: "+listItemParams.leftToDownload());
			i++;
		}
	}
	
	public synchronized void clear() 
	{
		mList.clear();
	}

	public synchronized boolean remove(CDownloadFileParams downloadItem) {
		return mList.remove(downloadItem);
	}

}
