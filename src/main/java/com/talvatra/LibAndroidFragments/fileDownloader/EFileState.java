/*
 * States a file can be in, from missing or corrupted to fully downloaded.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

public enum EFileState {
	CORRUPTED,
	NOT_EXIST,
	FULLY_EXIST,
	PENDING_DOWNLOAD,
	DOWNLOADING;
}
