/*
 * Serves one bound client by running FFmpegMediaMetadataRetriever calls requested through
 * Messenger messages. onBind releases any earlier retriever, makes a new one and returns the
 * Messenger binder. The client must send REGISTER_CLIENT with replyTo first, because every reply
 * goes to the stored client. Requests can set the data source, fetch a frame at a time given in
 * milliseconds, fetch the duration, or kill the process.
 */
package fourier.milab;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.albeBex.StaticHandlerFactory;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ServiceMetaDataRetriver extends Service implements StaticHandlerFactory.IStaticHandler
{
	/**
	 * These codes must match the ones MetaDataLoaderServiceBound sends and checks; replies use 10
	 * to 13 and requests use 0 to 4.
	 */
	public static final int MSG_FROM_SERVICE_BITMAP_AT_ARG1 = 12;
	public static final int MSG_FROM_SERVICE_SET_DATA_SOURCE_ACK = 11;
	public static final int MSG_FROM_SERVICE_REGISTER_CLIENT_ACK = 10;
	public static final int MSG_FROM_SERVICE_VIDEO_DURATION = 13;
	
	public static final int MSG_TO_SERVICE_KILL_SERVICE=4;
	public static final int MSG_TO_SERVICE_REGISTER_CLIENT = 0;
	public static final int MSG_TO_SERVICE_SET_DATA_SOURCE = 1;
	public static final int MSG_TO_SERVICE_GET_BITMAP_AT_ARG1 = 2;
	public static final int MSG_TO_SERVICE_GET_VIDEO_DURATION = 3;
	
	
	

    public static final String bundleKey_dataSourcePathString = "dataSourcePath";
	private Messenger client;
	
	FFmpegMediaMetadataRetriever fmmr;

	/**
	 * Handler of incoming messages from clients.
	 */
	private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(mHandler);
    
	@Override
	public void handleMessage(Message msg) 
	{
	    int what = msg.what;
	    switch (what) {
	    	case MSG_TO_SERVICE_KILL_SERVICE:
	    		// Ends the whole process that hosts the service, and no reply is sent.
	    		android.os.Process.killProcess(android.os.Process.myPid());
	    		break;
	        case MSG_TO_SERVICE_REGISTER_CLIENT:
	            // Store the client's Messenger so we can send messages back from the service
	            client = msg.replyTo;
	            
	            // Only one client is stored; a later registration replaces the earlier one.
	            if(client!=null)//send acknowledge message to client.
	        	{
	        		sendClientBoolMsg(MSG_FROM_SERVICE_REGISTER_CLIENT_ACK, true);
	        	}
	            break;
	        case MSG_TO_SERVICE_SET_DATA_SOURCE:
	        	String dataPath=msg.getData().getString(bundleKey_dataSourcePathString);
				boolean setDataSourceResult=true;
				try
				{
					// Only an IllegalArgumentException counts as failure, and the ack reports the
					// result in arg1.
					fmmr.setDataSource(dataPath);
				}
				catch (IllegalArgumentException e) 
				{
					Log.w(TAG, "set data source failed");
					setDataSourceResult=false;
				}
	        	sendClientBoolMsg(MSG_FROM_SERVICE_SET_DATA_SOURCE_ACK, setDataSourceResult);
	        	break;
	        case MSG_TO_SERVICE_GET_VIDEO_DURATION:
	        	// The duration travels as a string under the bundle key "duration", which the
	        	// client reads back with the same key.
	        	sendClientObjMsg(MSG_FROM_SERVICE_VIDEO_DURATION, null, 0, MetaDataLoaderServiceBound.getBundledString("duration", fmmr.extractMetadata("duration")));
	        	break;
	        case MSG_TO_SERVICE_GET_BITMAP_AT_ARG1:
	        	int timeMilli=msg.arg1;
	        	// arg1 is in milliseconds and the retriever takes microseconds; multiplying by
	        	// 1000L in long avoids int overflow, for example 3,000,000 ms becomes
	        	// 3,000,000,000, which is above Integer.MAX_VALUE.
	        	Bitmap bmp=fmmr.getFrameAtTime(timeMilli*1000L, 3);
	        	printNativeMemoryHeapAllocationSize("Service - goten frame at time"+timeMilli);
	        	// Returns the requested time in arg1 along with the bitmap in obj.
	        	sendClientObjMsg(MSG_FROM_SERVICE_BITMAP_AT_ARG1, bmp, msg.arg1, null);
	        	break;
	        default:
	            break;
	    }
	}

	private void sendClientObjMsg(int msgCode,Object msgObj, int msgArg1,Bundle bundleContent)
	{
		Message mesMeassage = Message.obtain(null, msgCode);
		mesMeassage.obj=msgObj;
		mesMeassage.arg1=msgArg1;
		
		mesMeassage.setData(bundleContent);
		
		sendMsgToClient(mesMeassage);
	}

	private void sendClientBoolMsg(int msgCode,boolean msgContent)
	{
		Message mesMeassage = Message.obtain(null, msgCode);
		mesMeassage.arg1= msgContent?1:0;
		sendMsgToClient(mesMeassage);
	}
	
	private void sendMsgToClient(Message mesMeassage) 
	{
		try
		{
			// Every reply carries the native heap's allocated bytes in arg2, narrowed to int.
			mesMeassage.arg2=(int) Debug.getNativeHeapAllocatedSize();
	    	client.send(mesMeassage);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	}

	private static final String TAG = "fourier.milab.ServiceMetaDataRetriver";
	@Override
	public IBinder onBind(Intent intent) 
	{
		// A rebind starts from a new retriever, so the client must send the data source again.
		if (fmmr != null)
		{
			fmmr.release();
		}
		fmmr= new FFmpegMediaMetadataRetriever();
		printNativeMemoryHeapAllocationSize("Service - onBind ");
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy()
	{
		if (fmmr != null)
		{
			fmmr.release();
		}
		super.onDestroy();
	}
	
	public static void printNativeMemoryHeapAllocationSize(String msg)
	{
	}
}
