/*
 * Describes one file to download (source URL, target name and path, expected and downloaded byte
 * counts, file type, priority) and carries it between components as a Parcelable. The service
 * picks a worker queue by getFileType and sends the same object back in its progress messages.
 * CDownloadPriorityQue sorts these objects with compareTo, which orders by getPriority and breaks
 * ties by id for icons or by bytes left for obb files. Equality depends only on the download URL.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.albeBex.EN_fileTypes;

public class CDownloadFileParams implements Parcelable, Comparable<CDownloadFileParams>
{
	String downloadUrl;
	String fileNameAfterDownload;
	boolean unzipAfterDownload = false;
	
	private String filePathOnSdCard = null;
	
	/**
	 * Expected total in bytes; leftToDownload subtracts totalBytesDownloaded from it.
	 */
	long fileExpectedSize = 0;
	private long totalBytesDownloaded = 0;
	private boolean isDownloading;
	
	private boolean isEndedSuccessfully;
	private boolean forceDownloadFromScratch;
	private EN_fileTypes mFileType;
	private int mPriority;
	/**
	 * When set, getPriority reports mPriority minus one, so this item sorts one step ahead of
	 * others with the same base priority.
	 */
	private boolean isHighPriority = false;
	private long lastModOnDownloadServer = 0;
	
	private int id;
	
	/**
	 * Not written to the parcel, so an instance built by CREATOR has this null.
	 */
	CDownloadHandlerParams handlerParams;
	
	public static final Parcelable.Creator<CDownloadFileParams> CREATOR
    = new Parcelable.Creator<CDownloadFileParams>() {
public CDownloadFileParams createFromParcel(Parcel in) {
	Log.v("ParcelableTest","Creating from parcel");
    return new CDownloadFileParams(in);
}

public CDownloadFileParams[] newArray(int size) {
    return new CDownloadFileParams[size];
}
};
	
	/**
	 * Seeding totalBytesDownloaded lets a resumed download report the right leftToDownload at
	 * once; isDownloading, isHighPriority and forceDownloadFromScratch start false.
	 */
	public CDownloadFileParams(int id,CDownloadHandlerParams handlerParams,int priority,
			String downloadUrl,String PathOnSd,String fileNameAfterDownload,long fileExpectedSize,EN_fileTypes fileType,long totalBytesAlreadyDownloaded)
	{
		this.id = id;
		this.handlerParams = handlerParams;
		this.downloadUrl = downloadUrl;
		this.fileNameAfterDownload = fileNameAfterDownload;
		this.fileExpectedSize = fileExpectedSize;
		this.filePathOnSdCard = PathOnSd;
		this.mFileType = fileType;
		this.mPriority = priority;
		
		setTotalBytesDownloaded(totalBytesAlreadyDownloaded);
	}

	private CDownloadFileParams(Parcel in) {
		readFromParcel(in);
	}
	
	boolean isForceDownloadFromScratch() {
		return forceDownloadFromScratch;
	}


	void setForceDownloadFromScratch(boolean forceDownloadFromScratch) {
		this.forceDownloadFromScratch = forceDownloadFromScratch;
	}

	final void setIsDownloadEndedSuccessfully(boolean isOk)
	{
		isEndedSuccessfully = isOk;
	}
	
	public final boolean isDownloadEndedSuccessfully()
	{
		return isEndedSuccessfully;
	}
	
	/**
	 * Example: expected 1000, downloaded 400 gives 600.
	 */
	public long leftToDownload() {
		return fileExpectedSize-totalBytesDownloaded;
	}
	
	/**
	 * Two requests for the same URL with different ids or types count as equal, and
	 * LinkedList.remove(Object) in the queue matches on this.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof CDownloadFileParams)
		{
			CDownloadFileParams tmp = (CDownloadFileParams) o;
			return( this.downloadUrl.equals(tmp.downloadUrl));
		}
		else
			return false;
	}
	
	public String getFileUrl() {
		return downloadUrl;
	}
	public long getFileExpectedSize() {
		return this.fileExpectedSize;
	}
	public long getTotalBytesDownloaded() {
		return this.totalBytesDownloaded;
	}
	void setTotalBytesDownloaded(long totalBytesDownloaded) {
		this.totalBytesDownloaded = totalBytesDownloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A Parcel is read back in sequence with no field names, so this order must match
	 * readFromParcel exactly; booleans go as one byte and the file type as a Serializable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeByte((byte) (unzipAfterDownload ? 1 : 0));
		dest.writeString(downloadUrl);
		dest.writeString(fileNameAfterDownload);
		dest.writeString(filePathOnSdCard);
		dest.writeLong(fileExpectedSize);
		dest.writeLong(totalBytesDownloaded);
		dest.writeByte((byte) (isDownloading ? 1 : 0));
		dest.writeSerializable(mFileType);
		dest.writeByte((byte) (forceDownloadFromScratch ? 1 : 0));
		dest.writeInt(mPriority);
		dest.writeLong(lastModOnDownloadServer);
	}
	
	/**
	 * Reads in writeToParcel's order. unzipAfterDownload accepts any nonzero byte while the other
	 * flags need exactly 1; both agree on bytes written by writeToParcel.
	 */
	public void readFromParcel(Parcel in)
	{
		this.id = in.readInt();
		unzipAfterDownload = in.readByte()!=0;
		downloadUrl = in.readString();
		fileNameAfterDownload = in.readString();
		filePathOnSdCard = in.readString();
		fileExpectedSize = in.readLong();
		totalBytesDownloaded = in.readLong();
		isDownloading = in.readByte()==1;
		mFileType = (EN_fileTypes) in.readSerializable();
		forceDownloadFromScratch = in.readByte()==1;
		mPriority = in.readInt();
		lastModOnDownloadServer = in.readLong();
	}
	
	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	public EN_fileTypes getFileType() {
		return mFileType;
	}

	@Override
	public int compareTo(CDownloadFileParams another) {
	
		// Ascending: a smaller value sorts first, e.g. priority 2 against 5 gives -3, so the
		// priority-2 item leaves the queue first.
		int ret = getPriority() - another.getPriority();
		
		//if the same priority, compare by fileType
		if(ret == 0)
		{
			// Only this object's type picks the tie-breaker.
			switch (this.mFileType) {
				case en_topicsIcon:
				case en_activityIcon:
				case en_activityNavIcon:
				case en_topicNavIcon:
					//we use Id to sort icons
					ret = id - another.id;
					break;
				case en_activityObb:
					//we use obb download size
					ret = (int)(leftToDownload() -another.leftToDownload());
					break;
	
				default:
					// Equal here, and Collections.sort is stable, so such items keep their
					// insertion order.
					ret = 0;
					break;
			}
		}

		
		return ret;
	}

	public int getId() {
		return id;
	}

	void setHighPriority(boolean isHighPriority) {
		this.isHighPriority = isHighPriority;
	}

	public int getPriority() {
		// Base 5 reports 4, which sorts ahead of a plain 5 but ties with a plain 4.
		return (isHighPriority)?mPriority - 1 :mPriority ;
	}

	public long getLastModOnDownloadServer() {
		return lastModOnDownloadServer;
	}

	public void setLastModOnDownloadServer(long lastModOnDownloadServer) {
		this.lastModOnDownloadServer = lastModOnDownloadServer;
	}

	String getFilePathOnSdCard() {
		return filePathOnSdCard;
	}
}
