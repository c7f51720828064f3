/*
 * Mounts and unmounts OBB files through Android's StorageManager and reports each outcome to a
 * Handler supplied by the caller. A lazily created singleton keeps a map from OBB file name, with
 * ".obb" appended when missing, to an ObbProps record. That record carries the caller's handler,
 * reply codes, outcome and mounted path. Requests register their record, and StorageManager
 * callbacks find it again by the file name taken from the reported path. Successful mounts and
 * unmount results first pass through an internal handler and handleMessage, while early failures
 * go straight to the caller's handler. Either way the caller receives a Message whose obj is the
 * ObbProps.
 */
package com.albeBex;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObbMounter implements StaticHandlerFactory.IStaticHandler {
    private static ObbMounter m_instance = null;
    /**
     * Keys always end in ".obb" and equal the stored record's obbFileName. mountObb adds an entry
     * only after the file is found to exist, and the unmount callback removes entries.
     */
    private HashMap<String, ObbProps> obbMap;
    
    /**
     * Internal handler that sendMsg_obbMounted and sendMsg_obbUnmounted post to; handleMessage
     * switches on the MSG_OBB_ codes.
     */
    private final StaticHandlerFactory.StaticHandler mHandler;

    /**
     * Internal message codes only; the caller's own reply codes are stored in ObbProps and used as
     * what in the message sent to the caller.
     */
    static final int MSG_OBB_MOUNTED = 1;
    static final int MSG_OBB_UNMOUNTED = 2;

    /**
     * State of a single OBB mount/unmount request and its mounted path.
     */
    public class ObbProps{
    	private String obbFileName;
    	/**
    	 * Stays null until a mount succeeds, so getObbContentPath returns null for pending or
    	 * failed mounts.
    	 */
    	private String obbMountedPath = null;
    	/**
    	 * Overwritten before every message is sent, so it always reflects the outcome being
    	 * reported.
    	 */
    	private boolean isSuccessful = false;
    	private Handler handler;
    	private int msgReplyCode_mountFinished;
    	private int msgReplyCode_unmountFinished;
    	
    	ObbProps( Handler handler, int msgReplyCode_finished, int msgReplyCode_unmountFinished, String obbName){
    		this.handler = handler;
    		this.msgReplyCode_mountFinished = msgReplyCode_finished;
    		this.msgReplyCode_unmountFinished = msgReplyCode_unmountFinished;
    		this.obbFileName = obbName;
    	}
    	
    	public void setHandler( Handler h ){
    		handler = h;
    	}
    	
    	public boolean isSuccessful(){
    		return isSuccessful;
    	}
    	
    	public String getObbName(){
    		return obbFileName;
    	}
    	
    	public String getObbMountedPath(){
    		return obbMountedPath;
    	}
    	
    	/**
    	 * Keeps the record's name in step with the map key after ".obb" has been appended.
    	 */
    	void setObbName( String name ){
    		this.obbFileName = name;
    	}
    }

    /**
     * This is in charge of a bunch of OBBs.
     */
    private ObbMounter(){
    	obbMap = new HashMap<String, ObbProps>();
    	mHandler = StaticHandlerFactory.create(this);
    }

    /**
     * Get instance.
     *
     * @return ObbMounter
     */
    public static ObbMounter getInstance() {
        // Not synchronized, so the first call should come from one thread.
        if (m_instance == null) {
            m_instance = new ObbMounter();
        }

        return m_instance;
    }
    
    /**
     * Needs an existing instance. Passing null as the exclusion makes unmountAll unmount every
     * registered OBB before the instance is dropped.
     */
    public static void release( Context context ){
    	// First unmount all the files, then release the ObbMounter
    	m_instance.unmountAll(context, (ObbProps)null);
    	m_instance = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }
    
    @Override
    public void handleMessage( Message msg ){
    	// The internal messages always carry an ObbProps; a null obj is ignored, so nothing is
    	// forwarded.
    	ObbProps p = (ObbProps)msg.obj;
    	
    	switch( msg.what ){
    	case MSG_OBB_MOUNTED: {
    		if( p == null ){ break; }
    		// Forwards the result to the caller's handler using the caller's own reply code.
    		sendExternalMsgAccordingToProps(p, p.msgReplyCode_mountFinished, p.isSuccessful);
    		break;
    	}
    	case MSG_OBB_UNMOUNTED: {
    		if( p == null ){ break; }
    		sendExternalMsgAccordingToProps(p, p.msgReplyCode_unmountFinished, p.isSuccessful);
    	}
    	}
    }

    /**
     * The name is normalized the same way the mount methods do it, so "bio" and "bio.obb" both
     * look up "bio.obb".
     */
    public String getObbContentPath(String obbFileName) {
        if (obbFileName == null) {
            // Without file name specified, just return.
            return null;
        }

        final String EXTENSION_OBB = ".obb";

        String orgName = obbFileName;

        if (!orgName.endsWith(EXTENSION_OBB)) {
            orgName += EXTENSION_OBB;
        }

        ObbProps found = obbMap.get(orgName);

        if (found == null) {
            // No matching OBB calculated or sent requests out.
            return null;
        } else {
            return found.obbMountedPath;
        }
    }

    /**
     * The single reply code is stored as both the mount and the unmount code.
     */
    public synchronized void unmountObb(Context context, final String obbName, Handler handler,
            int mountFinishedReplyCode) {
        // 0. Init vars.
        final ObbProps p = new ObbProps(handler, mountFinishedReplyCode, mountFinishedReplyCode, obbName);
        // A failure found before the StorageManager is involved is reported straight to the
        // caller's handler.
        if (context == null) {
            sendExternalMsgAccordingToProps(p, p.msgReplyCode_unmountFinished, false);
            return;
        }

        // 1. Check storage mount state
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sendExternalMsgAccordingToProps(p, p.msgReplyCode_unmountFinished, false);
            return;
        }

        // 2. Check OBB Name
        String useObbName = obbName;

        final String EXTENSION_OBB = ".obb";
        if (!useObbName.endsWith(EXTENSION_OBB)) {
            useObbName += EXTENSION_OBB;
            p.setObbName(useObbName);
        }

        // 3. Register the request in the map.
        obbMap.put(useObbName, p);

        // 4. Unmount the OBB if it is mounted.
        String filePath = Utils.getFileNameBasedOnType(useObbName, EN_fileTypes.en_activityObb);
        // The put above replaces any earlier record under this name, such as one left by mountObb,
        // so later callbacks report to this request's handler.
        final StorageManager smgr = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        // The second argument of unmountObb forces the unmount. An OBB that is not mounted is
        // reported as a successful unmount straight away.
        if (smgr.isObbMounted(filePath)) {
            smgr.unmountObb(filePath, true, new OnObbStateChangeListener(){
                @Override
                public void onObbStateChange(String path, int state) {
                    super.onObbStateChange(path, state);
                    
                    // * Remove from the map
                    ObbProps p = obbMap.remove(Utils.discardPath(path));
                    // The callback removes the record it reports on, so getObbContentPath returns
                    // null for this name afterwards.
                    sendMsg_obbUnmounted(p, state == OnObbStateChangeListener.UNMOUNTED);
                }
            });
        } else{
            // Not mounted: report it as unmounted.
            sendMsg_obbUnmounted(p, true);
        }
    }

    private void unmountAll(Context context, ObbProps p)  {
    	Iterator<Map.Entry<String, ObbProps>> iter = obbMap.entrySet().iterator();
    	
    	while( iter.hasNext() ){
    		ObbProps thisProps = iter.next().getValue();
    		
    		// Skips the record whose name matches p, so the OBB about to be mounted stays mounted.
    		// For example, excluding "chem.obb" unmounts every other entry.
    		if( p != null ){
    			if( !thisProps.getObbName().equals(p.getObbName()) ){
    				unmountObb(context, thisProps.obbFileName, thisProps.handler, thisProps.msgReplyCode_unmountFinished);
    			}
    		} else{
    			unmountObb(context, thisProps.obbFileName, thisProps.handler, thisProps.msgReplyCode_unmountFinished);
    		}
    	}
    }

    /**
     * Mounts the given OBB, optionally unmounting all others first; the result is reported to the handler.
     */
    public synchronized void mountObb(Context context, String obbName, Handler handler,
            int msgReplyCode_mountFinished, int msgReplyCode_unmountFinished, boolean shouldUnmountOthers) {
        // 0. Init vars.
        final ObbProps p = new ObbProps(handler, msgReplyCode_mountFinished, msgReplyCode_unmountFinished, obbName);
        // The name is normalized before unmountAll so that the exclusion compares equal to the map
        // keys. This also runs before the context check: with a null context, each unmountObb call
        // reports failure to that entry's handler.
        if( shouldUnmountOthers ){
            if( obbName != null && !obbName.endsWith(".obb") ){ p.setObbName(obbName + ".obb"); }
            unmountAll(context, p);
        }
        
        if (context == null) {
            sendExternalMsgAccordingToProps(p, p.msgReplyCode_mountFinished, false);
            return;
        }

        // 1. Check storage mount state
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sendExternalMsgAccordingToProps(p, p.msgReplyCode_mountFinished, false);
            return;
        }

        // 2. Check OBB Name
        String useObbName = obbName;

        final String EXTENSION_OBB = ".obb";
        if (!useObbName.endsWith(EXTENSION_OBB)) {
            useObbName += EXTENSION_OBB;
            p.setObbName(useObbName);
        }

        // 3. Check if obb exists
        String filePath = Utils.getFileNameBasedOnType(useObbName, EN_fileTypes.en_activityObb);
        File obbFile = new File(filePath);
        // A missing file fails before registration, so the map never holds a record for it.
        if (!obbFile.exists()) {
            sendExternalMsgAccordingToProps(p, p.msgReplyCode_mountFinished, false);
            return;
        }

        // 4. Register the request in the map.
        obbMap.put(useObbName, p);

        // 5. Now, we return if the OBB is already mounted.
        final StorageManager smgr = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        // An OBB that is already mounted only has its path recorded, and success is reported
        // without calling mountObb.
        if (smgr.isObbMounted(filePath)) {
            p.obbMountedPath = smgr.getMountedObbPath(filePath);
            sendMsg_obbMounted(p, true);
            return;
        }

        // 6. Mount OBB file
        smgr.mountObb(filePath, null, new OnObbStateChangeListener() {

            @Override
            public void onObbStateChange(String path, int state) {
                super.onObbStateChange(path, state);

                // Looks the record up by the name taken from the callback path; if no entry is
                // found, nothing is reported.
                ObbProps p = obbMap.get(Utils.discardPath(path));
                if (p != null) {
                    // Only MOUNTED counts as success. Any other state is logged and reported as a
                    // failure directly to the caller, bypassing the internal handler.
                    if( state == OnObbStateChangeListener.MOUNTED ){
                    	p.obbMountedPath = smgr.getMountedObbPath(path);
                        sendMsg_obbMounted(p, true);
                    } else{
                        Log.w("##", "Path: " + path + "; state: " + state);
                        sendExternalMsgAccordingToProps(p, p.msgReplyCode_mountFinished, false);
                    }
                }
            }
        });
    }

    /**
     * The outcome is set on the shared record before posting, and handleMessage then forwards that
     * value.
     */
    private void sendMsg_obbMounted( ObbProps p, boolean isSuccessful ){
    	p.isSuccessful = isSuccessful;
    	Message msg =  Message.obtain();
    	msg.what = MSG_OBB_MOUNTED;
    	msg.obj = p;
    	mHandler.sendMessage(msg);
    }
    
    private void sendMsg_obbUnmounted( ObbProps p, boolean isSuccessful ){
    	p.isSuccessful = isSuccessful;
    	Message msg =  Message.obtain();
    	msg.what = MSG_OBB_UNMOUNTED;
    	msg.obj = p;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * With no handler set the result is only logged, so that caller never hears back.
     */
    private void sendExternalMsgAccordingToProps( ObbProps p, int what, boolean isSuccessful ){
    	p.isSuccessful  = isSuccessful;
    	
    	if( p.handler == null ){ Log.w("ObbMounter", "mount finished handler is not set!"); }
    	else{
    		Message msg = Message.obtain();
    		msg.what = what;
    		msg.obj = p;
    		// Note: should never call sendEmptyMessage, since result of failure should also be reported.
    		p.handler.sendMessage(msg);
    	}
    }
}
