/*
 * Mounts and unmounts OBB files through Android's StorageManager and reports each result to one
 * IObbMounterEvents listener. mountObb appends ".obb" when it is missing, resolves the full path
 * with Utils.getFileNameBasedOnType and checks that the file exists. It then stores an ObbProps in
 * obbMap under the normalized name and either reads the current mount path at once or mounts
 * asynchronously, filling the path in from the callback. unmountObb resolves the same path, and
 * its callback removes the entry from obbMap, which getObbContentPath reads mount paths from.
 * setObbMounterListener has to be called before mounting or unmounting, because those methods call
 * mListener directly.
 */
package com.albeBex;

import android.content.Context;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ObbMounterInterface
{
	public interface IObbMounterEvents 	
	{
		void onObbMounted(ObbProps props,boolean success);
		void onObbUnMounted(ObbProps props,boolean success);
	}
	
	final String EXTENSION_OBB = ".obb";
	static final String TAG = "ObbMounterInterface";
	private ObbMounterInterface(){}
	
	private ObbMounterInterface(Context ctx,String obbFileName)
	{
		ObbFile = obbFileName;
		context = ctx;
	}
	
	/**
	 * Creates the shared instance lazily on the first call; every later call returns that same
	 * object until release sets it back to null.
	 */
	public static ObbMounterInterface getInstance()
	{
		if(m_instance == null)
			m_instance = new ObbMounterInterface();
		return m_instance;
	}
	
	/**
	 * Passing null to unmountAll keeps nothing, so every tracked file is unmounted before the
	 * singleton is dropped; the next getInstance builds a fresh instance with an empty map.
	 */
	public static void release(Context ctx)
	{
		m_instance.unmountAll(ctx,null);
		m_instance = null;
	}
	
	public class ObbProps
	{
		private String obbFileName;
		/**
		 * Null until mountObb finds the file already mounted or its mount callback reports
		 * MOUNTED.
		 */
		private String obbMountedPath = null;
		ObbProps(String obbName)
		{
			obbFileName = obbName;
		}
		public String getObbName(){ return obbFileName;}
		public String getObbMountedPath(){return obbMountedPath;}
		
		void setObbName(String obbName)	{obbFileName = obbName;}
		

	}
	/**
	 * 
	 * @param context 
	 * @param obbFileName name of the .obb file to unmount
	 */
	public void unmountObb(Context context,String obbFileName)
	{
		// A null context returns without calling the listener, unlike the other early exits.
		if(context==null)
			return;
		if(!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))    
        {
        	mListener.onObbUnMounted(null, false);
            return;
        }
		
		// Normalizes the name so "maps" becomes "maps.obb", matching the keys mountObb stores;
		// setObbName here updates the outer ObbFile field, not an ObbProps.
		if(!obbFileName.endsWith(EXTENSION_OBB))
		{
			obbFileName+=EXTENSION_OBB;
			setObbName(obbFileName);
		}
		String obbPath = Utils.getFileNameBasedOnType(obbFileName,EN_fileTypes.en_activityObb) ;
		final StorageManager strg = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// A file that isn't mounted counts as already unmounted and is reported as success with
		// null props.
		if (strg.isObbMounted(obbPath)) 
		{
            strg.unmountObb(obbPath, true, new OnObbStateChangeListener() 
            {
                @Override
                public void onObbStateChange(String path, int state) 
                {
                    super.onObbStateChange(path, state);
                   // The entry is removed before the state is checked, so it leaves obbMap on a
                   // failed unmount as well; the key is the bare file name taken from the callback
                   // path.
                   ObbProps props = obbMap.remove(Utils.discardPath(path)) ;
                   if(state == OnObbStateChangeListener.UNMOUNTED)
                     mListener.onObbUnMounted(props,true);
                   else
                     mListener.onObbUnMounted(props,false);
                }
            });// param1-> Absolute path ; param2-> forceFully unmount
        }
   		 else
   	    mListener.onObbUnMounted(null,true);
	}

	/**
	 * @param context 
	 * @param obbFileName name of the .obb file to mount
	 */
	public void mountObb(final Context context, String obbFileName,boolean unmountOthers)
	{
		final ObbProps obbProps = new ObbProps(obbFileName);
		// The kept entry must carry the normalized name because unmountAll compares it against
		// stored names, so "maps" is kept as "maps.obb".
		if(unmountOthers)
			unmountAll(context,(obbFileName == null || obbFileName.endsWith(EXTENSION_OBB)) ? obbProps : new ObbProps(obbFileName + EXTENSION_OBB));
		if(context==null)
        {
			mListener.onObbMounted(obbProps,false);
            return;
        }
		if(!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))    
        {
			mListener.onObbMounted(obbProps,false);
            return;
        }
 
		/// Verify the Name ends with .obb, if not append it
		if(!obbFileName.endsWith(EXTENSION_OBB))
		{
			obbFileName+=EXTENSION_OBB;
			obbProps.setObbName(obbFileName);	
		}
			
		String obbPath = Utils.getFileNameBasedOnType(obbFileName, EN_fileTypes.en_activityObb) ;
		///  Check here Whether the Obb file exists or not
		File file = new File(obbPath);
		if(! file.exists() )
		{
			mListener.onObbMounted(obbProps,false);
			return;
		}
		// Recorded before mounting so the asynchronous callback can find it; the callback looks up
		// Utils.discardPath(path), which has to equal this normalized name.
		obbMap.put(obbFileName, obbProps);
		final StorageManager strg = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (strg.isObbMounted(obbPath))
		{
			obbProps.obbMountedPath = strg.getMountedObbPath(obbPath);
			mListener.onObbMounted(obbProps,true);
		}
		else 
		{
           // A null key mounts the file without a password; the result arrives later in
           // onObbStateChange.
           strg.mountObb(obbPath, null, new OnObbStateChangeListener() 
           {
                   @Override
                   public void onObbStateChange(String path, int state)
                   {
                      super.onObbStateChange(path, state);
                      ObbProps props = obbMap.get(Utils.discardPath(path)) ;
                       if(props==null)
                       {
                          return;
                       }
                      if (state == OnObbStateChangeListener.MOUNTED)
                      {
                         StorageManager strg = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                         props.obbMountedPath = strg.getMountedObbPath(path);
                         mListener.onObbMounted(props,true);
                      }
                      else
                      {
                         // On failure the entry stays in obbMap with a null mount path, so
                         // getObbContentPath returns null for it.
                         mListener.onObbMounted(props,false);
                      }
                  }
			}    ); 
		}//else
	}//mountOBb
	
	//----------------------------------------------------------------------------------------------------------------------------------------
	public void unmountAll(Context context,ObbProps nameToBeKept)
	{
		// Each tracked file whose name differs from nameToBeKept is unmounted, and with null every
		// one is; entries leave obbMap only later, from the unmount callbacks.
		for (Map.Entry<String,ObbProps> entry : obbMap.entrySet()) 	
		{
			ObbProps  obbFile = entry.getValue();
			
			if(nameToBeKept!= null) 
			{
				if(!obbFile.getObbName().equals(nameToBeKept.getObbName()))
				{
					unmountObb(context,obbFile.obbFileName);
				}
			}
			else
				unmountObb(context,obbFile.obbFileName);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------
	public String getObbContentPath(String obbName)
	{
		if(obbName == null)
			return null;
		// Uses the same normalization as mountObb and returns null when the file isn't tracked or
		// its mount hasn't succeeded.
		if(!obbName.endsWith(EXTENSION_OBB))
			obbName = obbName + EXTENSION_OBB; 
		ObbProps props = obbMap.get(obbName);
		if(props==null)
			return null;
		
		return props.obbMountedPath;
	}
	public HashMap<String,ObbProps> getHashMap(String name)
	{
		if(obbMap!=null)
			return obbMap;
		return null;
	}
	//---------------------------------------------- Data Elements -----------------------------------------------------------------------
	static ObbMounterInterface m_instance = null;
	String obbMountedPath = null;
	Context context;
	String ObbFile;
	HashMap<String,ObbProps> obbMap = new HashMap<String, ObbMounterInterface.ObbProps>();
	IObbMounterEvents mListener;
	void setObbName(String obbName)
	{
		ObbFile = obbName;
	}
	public String getObbMountedPath()
	{	
		return obbMountedPath;
	}


	public void setObbMounterListener(IObbMounterEvents listener)
	{
		mListener  = listener ;
	}

}
