/*
 * Keeps update records for three known packages and persists them in SharedPreferences. A string
 * set under "market_apps" lists the packages, and each package's own key holds a record in the
 * form name#version#flag. loadPreferences seeds the set and any empty record from defaultData,
 * then parses every record into marketApps. savePreferences writes marketApps back only for
 * packages in the stored set, so it relies on loadPreferences having run first.
 */
package fourier.libversion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class MarketAppsData
{		
	static final String MILAB_PACKAGE_NAME = "fourier.logger.milab" ;
	static final String MILABX_PACKAGE_NAME = "fourier.logger.milabx" ;
	static final String EINSTEINWOLRD_PACKAGE_NAME = "com.talvatra.einsteindesktop" ;
	
	static final String MILAB_PACKAGE_DEFAULT_DATA = MILAB_PACKAGE_NAME + "#" + "1.77.41"  + "#" + "false" ;
	static final String MILABX_PACKAGE_DEFAULT_DATA = MILABX_PACKAGE_NAME + "#" + "2.0.1" + "#" + "true" ;
	static final String EINSTEINWOLRD_PACKAGE_DATA = EINSTEINWOLRD_PACKAGE_NAME + "#" + "2.17.03" + "#" + "true" ;
	
	////////////////
	static class AppData
	{
		public AppData(){}

		String packageName;
		String appName  = "" ;
		String appVersion ;
		boolean shouldUpgrade = false ;
		String versionFromMarket = "" ;
		/**
		 * Read from the third field; MarketVersionManager fetches store versions only for records
		 * where this is true, and the neutral dialog button clears it.
		 */
		boolean ignoreUpdate;
		boolean isInstalled = true ;
		
		/**
		 * Parses name#version#flag; for example "a.b#2.0.1#true" gives version 2.0.1 and
		 * ignoreUpdate true. Input without exactly three parts leaves the fields unchanged, and
		 * only the exact text "true" sets the flag.
		 */
		public void fromString(String str)
		{
			String[] arr = str.split("#") ;
			if(arr==null)
				return;
			else
				if(arr.length!=3)
					return;
			packageName = arr[0];
			appVersion = arr[1];
			ignoreUpdate = arr[2].compareTo("true")==0;
		}
		@Override
		public String toString()
		{
			// The inverse of fromString; appName, isInstalled and the market fields are not
			// persisted.
			String result =  packageName + "#" + appVersion +"#" + (ignoreUpdate? "true":"false") ;
			return result;
		}
		
		boolean shouldUpgrade()
		{
			return shouldUpgrade ;
		}
	}
	////////////////
	
	HashMap<String,String> defaultData = new HashMap<String, String>();
	HashMap<String,MarketAppsData.AppData> marketApps = new HashMap<String, MarketAppsData.AppData>();
	
	MarketAppsData()
	{
		defaultData.put(MILAB_PACKAGE_NAME, MILAB_PACKAGE_DEFAULT_DATA);
		defaultData.put(MILABX_PACKAGE_NAME, MILABX_PACKAGE_DEFAULT_DATA);
		defaultData.put(EINSTEINWOLRD_PACKAGE_NAME ,EINSTEINWOLRD_PACKAGE_DATA );
	}
	
	 void loadPreferences(Context ctx, String name)
	{
		/*
		 * Create an array containing information of all the Market Applications. 
		 * Once the market interface of Android is called check for an update available for those applications
		 * once the verification is done ask the user to upgrade if he is willing.
		 */
		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE); 
		
		Set<String> apps = pref.getStringSet("market_apps", new HashSet<String>()); // first get the stored data
		 
		SharedPreferences.Editor ed = pref.edit();
		// On the first run the set is empty, so all three package names are stored and committed.
		if( (apps ==null) || (apps.size() == 0))
		{
			if(apps==null)
				apps = new HashSet<String>();
			apps.add(MILAB_PACKAGE_NAME);
			apps.add(MILABX_PACKAGE_NAME);
			apps.add(EINSTEINWOLRD_PACKAGE_NAME);
			ed.putStringSet("market_apps", apps); 
			ed.commit();
		}
		for(String pkg : apps)
		{
			String obj = pref.getString(pkg, "");  // should be of the format:<packageName>#<AppVersion>#<ifDisplayCHekBox>
			AppData appData = new AppData();
			if(obj==null)
			{
				obj = "";
			}
			// A package with no stored record gets its default record, and that record is written
			// back right away.
			if(obj.isEmpty())
			{
				obj = defaultData.get(pkg);
				ed.putString(pkg, obj);
				ed.commit();
			}
			appData.fromString(obj);
			marketApps.put(pkg,appData);
		} 
	}
	
	 void savePreferences(Context ctx,String name)
	 {
		 SharedPreferences pref = ctx .getSharedPreferences(name, Context.MODE_PRIVATE); 
	 
		 /// getStored data
		 Set<String> apps = pref.getStringSet("market_apps", new HashSet<String>());
		 // Nothing is saved while the stored set is empty; each record is committed separately.
		 if((apps == null) || (apps.size() == 0))
		 	return ;
		 for (String packageName : apps)
		 {
			 AppData appData = marketApps.get(packageName);
			 if(appData!=null)
			 {
				 SharedPreferences.Editor ed = pref.edit();
				 ed.putString(packageName, appData.toString());
				 ed.commit();
			 } 
		 }
	}
}
