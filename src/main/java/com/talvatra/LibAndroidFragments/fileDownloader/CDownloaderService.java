/*
 * Runs a bound Android service that owns two download worker threads, one for obb files and one
 * for icons, and talks to a single registered client through Messengers. Client requests reach
 * handleMessage with MSG_TO_SERVICE codes; files are routed to a worker by type and most requests
 * get an ack whose arg1 is 1 or 0. Both workers get a CDownloadHandlerParams wrapping this
 * service's handler, and handleMessage relays the MSG_FROM_SERVICE started, progress, paused and
 * ended messages to the client. Replies are dropped until the client sends
 * MSG_TO_SERVICE_REGISTER_CLIENT.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.albeBex.StaticHandlerFactory;

public class CDownloaderService extends Service  implements StaticHandlerFactory.IStaticHandler
{
	/**
	 * Created with this service as its IStaticHandler; client requests arriving through mMessenger
	 * and worker events with the MSG_FROM_SERVICE codes both end up in handleMessage.
	 */
	private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
	
	/**
	 * Request codes go in Message.what; the two priority requests carry the new priority in arg1,
	 * and the add and remove requests carry a CDownloadFileParams in obj.
	 */
	public static final int MSG_TO_SERVICE_REGISTER_CLIENT = 0;
	public static final int MSG_TO_SERVICE_SET_ACTIVITIES_DOWNLOAD_THREAD_PRIORITY = 1;
	public static final int MSG_TO_SERVICE_SET_ICONS_DOWNLOAD_THREAD_PRIORITY = 2;
	public static final int MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q = 3;
	public static final int MSG_TO_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q = 4;
	public static final int MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q = 5;
	public static final int MSG_TO_SERVICE_FINISH = 6;
	public static final int MSG_TO_SERVICE_FINISH_ACK = 7;


	/**
	 * Acks carry arg1 as 1 for success and 0 otherwise.
	 */
	public static final int MSG_FROM_SERVICE_REGISTER_CLIENT_ACK = 10;
	public static final int MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK = 11;
	public static final int MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK = 12;
	public static final int MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK = 13;
	
	//From Service
	public static final int MSG_FROM_SERVICE_DOWNLOAD_STARTED = 14;
	public static final int MSG_FROM_SERVICE_DOWNLOAD_PROGRESS = 15;
	public static final int MSG_FROM_SERVICE_DOWNLOAD_PAUSED = 16;
	public static final int MSG_FROM_SERVICE_DOWNLOAD_ENDED = 17;

    // The download threads which do the actual work
    private CDownloaderThread downloadThread_activities;
    private CDownloaderThread downloadThread_icons;
    
    // The Client's Messenger. Note that there is a 'reverse' situation. The
    // client
    // has a 'Handler' and we get a 'Messenger' to that 'Handler'.
    private Messenger client;

    // This is the Messenger/Handler that this service uses. Clients use this by
    // getting the 'binder' and creating a Messenger from that.
    final Messenger mMessenger = new Messenger(mHandler);

    /**
     * Both workers share one handlerParams, so their events come back to the same handler with the
     * same codes. The threads start here, before any client binds, and are cancelled in onDestroy
     * or on MSG_TO_SERVICE_FINISH.
     */
    public void onCreate() 
    {
    	super.onCreate();

		CDownloadHandlerParams handlerParams = new CDownloadHandlerParams(
												mHandler, 
												MSG_FROM_SERVICE_DOWNLOAD_STARTED, 
												MSG_FROM_SERVICE_DOWNLOAD_PROGRESS, 
												MSG_FROM_SERVICE_DOWNLOAD_PAUSED, 
												MSG_FROM_SERVICE_DOWNLOAD_ENDED);
		
		downloadThread_activities = new CDownloaderThread(getApplicationContext(), handlerParams,"activities");
		downloadThread_activities.start();
		downloadThread_icons = new CDownloaderThread(getApplicationContext(), handlerParams,"icons");
		downloadThread_icons.start();
    } 
    
    private void setActivitiesDownloadThreadPriority(int priority) 
    {
    	// arg1 from the client's message is passed on unchanged.
    	downloadThread_activities.setPriority(priority);
    }
    
    private void setIconsDownloadThreadPriority(int priority) 
    {
    	downloadThread_icons.setPriority(priority);
    }
    
    @Override
    public void onDestroy()
    {
    	downloadThread_activities._cancel();
    	downloadThread_icons._cancel();
    	super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients wrap this binder in a Messenger of their own to send MSG_TO_SERVICE requests.
        return mMessenger.getBinder();
    }

    // This Handler handles the client's messages and the download threads'
    // messages, which are forwarded to the client.
    @Override
    public void handleMessage(Message msg) {
    	
    	// Stays null unless obj is a CDownloadFileParams; the queue cases and the download-event
    	// cases read it.
    	CDownloadFileParams downloadFileParams = null;
    	if(msg.obj instanceof CDownloadFileParams)
    			downloadFileParams = (CDownloadFileParams) msg.obj;

    	switch (msg.what) {
            case MSG_TO_SERVICE_REGISTER_CLIENT:

                // Save the Messenger that the client sent in 'msg', which is a
                // 'Messenger' to where the client's incoming Handler resides.
                // The service sends its messages to the client through it.
                client = msg.replyTo;
                // A register message without replyTo clears the stored client, and no ack is sent.
                if (client != null) {
                	Log.d("CDownloaderService", "client registered " + client);
                	sendClientBoolMsg(MSG_FROM_SERVICE_REGISTER_CLIENT_ACK, true);
                }

                break;

            case MSG_TO_SERVICE_SET_ACTIVITIES_DOWNLOAD_THREAD_PRIORITY:
            	setActivitiesDownloadThreadPriority(msg.arg1);
            	break;
            case MSG_TO_SERVICE_SET_ICONS_DOWNLOAD_THREAD_PRIORITY:
            	setIconsDownloadThreadPriority(msg.arg1);
            	break;
            case MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q:
            	// Icon types go to the icons worker and obb files to the activities worker; any
            	// other type is refused and acked with arg1 0.
            	boolean isAddedToQ = true;
        		switch (downloadFileParams.getFileType()) {
        		case en_topicsIcon:
        		case en_activityIcon:
        		case en_activityNavIcon:
        		case en_topicNavIcon:
        			downloadThread_icons.addDownloadToQ(downloadFileParams);
        			break;
        		case en_activityObb:
        			downloadThread_activities.addDownloadToQ(downloadFileParams);
        			break;
        		default:
        			Log.d("CDownloaderService", "file of type:"+downloadFileParams.getFileType()+" is not supported by download service");
        			isAddedToQ = false;
        			break;
        		}
        		
        		sendClientBoolMsg(MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK, isAddedToQ);

            	break;
            case MSG_TO_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q:
            	//interrupt current downloading obb from activities Download-Q
        		boolean isInterrupted = downloadThread_activities.interruptCurrentDownload();
        		// arg1 is 1 only if the activities worker reports that it interrupted a download.
        		sendClientBoolMsg(MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK, isInterrupted);

            	break;
            case MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q:
            	boolean isRemoved = true;
        		switch (downloadFileParams.getFileType()) {
        		case en_topicsIcon:
        		case en_activityIcon:
        		case en_activityNavIcon:
        		case en_topicNavIcon:
        			// arg1 of the ack mirrors what the worker returns, so 0 can mean the item was
        			// not in that worker's queue.
        			isRemoved = downloadThread_icons.removeDownloadFromQ(downloadFileParams);
        			break;
        		case en_activityObb:
        			isRemoved = downloadThread_activities.removeDownloadFromQ(downloadFileParams);
        			break;
        		default:
        			Log.d("CDownloaderService", "file of type:"+downloadFileParams.getFileType()+" is not supported by download service");
        			isRemoved = false;
        			break;
        		}
        		
        		sendClientBoolMsg(MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK, isRemoved);

            	break;
            case MSG_TO_SERVICE_FINISH:
                // The ack is sent while the client is still stored, ahead of cancelling the
                // workers and stopping.
                if (client != null) {
                	Log.d("CDownloaderService", "client registered " + client);
                	sendClientBoolMsg(MSG_TO_SERVICE_FINISH_ACK, true);
                }
    	      //stop the service from within the service
            	Log.d("CDownloaderService", "MSG_TO_SERVICE_FINISH ");
            	// After both cancels, stopSelf asks the system to stop the service; onDestroy
            	// calls _cancel on both workers again.
            	downloadThread_activities._cancel();
            	downloadThread_icons._cancel();
            	stopSelf();
                break;

            //download messages from Service 
            case MSG_FROM_SERVICE_DOWNLOAD_STARTED:
            	    //donwload started
            	    sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_STARTED, downloadFileParams);
            	break;
            case MSG_FROM_SERVICE_DOWNLOAD_PROGRESS:
            	//donwload in progress
        	    sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_PROGRESS, downloadFileParams);
            	break;
            case MSG_FROM_SERVICE_DOWNLOAD_PAUSED:
            	//donwload paused
        	    sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_PAUSED, downloadFileParams);
        	    break;
            case MSG_FROM_SERVICE_DOWNLOAD_ENDED:
            	//download ended
            	downloadFileParams.setIsDownloadEndedSuccessfully(msg.arg1==1);
        	    // The outgoing message carries the object in obj and leaves arg1 at 0; the outcome
        	    // travels as the flag set just above.
        	    sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_ENDED, downloadFileParams);
        	    break;
            default:
            	break;
        }
    }

	/**
	 * The what code is the same one the worker posted, so the client sees MSG_FROM_SERVICE codes
	 * unchanged.
	 */
	private void sendClientObjMsg(int what, Object obj) 
	{
		Message msg = Message.obtain(null, what);
		msg.obj = obj;
	    sendMsgToClient(msg);
	}

	/**
	 * Packs the boolean into arg1 as 1 or 0; obj stays null.
	 */
	private void sendClientBoolMsg(int what, boolean isAdredyDownloaded) 
	{
	    Message msg = Message.obtain(null, what);
	    msg.arg1 = (isAdredyDownloaded)?1:0;
	    sendMsgToClient(msg);
	}

	/**
	 * A RemoteException, raised when the client's process has died, is only printed; the stored
	 * client is kept and later sends are tried again.
	 */
	private void sendMsgToClient(Message msg)
	{
		// no client registered yet: nobody to send to
		if (client == null)
			return;
		try {
	        client.send(msg);
	    } catch (RemoteException e) {
	        e.printStackTrace();
	    }
	}
	
    // small holder of a download's source, target and id
    public static class downloadableProps
    {
    	String downloadFrom;
		String downloadTo;
		int id;
    }
}
