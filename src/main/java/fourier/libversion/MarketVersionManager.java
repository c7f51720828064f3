/*
 * Compares the installed versions of three known packages with their Google Play store pages and
 * offers upgrades in dialogs, one app at a time. checkForUpdates loads the records, fills in the
 * installed version and label from PackageManager, and starts ForceUpdateAsync. That task fetches
 * each flagged app's store page off the main thread and sets shouldUpgrade when the store version
 * is higher. Its onPostExecute posts START_UPGRADE_SECTION to a static Handler that forwards to
 * the singleton's handleMessage, and handleAppUpgrade then shows or skips a dialog per app, each
 * button posting UPGRADE_STATE_CONTINUE to move to the next. Past the last app, a message with
 * what -1 saves the records, using the context stored by checkForUpdates.
 */
package fourier.libversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.Set;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import fourier.libversion.MarketAppsData.AppData;

public class MarketVersionManager 
{ 
	private MarketAppsData marketAppsData = new MarketAppsData();
	private AlertDialog mUpgradeDialog;
	Context context;

	/// Build Handler
	private static MarketVersionManager instance;
	/**
	 * Shared by all dialog buttons and the background task; it forwards every message to the
	 * singleton, which shareInstance has to have created.
	 */
	private static Handler upgrdeHandler = new VersionUpgradeHandler();
	private final static int START_UPGRADE_SECTION = 1 ;
	/**
	 * These are codes 1 and 2; handleMessage treats any other value, such as the -1 posted at the
	 * end, as the signal to save.
	 */
	private final static int UPGRADE_STATE_CONTINUE = START_UPGRADE_SECTION+1;
	
	private MarketVersionManager()
	{
	}
	
	public static synchronized MarketVersionManager shareInstance()
	{
		if(instance == null)
			instance = new MarketVersionManager();
		return instance;
	}
	private static class VersionUpgradeHandler extends Handler
	{
        @Override
        public void handleMessage(Message inputMessage)
        {
        	instance.handleMessage(inputMessage);
        }
	}
	///---------------------------------------------------------------------------------------
	public void handleMessage(Message inputMessage)
	{ 
		 // START_UPGRADE_SECTION restarts at index 0 and UPGRADE_STATE_CONTINUE moves one app
		 // forward. The default case saves under the app's own package name, which is the same
		 // preference file loadPreferences read.
		 switch (inputMessage.what)
		 {
		 case START_UPGRADE_SECTION:  upgradeIndex = 0 ; handleAppUpgrade();				break;
		 case UPGRADE_STATE_CONTINUE: upgradeIndex++ ; 	 handleAppUpgrade();			break;
		 ///----  save here----------
		 default:
		 {
			 marketAppsData.savePreferences(context,context.getPackageName());
		 }
         }
	}
	
