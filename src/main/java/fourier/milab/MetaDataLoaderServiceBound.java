/*
 * Runs a worker thread that passes frame and metadata requests to a bound service as Messenger
 * messages, and hands the replies to one listener. Callers bind with startService, queue requests
 * with addRequst or clearAndAdd, and start the thread. run() takes one request at a time from a
 * blocking queue. If no service Messenger is set yet, it waits for the registration
 * acknowledgement. It then sends any pending data-source change, followed by the bitmap and
 * duration requests. Replies come back through handleMessage, which wakes the waiting worker on
 * registration and wraps bitmap or duration results in MetaData.
 */
package fourier.milab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.albeBex.StaticHandlerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MetaDataLoaderServiceBound  extends Thread implements StaticHandlerFactory.IStaticHandler 
{
    /**
     * Last path given to setDataSource; run() reads it only under dataSourceSyncObj.
     */
    private String dataSourcePath;
	/**
	 * Cleared by _cancel to end the loop; once it is false, an interrupt during take() is not
	 * printed.
	 */
	private boolean keepRunning = true;
	private Object requestQueSync=new Object();
	/**
	 * Filled by addRequst and clearAndAdd under requestQueSync, so a clear-then-offer cannot
	 * interleave with another add; take() in run() blocks while it is empty.
	 */
	LinkedBlockingQueue<MetaDataLoadRequest> queRequsts = new LinkedBlockingQueue<MetaDataLoadRequest>();
    
    /**
     * One reply from the service: handleMessage builds either a frame bitmap with a null map, or a
     * duration map with a null bitmap.
     */
    public static class MetaData
	{
		private HashMap<String,String> mKeyToDataArray=null;
		private Bitmap mFrameBmp=null;

		MetaData(Bitmap FrameBmp , HashMap<String,String> KeyToDataArray)
		{
			mKeyToDataArray=KeyToDataArray;
			mFrameBmp=FrameBmp;

		}
		
		public Bitmap getFrameBitmap()
		{
			return mFrameBmp;
		}
		
		public HashMap<String,String> getKeyToDataMap()
		{
			return mKeyToDataArray;
		}
	}
    

	
	/**
	 * A frame time of -1 means no frame and a null key list means no metadata; when both are set,
	 * run() sends the bitmap request before the metadata requests.
	 */
	public static class MetaDataLoadRequest
	{
		private int _frameTimeMillis=-1;
		private ArrayList<String> _metaDataKeys = null;
		
		public MetaDataLoadRequest(int frameTimeMillis)
		{
			_frameTimeMillis = frameTimeMillis;
		}
		
		public MetaDataLoadRequest(ArrayList<String> metadataKeys)
		{
			_metaDataKeys = metadataKeys;
		}
		
		public void setRequestFrameAtTime ( int frameTimeMillis )
		{
			_frameTimeMillis = frameTimeMillis;
		}
		
		public void setRequestMetaData ( ArrayList<String> metadataKeys )
		{
			_metaDataKeys = metadataKeys;
		}
	}

	/**
	 * Only records the path and raises the flag; the path is sent when run() handles the next
	 * request, so calling this twice before then sends only the second path.
	 */
	public void setDataSource(String dataSourcePath) 
	{
		synchronized (dataSourceSyncObj) 
		{
			this.dataSourcePath = dataSourcePath;
            bSetNewDataSource = true;
		}		
	}
	
	void clearRequsts()
	{
		synchronized (requestQueSync) {
			queRequsts.clear();
		}
	}
	
	/**
	 * Leaves this as the only pending request; a request that run() has already taken is still
	 * processed.
	 */
	public void clearAndAdd(MetaDataLoadRequest request)
	{
		synchronized (requestQueSync) {
			queRequsts.clear();
			queRequsts.offer(request);
		}
	}

	@Override
	public void run() 
	{
		super.run();
		while (keepRunning) {
			
			final MetaDataLoadRequest request;
			
			try {
				// Blocks until a request is queued; the interrupt from _cancel ends the wait and
				// the thread returns.
				request = queRequsts.take();
			} catch (InterruptedException e) {
				if(keepRunning)
					e.printStackTrace();
				return;
			}

			synchronized (serviceConnectedSyncObj) 
			{
				// The notify comes from handleMessage on the registration ack, which takes the
				// same lock; wait() releases it so the handler can get in.
				if(mService == null)
				{
					try {
						serviceConnectedSyncObj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				synchronized (dataSourceSyncObj) 
				{
					// The data-source message goes out before the request messages, so the service
					// switches files before it serves them.
					if(dataSourcePath != null && bSetNewDataSource)
					{
						sendDataSourceChangeMsg(dataSourcePath);
						bSetNewDataSource=false;
					}
				}
				// Zero is a valid frame time; only a negative value, such as the default -1, skips
				// the frame.
				if(request._frameTimeMillis >= 0 )
				{
					sendBmpRequestMsg(request._frameTimeMillis );
				}
				if(request._metaDataKeys != null)
				{
					int dataCount = request._metaDataKeys.size();
					for ( int i = 0 ; i < dataCount ; i++ )
					{
						String dataKey = request._metaDataKeys.get(i);
						// Only "duration" is recognised, in any letter case; every other key is
						// ignored.
						if(dataKey.equalsIgnoreCase("duration"))
						{
							sendSimpleRequestMsgToServer(ServiceMetaDataRetriver.MSG_TO_SERVICE_GET_VIDEO_DURATION);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Sets the flag before interrupting, so run() returns quietly instead of printing the
	 * InterruptedException.
	 */
	public void _cancel() 
	{
		synchronized (requestQueSync) 
		{
			this.keepRunning = false;
			this.interrupt();
		}
	}


    /** Messenger for communicating with the service. */
    private Messenger mService = null;
    /** Lock signalled once the service has acknowledged the client registration. */
    private Object serviceConnectedSyncObj = new Object();
	/**
	 * Guards dataSourcePath and bSetNewDataSource between setDataSource and the worker.
	 */
	private Object dataSourceSyncObj = new Object();
	/**
	 * True while a path has been set but not yet sent to the service.
	 */
	private boolean bSetNewDataSource = false;
    
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Registers by sending REGISTER_CLIENT with replyTo set to mMessenger; the service's ack
        // is what releases the waiting worker, and a RemoteException here is swallowed, so no ack
        // comes.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, ServiceMetaDataRetriver.MSG_TO_SERVICE_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            Log.w("ServiceConnection", "onServiceDisconnected - service disconnected!");
        }
    };

    /**
     * mService is still set when the kill message is sent and is cleared only afterwards, so later
     * sends return early.
     */
    public void killService( Context context )
    {
        synchronized (serviceConnectedSyncObj) 
		{
			if(mConnection != null)
			{
				context.unbindService(mConnection);
				sendSimpleRequestMsgToServer(ServiceMetaDataRetriver.MSG_TO_SERVICE_KILL_SERVICE);
				mService = null;
			}
		}
    }
    
	public void startService(Context context) 
	{
		try {
			// BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later, so
			// requests may be queued before a Messenger exists.
			context.bindService(new Intent(context, ServiceMetaDataRetriver.class), mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) 
		{
		}
	}

	/**
	 * Handler of incoming messages from service.
	 */
	private StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

	/**
	 * The service sends its replies to this Messenger, and they reach handleMessage through
	 * mHandler.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

    private IMetaDataLoader mListener;
	
	
	@Override
	public void handleMessage(Message msg) 
	{
	    int what = msg.what;
        switch (what) {
            case ServiceMetaDataRetriver.MSG_FROM_SERVICE_REGISTER_CLIENT_ACK:
                
                synchronized (serviceConnectedSyncObj) 
                {
                	// Only the worker thread waits on this lock, so one notify is enough to
                	// release it.
                	serviceConnectedSyncObj.notify();
                	if(mListener!=null)mListener.onServiceRegistered();
                    
                }
                
                break;
            case ServiceMetaDataRetriver.MSG_FROM_SERVICE_SET_DATA_SOURCE_ACK:
                // arg1 is 1 when the service set the data source and 0 when it did not.
                if(mListener!=null)mListener.onDataSourceLoaded( (msg.arg1==1));
                break;
            case ServiceMetaDataRetriver.MSG_FROM_SERVICE_BITMAP_AT_ARG1:
                Bitmap bmp = (Bitmap) msg.obj;
                if(mListener!=null)mListener.onMetaDataLoaded(new MetaData(bmp, null));
                break;

            case ServiceMetaDataRetriver.MSG_FROM_SERVICE_VIDEO_DURATION:
                if(mListener!=null)
				{
					HashMap<String,String> metaData = new HashMap<String,String>(1);
					String key = "duration";
					// Read with the same "duration" key the service used to bundle the value.
					String value = msg.getData().getString(key);
					metaData.put(key, value);
					mListener.onMetaDataLoaded(new MetaData(null, metaData));
				}
                break;
        }
	}
	
	/**
	 * If no service is connected, the message is built and then dropped without being sent.
	 */
	private void sendBmpRequestMsg( int frameTimeMillis  ) 
	{
        Message msg = Message.obtain(null, ServiceMetaDataRetriver.MSG_TO_SERVICE_GET_BITMAP_AT_ARG1);
        msg.arg1=frameTimeMillis;
        if(mService==null)return;
        try {
            mService.send(msg);
       } catch (RemoteException e) {
            e.printStackTrace();
       }
    }
	
	private void sendSimpleRequestMsgToServer( int requestCode  ) 
	{
        Message msg = Message.obtain(null, requestCode);
        if(mService==null)return;
        try {
            mService.send(msg);
       } catch (RemoteException e) {
            e.printStackTrace();
       }
    }
    
    /**
     * The path goes in a Bundle under bundleKey_dataSourcePathString, the key the service reads.
     */
    private void sendDataSourceChangeMsg( String dataSource  ) 
	{
        Message msg = Message.obtain(null, ServiceMetaDataRetriver.MSG_TO_SERVICE_SET_DATA_SOURCE);
        msg.setData(getBundledString(ServiceMetaDataRetriver.bundleKey_dataSourcePathString, dataSource));
        if(mService==null)return;
        try {
            mService.send(msg);
       } catch (RemoteException e) {
            e.printStackTrace();
       }
    }
    
    /**
     * Wraps one string in a new Bundle; the service also uses it for the duration reply.
     */
    public static Bundle getBundledString(String key,String value)
	{
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}

	/**
	 * Appends without clearing, unlike clearAndAdd, so every queued request is served in order.
	 */
	public void addRequst(MetaDataLoadRequest addFrameAtTime)
	{
		synchronized (requestQueSync) {
			queRequsts.offer(addFrameAtTime);
		}
	}

	public static interface IMetaDataLoader
	{
		public void onDataSourceLoaded( boolean bLoaded );
		
		public void onMetaDataLoaded( MetaData data );
		
		public void onServiceRegistered();
	}
	
	/**
	 * Only one listener is kept; a later call replaces it, and null turns the callbacks off.
	 */
	public void registerMetaDataListener(IMetaDataLoader metaListener)
	{
		mListener = metaListener;
	}
}
