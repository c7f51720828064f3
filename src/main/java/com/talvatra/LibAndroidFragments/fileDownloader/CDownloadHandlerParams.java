/*
 * Bundles the Handler that download events go to with the what-codes to use for started, progress,
 * paused and ended; the service builds one from its own handler and MSG_FROM_SERVICE codes.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

import android.os.Handler;

public class CDownloadHandlerParams {

	Handler msgHandler;
	int msg_downloadStartedId;
	int msg_downloadProgressId;
	int msg_downloadPaused;
	int msg_downloadEndedId;

	public CDownloadHandlerParams(Handler msgHandler,
			int msg_downloadStartedId, int msg_downloadProgressId,
			int msg_downloadPaused, int msg_downloadEndedId) {
		super();
		this.msgHandler = msgHandler;
		this.msg_downloadStartedId = msg_downloadStartedId;
		this.msg_downloadProgressId = msg_downloadProgressId;
		this.msg_downloadPaused = msg_downloadPaused;
		this.msg_downloadEndedId = msg_downloadEndedId;
	}

}