	///------------------------------------------------------------------------------------------
	private boolean isAppInstalled(Context ctx,String packageName)
	{ 
		// Stays false when the package isn't found; otherwise the result is the package's enabled
		// flag.
		boolean result = false;
		PackageManager manager = ctx.getPackageManager() ;
		try 
		{
			manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES );
			ApplicationInfo app_info = manager.getApplicationInfo(packageName, 0);
			result = app_info.enabled;
		}  
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * entry Point
	 */
	public void checkForUpdates(Context ctx)
	{
		context = ctx;
		marketAppsData.loadPreferences(context,context.getPackageName());
		final PackageManager pm = context.getPackageManager();
		
		/// Find out which of the market apps are installed, with their versions and names
		for (AppData app :marketAppsData.marketApps.values())
		{
			PackageInfo info =null ;
			try 
			{
				info = pm.getPackageInfo(app.packageName , PackageManager.GET_ACTIVITIES );
			}
			catch (NameNotFoundException e2) 
			{
				app.isInstalled = false ;
				if(app.packageName.equalsIgnoreCase(MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME))
					app.appName =  "Einstein World" ;
				else if(app.packageName.equalsIgnoreCase(MarketAppsData.MILABX_PACKAGE_NAME))
					app.appName =  "MiLAB X" ;
				else
					if(app.packageName.equalsIgnoreCase(MarketAppsData.MILAB_PACKAGE_NAME))
						app.appName =  "MiLAB" ;
				// An app that isn't installed gets a fixed display name and version 1.0.0, so any
				// higher store version, such as 2.0.1, can mark it for an upgrade.
				app.appVersion = "1.0.0" ;
				continue;
			}
			if(info == null)
			{
				app.isInstalled = false ;
				continue ;
			}
			// The installed versionName replaces the version read from preferences before the
			// store comparison.
			app.appVersion = info.versionName;
			app.isInstalled = true ;
			ApplicationInfo ai=null;
			try
			{
			 ai = pm.getApplicationInfo(app.packageName,   PackageManager.GET_META_DATA);
				
			} catch (PackageManager.NameNotFoundException e1)
			{
				// Without application info the fallback name is used, but the installed version is
				// kept.
				if(app.packageName.equalsIgnoreCase(MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME))
					app.appName =  "Einstein World" ;
				else
					if(app.packageName.equalsIgnoreCase(MarketAppsData.MILABX_PACKAGE_NAME))
						app.appName =  "MiLAB X" ;
					else
						if(app.packageName.equalsIgnoreCase(MarketAppsData.MILAB_PACKAGE_NAME))
							app.appName =  "MiLAB" ;
					continue ; 
			}
			app.appName = (String) pm.getApplicationLabel(ai) ;
		}
		////-------------------------------- Verify for updates now ---------------------------------
		new ForceUpdateAsync(ctx).execute();
	}
	
