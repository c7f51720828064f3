/*
 * Holds one lazily created instance owning an optional downloader thread; stopping cancels that
 * thread and drops it, and the count reads 0 when no thread is held.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

public class CThreadDownloadHandler
{
	//singleton
	private static CThreadDownloadHandler m_instance = null;

	private CDownloaderThread downloadThread;

	private CThreadDownloadHandler()
	{

	}

	public static CThreadDownloadHandler getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new CThreadDownloadHandler();
		}
		return m_instance;
	}

	public static void release()
	{
		if (m_instance != null)
		{
			m_instance.stopDownloadThread();
		}

		m_instance = null;
	}

	public int getDownloadsAddedToQCount()
	{
		return downloadThread == null ? 0 : downloadThread.getDownloadsAddedToQCount();
	}

	public void stopDownloadThread()
	{
		if (downloadThread != null)
		{
			downloadThread._cancel();
			downloadThread = null;
		}
	}

}
