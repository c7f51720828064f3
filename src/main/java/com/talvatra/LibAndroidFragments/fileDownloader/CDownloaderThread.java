/*
 * Runs a background worker that takes download requests off a priority queue one at a time and
 * streams each URL into a file, either in app-private storage or in a given directory. Each
 * request gets up to three attempts, and the count resets whenever an attempt made progress. A
 * partly written file is resumed with an HTTP Range request while the server's last-modified time
 * still matches. Other threads enqueue with addDownloadToQ, make the current item yield with
 * interruptCurrentDownload and stop the loop with _cancel; started, progress, paused and ended
 * events go to the handler as Messages carrying the request object itself.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.albeBex.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CDownloaderThread extends Thread
{
	/**
	 * Set on every connection DownloadFileFromServer opens, including the reopened Range and
	 * restart connections.
	 */
	private static final int READ_TIME_OUT_MILLIS = 10000;

	/**
	 * Progress messages are sent only when more than this many milliseconds have passed since the
	 * last one, so a fast stream does not flood the handler.
	 */
	private static final int MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS = 300;// ms

	/**
	 * Attempts per request when none of them moves getTotalBytesDownloaded.
	 */
	private static final int DOWNLOAD_RETRY_ATTEMPTS = 3;

	/**
	 * run waits on take() for the next item, and pending items can be added, removed, counted or
	 * cleared from other threads.
	 */
	private CDownloadPriorityQue fileToDownloadQ = new CDownloadPriorityQue();

	private boolean quit = false;

	/**
	 * Also incremented when a paused download is put back, so one file can be counted more than
	 * once.
	 */
	int totalAddedToQCount = 0;

	/**
	 * True only while the retry loop in run is working on an item; interruptCurrentDownload reads
	 * it to decide whether to set the interrupt flag.
	 */
	private boolean isDownloading = false;

	/**
	 * Written by the caller of interruptCurrentDownload and read by the read loop on this thread,
	 * hence volatile.
	 */
	private volatile boolean bInterruptMoveToNextDownload = false;

	/**
	 * Read buffer reused for every chunk of every download on this thread.
	 */
	private byte[] data = new byte[4096];

	private String mThreadTag;

	NotificationManager notificationManager;

	CDownloadHandlerParams mHandlerParams;

	private Context context;

	/**
	 * The context is needed for app-private file output and for measuring an existing file before
	 * a resume.
	 */
	public CDownloaderThread(final Context context, final CDownloadHandlerParams handlerParams,final String threadTag)
	{
		this.context = context;
		this.mHandlerParams = handlerParams;
		mThreadTag =threadTag;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString()).append(" ").append(mThreadTag);
		return sb.toString();
	}

	public void run()
	{
		super.run();
		while (!quit)
		{
			//wait for command!
			CDownloadFileParams currentDownloadParams;
			try
			{
				// Blocks until an item is available; _cancel ends the wait by interrupting the
				// thread.
				currentDownloadParams = fileToDownloadQ.take();
				Log.d("DownloaderThread",
						"processing download of: " + currentDownloadParams.fileNameAfterDownload + " priority:" + currentDownloadParams.getPriority());

			} catch (InterruptedException e)
			{
				// An interrupt while waiting is the normal stop path after _cancel, so the loop
				// exits instead of taking another item.
				e.printStackTrace();
				quit = true;
				return;
			}

			//start current download!
			isDownloading = true;

			String ep = null;
			// Example: attempt 0 fails having written bytes, so i becomes 0 and the loop increment
			// makes it 1, leaving two more attempts; a failure with no new bytes just uses up one
			// attempt.
			for (int i = 0; i < DOWNLOAD_RETRY_ATTEMPTS; i++)
			{
				// The before/after totals tell a failure that still wrote data from one that wrote
				// nothing.
				long bytesDownloaded_before = currentDownloadParams.getTotalBytesDownloaded();

				ep = DownloadFileFromServer(context,this, currentDownloadParams);
				if (ep == null)
				{
					// A null error string means the attempt finished or was stopped by the
					// interrupt flag, so no retry is needed.
					break;
				} else
				{
					long bytesDownloaded_after = currentDownloadParams.getTotalBytesDownloaded();
					if (bytesDownloaded_before != bytesDownloaded_after)
					{
						Log.w("NET", "failed to download- progress made! (resetting retry attempts and retring): " + currentDownloadParams.downloadUrl + " reason: "
								+ ep);
						i = 0;// reset retry attempts
					} else
					{
						Log.w("NET", "failed to download- no progress made... (retring): " + currentDownloadParams.downloadUrl + " reason: " + ep);
					}
				}
			}
			isDownloading = false;

			//the download counts as ended when the expected size is unknown or fully downloaded
			final boolean bSuccessfulDownload = (currentDownloadParams.getFileExpectedSize() <= 0) || (currentDownloadParams.getFileExpectedSize() == currentDownloadParams
					.getTotalBytesDownloaded());

			// An interrupted, incomplete item is sent back to the queue instead of being reported
			// as ended.
			if (bInterruptMoveToNextDownload && !bSuccessfulDownload)
			{
				DownloadPaused(currentDownloadParams);
				bInterruptMoveToNextDownload = false;
				// Clearing the force flag lets the next attempt resume from the bytes already on
				// disk when the last-modified time still matches.
				currentDownloadParams.setForceDownloadFromScratch(false);
				currentDownloadParams.setHighPriority(false); // make sure next time we won't super get high priority of the next download....
				addDownloadToQ(currentDownloadParams);
			} else
			{
				// The flag is also cleared when an interrupt arrived after the file was already
				// complete, so it cannot stop the next item.
				bInterruptMoveToNextDownload = false;
				boolean isDownloadOk;

				if (ep == null)
				{
					isDownloadOk = true;
				} else
				{
					isDownloadOk = false;
					Log.w("CDownloaderThread", "failed to download: " + currentDownloadParams.downloadUrl + " reason: " + ep);
				}

				DownloadEnded(currentDownloadParams, isDownloadOk);
			}
		}

		Log.d("DownloaderThread", "download thread stopped");
	}

	/**
	 * Returns whether other items are waiting; the interrupt flag is set only when an item is
	 * being downloaded and another is queued, so a lone download is never paused.
	 */
	public boolean interruptCurrentDownload()
	{
		boolean result;
		final boolean hasMoreFiles = fileToDownloadQ.size() > 0;

		if (isDownloading && hasMoreFiles)
		{
			// when we are processing a file - we can initiate an interruption!
			result = true;
			bInterruptMoveToNextDownload = true;
		} else
		{
			result = hasMoreFiles;
		}

		return result;
	}

	/**
	 * Sends the live request object, so the handler sees whatever totals it holds when the message
	 * is handled.
	 */
	public void PublishProgress(final CDownloadFileParams currentDownloadParams)
	{
		if((mHandlerParams !=null) && (mHandlerParams.msgHandler !=null))
		{
			Message progressMsg = Message.obtain();
			progressMsg.what = mHandlerParams.msg_downloadProgressId;
			progressMsg.obj =currentDownloadParams;
			mHandlerParams.msgHandler.sendMessage(progressMsg);
		}

	}

	public void DownloadStarted(final CDownloadFileParams currentDownloadParams)
	{
		Log.d("CDownloaderThread", "download of " + currentDownloadParams.downloadUrl + " started on " + this);

		if((mHandlerParams !=null) && (mHandlerParams.msgHandler !=null))
		{
			// notify the handler
			Message progressMsg = Message.obtain();
			progressMsg.what = mHandlerParams.msg_downloadStartedId;
			progressMsg.obj =currentDownloadParams;
			mHandlerParams.msgHandler.sendMessage(progressMsg);
		}
	}

	/**
	 * Signals that the item was interrupted and re-queued, with msg_downloadPaused as the message
	 * code.
	 */
	public void DownloadPaused(final CDownloadFileParams currentDownloadParams)
	{
		Log.d("CDownloaderThread", "download of " + currentDownloadParams.downloadUrl + " started on " + this);

		if((mHandlerParams !=null) && (mHandlerParams.msgHandler !=null))
		{
			// notify the handler
			Message progressMsg = Message.obtain();
			progressMsg.what = mHandlerParams.msg_downloadPaused;
			progressMsg.obj =currentDownloadParams;
			mHandlerParams.msgHandler.sendMessage(progressMsg);
		}
	}

	public void DownloadEnded(final CDownloadFileParams currentDownloadParams, final boolean IsSuccessful)
	{
		if((mHandlerParams !=null) && (mHandlerParams.msgHandler !=null))
		{
			Message onEndedMsg = Message.obtain();
			onEndedMsg.what = mHandlerParams.msg_downloadEndedId;
			// The handler reads success from arg1: 1 when the last attempt returned no error, 0
			// otherwise.
			onEndedMsg.arg1 = IsSuccessful ? 1 : 0;
			onEndedMsg.obj =currentDownloadParams;
			mHandlerParams.msgHandler.sendMessage(onEndedMsg);
		}
	}

	//need to be synchronized
	synchronized void addDownloadToQ(final CDownloadFileParams downloadItem)
	{
		Log.d("CDownloaderThread", "addDownloadToQ --> " + downloadItem.fileNameAfterDownload);
		// Counted before the add, and also for re-queued paused items.
		totalAddedToQCount++;
		fileToDownloadQ.add(downloadItem);
	}

	synchronized boolean removeDownloadFromQ(final CDownloadFileParams downloadItem)
	{
		// Only items still waiting in the queue can be removed; the one being downloaded is no
		// longer in it.
		return fileToDownloadQ.remove(downloadItem);
	}

	int getPendingDownloadCount()
	{
		return fileToDownloadQ.size();
	}

	int getDownloadsAddedToQCount()
	{
		Log.d("DownloaderThread", "getDownloadsAddedToQCount: " + totalAddedToQCount);
		return totalAddedToQCount;
	}

	/**
	 * Setting quit first makes run exit after the interrupt wakes take(); clearing the queue drops
	 * pending items.
	 */
	void _cancel()
	{
		quit = true;
		fileToDownloadQ.clear();
		interrupt();
	}

	boolean isRunning()
	{
		return !quit;
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened; openBufferedOutputStream
	 * turns that null into an exception.
	 */
	private OutputStream openFileOutputStream(final String filePathOnExStorage, final String fileName, final boolean append)
	{
		OutputStream stream = null;

		// With no directory, the file goes to app-private storage, appended to or overwritten
		// depending on append.
		if (filePathOnExStorage == null)
		{
			if (append)
			{
				try
				{
					stream = context.openFileOutput(fileName, Context.MODE_APPEND);
				} catch (FileNotFoundException e)
				{
				}
			} else
			{
				try
				{
					stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				} catch (FileNotFoundException e)
				{
				}
			}
		} else
		{
			String savePath;
			// Adds a separator only when missing, so both "dir" and "dir/" give "dir/" + fileName.
			if (filePathOnExStorage.endsWith(File.separator))
			{
				savePath = filePathOnExStorage;
			} else
			{
				savePath = filePathOnExStorage + File.separator;
			}

			File destFolder = new File(savePath);

			// Creates any missing parent folders so FileOutputStream can create the file.
			if (destFolder.exists() == false)
			{
				destFolder.mkdirs();
			}

			try
			{
				stream = new FileOutputStream(savePath + fileName, append);
			} catch (FileNotFoundException e)
			{
				Log.w("NET", "cannot open " + savePath + fileName, e);
			}
		}

		return stream;
	}

	/**
	 * A FileNotFoundException from here is caught in DownloadFileFromServer and becomes that
	 * attempt's error string.
	 */
	private BufferedOutputStream openBufferedOutputStream(final String filePathOnExStorage, final String fileName, final boolean append) throws FileNotFoundException
	{
		final OutputStream stream = openFileOutputStream(filePathOnExStorage, fileName, append);
		if (stream == null)
		{
			throw new FileNotFoundException("cannot open " + fileName + " for writing");
		}
		return new BufferedOutputStream(stream);
	}

	/**
	 * Compare the last modified date in files params with the download server and determine if we should download from scratch.
	 * 
	 * @param currentDownloadParams
	 * @param connection
	 * @return
	 */
	private boolean isDownloadFromScratch(final CDownloadFileParams currentDownloadParams, HttpURLConnection connection)
	{
		boolean IsDownloadFromScratch;

		if (currentDownloadParams.isForceDownloadFromScratch())
		{
			IsDownloadFromScratch = true;
		} else
		{
			final long modifiedDateOnLocal = currentDownloadParams.getLastModOnDownloadServer();
			// HttpURLConnection reports 0 when the server sends no Last-Modified header, so with a
			// stored value of 0 the download resumes.
			final long modifiedDateOnDownloadServer = connection.getLastModified();

			if (modifiedDateOnLocal != modifiedDateOnDownloadServer)
			{
				IsDownloadFromScratch = true;
				Log.d("NET", "file " + currentDownloadParams.fileNameAfterDownload + " has different mod date than download server - should download from scratch");
			} else
			{
				IsDownloadFromScratch = false;
				Log.d("NET", "file " + currentDownloadParams.fileNameAfterDownload + " has same mod date than download server - should download bytes left");
			}
		}
		return IsDownloadFromScratch;
	}

	/**
	 * Downloading file in background thread
	 * */
	private String DownloadFileFromServer(Context context,CDownloaderThread downloadThread, final CDownloadFileParams currentDownloadParams)
	{
		// Stays null on success or on interrupt; otherwise it holds the HTTP status or exception
		// text returned to run.
		String thisVideoDownloadErrorPM = null;

		String surl = currentDownloadParams.downloadUrl;
		String fileName = currentDownloadParams.fileNameAfterDownload;
		final String filePathOnExStorage = currentDownloadParams.getFilePathOnSdCard();

		Log.d("NET", "DownloadFileFromServer started. url:" + surl + " filePathOnExStorage: " + filePathOnExStorage + " fileName: " + fileName);

		int count;
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		HttpURLConnection connection = null;
		try
		{
			// Only spaces are percent-encoded; other characters are used as given.
			surl = surl.replaceAll(" ", "%20");// encode spaces in the url
			URL url = new URL(surl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(READ_TIME_OUT_MILLIS);
			connection.connect();

			final int fileLength = connection.getContentLength();

			// The expected size comes from this first, unranged request and is later compared with
			// the total written.
			currentDownloadParams.fileExpectedSize = fileLength;

			// (should download from scratch?)
			final boolean isDownloadFromScratch = isDownloadFromScratch(currentDownloadParams, connection);

			// OutputStream
			output = openBufferedOutputStream(filePathOnExStorage, fileName, !isDownloadFromScratch);

			// The output stream was opened before this branch, truncating the file when starting
			// over or appending when resuming.
			if (isDownloadFromScratch)
			{
				currentDownloadParams.setTotalBytesDownloaded(0);
			} else
			{
				// Resume path: the first connection served only for length and last-modified; a
				// new one asks for the bytes after what is already on disk.
				long fileSize = Utils.getFileLength(context,filePathOnExStorage, fileName);
				connection.disconnect();
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(READ_TIME_OUT_MILLIS);
				// Example: 400 bytes on disk gives "bytes=400-", so the server should send the
				// rest starting at offset 400.
				connection.setRequestProperty("Range", "bytes=" + (fileSize) + "-");
				connection.connect();

				// 416 - requested range not satisfiable
				if (connection.getResponseCode() == 416)
				{
					//file length we already have > is bigger than on server
					output.close();
					// On 416 the local file is not a valid prefix, so it is truncated and a fresh
					// unranged connection fetches the whole file.
					output = openBufferedOutputStream(filePathOnExStorage, fileName, false);
					currentDownloadParams.setTotalBytesDownloaded(0);
					connection.disconnect();
					connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(READ_TIME_OUT_MILLIS);
					connection.connect();
				} else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// The server ignored the Range header and sends the whole file.
					output.close();
					// On 200 the body is the whole file, so appending would duplicate data; the
					// file is reopened empty and the total reset.
					output = openBufferedOutputStream(filePathOnExStorage, fileName, false);
					currentDownloadParams.setTotalBytesDownloaded(0);
				} else
				{
					// Any other status keeps the on-disk length as the starting total; with 206
					// and 400 on disk, reading 600 more reaches 1000.
					currentDownloadParams.setTotalBytesDownloaded(fileSize);
				}
			}

			// Both a full (200) and a partial (206) response are read; other codes are returned as
			// an error.
			if ((connection.getResponseCode() == HttpURLConnection.HTTP_OK) || (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL))
			{
				// set 'm_lastModifiedOnDownloadServer'
				currentDownloadParams.setLastModOnDownloadServer(connection.getLastModified());

				// download the file
				input = new BufferedInputStream(connection.getInputStream());

				if (downloadThread != null)
				{
					downloadThread.DownloadStarted(currentDownloadParams);
				}

				// Starting at 0 makes the first chunk publish progress immediately.
				long lastTimeStamp = 0;
				long currentTimeStamp;

				while ((count = input.read(data)) != -1)
				{
					// The chunk just read is dropped, so the total and file length stay equal and
					// the resume offset stays correct.
					if (bInterruptMoveToNextDownload)
					{
						break;
					}

					output.write(data, 0, count);

					if (downloadThread != null)
					{
						currentDownloadParams.setTotalBytesDownloaded(currentDownloadParams.getTotalBytesDownloaded() + count);
						currentTimeStamp = System.currentTimeMillis();
						if (currentTimeStamp - lastTimeStamp > MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS)
						{
							downloadThread.PublishProgress(currentDownloadParams);
							lastTimeStamp = currentTimeStamp;
						}
					}
				}

				// publish one last time to make sure we update progress to client
				downloadThread.PublishProgress(currentDownloadParams);
			} else
			{
				Log.w("NET", "download file from server failed: response code:" + connection.getResponseCode() + " url: " + surl);
				thisVideoDownloadErrorPM = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}

		} catch (Exception e)
		{
			// Connection, stream and file errors all end up here as the attempt's error text,
			// which triggers a retry.
			thisVideoDownloadErrorPM = e.toString();
		} finally
		{

			try
			{
				// Closing the output flushes its buffer, so bytes counted in the total reach the
				// file.
				if (output != null)
				{
					output.close();
				}
				if (input != null)
					input.close();
			} catch (IOException ignored)
			{
			}

			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return thisVideoDownloadErrorPM;
	}
}