	/**
	 * Compares dot-separated segments numerically, treating missing segments as 0 and falling back
	 * to case-insensitive text for non-numeric ones. For example, "1.10" vs "1.9" gives 1;
	 * "2.17.03" vs "2.17.3" and "1.0" vs "1.0.0" both give 0; "1.2a" vs "1.2b" compares as text
	 * and gives a negative value.
	 */
	private static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try
			{
				long x = Long.parseLong(sa);
				long y = Long.parseLong(sb);
				c = x < y ? -1 : (x > y ? 1 : 0);
			}
			catch (NumberFormatException e)
			{
				c = sa.compareToIgnoreCase(sb);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	private int upgradeIndex = 0;
	void handleAppUpgrade()
	{
		// Past the last app, -1 reaches the default case of handleMessage and saves the records.
		if(upgradeIndex>=marketAppsData.marketApps.size())
		{
			upgrdeHandler.sendEmptyMessage(-1);
			return;
		}
		// Apps are picked by position in defaultData's key set and looked up in marketApps by that
		// key. That map isn't changed between calls, so the order stays the same through the whole
		// sequence.
		Set<String> keys = marketAppsData.defaultData.keySet() ;
		Object[] str = keys.toArray(); 
		final MarketAppsData.AppData obj = marketAppsData.marketApps.get(str[upgradeIndex]);
		if(obj!=null)
		{
			String message = null ;
			if(obj.shouldUpgrade)
			{
				message = String.format(context.getString(R.string.message_format_for_installed_app_update), obj.versionFromMarket, obj.appName) ;
				if(obj.isInstalled)
				{
					///-------------------------------------------------------------------
					mUpgradeDialog = 
							new AlertDialog.Builder(context) 
							.setCancelable(false)  //disable canceling the dialog by touching anywhere on screen
							.setNegativeButton( R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
								}
							}) 
							.setNeutralButton( R.string.dialog_other_btn, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
									// Clearing ignoreUpdate is saved at the end, and
									// ForceUpdateAsync then skips this app on later checks.
									obj.ignoreUpdate = false;
								}
							})
							.setPositiveButton( R.string.dialog_update_btn, new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialogInterface, int i) 
								{
									// Start Google Play app with your app page
									context.startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=" + obj.packageName)));
									upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE); 
								}
							})
							.create(); 
		///-------------------------------------------------------------------
				}
				else
				{
					///-------------------------------------------------------------------
					mUpgradeDialog = 
							new AlertDialog.Builder(context) 
							.setCancelable(false)  //disable canceling the dialog by touching anywhere on screen
							.setNegativeButton( R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
								}
							}) 
							.setNeutralButton( R.string.dialog_other_btn, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
									obj.ignoreUpdate = false;
								}
							})
							.setPositiveButton( R.string.dialog_update_btn, new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialogInterface, int i) 
								{
									// Start Google Play app with your app page
									context.startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=" + obj.packageName)));
									upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
								}
							})
							.create(); 
				///-------------------------------------------------------------------
				}
				if(obj.appName!=null)
					mUpgradeDialog.setTitle(obj.appName) ;
				
				mUpgradeDialog.setMessage(message) ;
				// The icon is chosen by comparing the display name, which comes from the package
				// label or the fallback names; any other name leaves the dialog without an icon.
				if(obj.appName.equalsIgnoreCase("milab"))
					mUpgradeDialog.setIcon(context.getResources().getDrawable(R.drawable.milab_launcher));
				else 
					if(obj.appName.equalsIgnoreCase("milab x"))
						mUpgradeDialog.setIcon(context.getResources().getDrawable(R.drawable.milabx_launcher));
					else 
						if(obj.appName.equalsIgnoreCase("einstein world"))
							mUpgradeDialog.setIcon(context.getResources().getDrawable(R.drawable.einsteinworld_launcher));
				mUpgradeDialog.show();
			} 
			else
				upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
		}
		else
		{
			upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
		}
	}
	///-----------------------------------------------------------------------------------------------------
	/// CAUTION ! : If the app doesn't have android.permission.INTERNET in AndroidManifest.xml
    ///             it will appear as an error that App doesnt have internet permission
	///-----------------------------------------------------------------------------------------------------
	public class ForceUpdateAsync extends AsyncTask<String, String, JSONObject>
	{
		private Context context;
		public ForceUpdateAsync(Context currentContext)
		{
			context = currentContext;
		}

		@Override
		protected JSONObject doInBackground(String... params) 
		{
			for (AppData appItem : marketAppsData.marketApps.values())
			{
				// Only records whose third field is true are fetched.
				if(!appItem.ignoreUpdate)
					continue;
				
				try
				{
					Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + appItem.packageName +"&hl=en" )
							.timeout(30000)
							.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
							.referrer("http://www.google.com") 
							.get() ;
					if(doc!=null)
					{
						// Takes the text of every sibling of an element whose own text contains
						// "Current Version". Each sibling's text overwrites the last one, and with
						// no match versionFromMarket keeps its earlier value, which starts out
						// empty.
						Elements versionElement = doc.getElementsContainingOwnText("Current Version") ;
						for (Element element : versionElement ) 
						{
							
							if(element.siblingElements()!=null)
							{
								Elements sibElements = element.siblingElements () ;
								for(Element sibElement : sibElements)
								{
									appItem.versionFromMarket = sibElement.text(); 
								}
							}
						}
					}
				
					// The first package constant is never marked for upgrade, even when its store
					// version is higher.
					if( (appItem != null) && (appItem.packageName.compareToIgnoreCase(marketAppsData.MILAB_PACKAGE_NAME) != 0) )
					{
						// An empty store version fails to parse and compares as text against the
						// installed version. That gives a result that is never positive, so it
						// never marks an upgrade.
						if(appItem.versionFromMarket != null)
							if(compareVersions(appItem.versionFromMarket, appItem.appVersion)>0)
							{
								appItem.shouldUpgrade = true;
							}
					}
				}
				catch(Exception e)
				{
					// Any fetch or parse failure, including a timeout, clears this app's flag, and
					// the loop goes on to the next app.
					e.printStackTrace() ;
					appItem.shouldUpgrade = false ;
				}
			}

			return new JSONObject();
		}
		@Override
		protected void onPostExecute(JSONObject json)
		{
			super.onPostExecute(json);
			// Runs on the main thread after every record has been checked and starts the dialog
			// sequence at index 0.
			upgrdeHandler.sendEmptyMessage(START_UPGRADE_SECTION);
		}
	}/// ForceAsync
	
}
