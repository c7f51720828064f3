/*
 * Holds app-wide constants and a few mutable static values shared across the code. These include
 * the database name and version, debug and Bluetooth flags, server base URLs, icon prefixes and
 * URL paths, download priorities, intent extra keys, and the external-storage OBB folder.
 */
package com.talvatra.lab_mate;

import android.os.Environment;

import java.io.File;

public class Global {
	public static final String DATABASE_NAME = "EinsteinDB";
	public static final int DATABASE_VERSION = 14;
	
	public static final boolean DEBUG = true;
	public static final boolean CONNECT_LABMATE_BT = true;
	
	// * Server endpoints:
	public static final String SERVER_DEV = "http://api2-dev.server.example/api/v1/";
	public static final String SERVER_QA = "http://api2-qa.server.example/api/v1/";
	public static final String SERVER_STAGING = "http://api-server.staging.server.example/api/v1/";	
	
	public static final String SERVER_MARKETING = "http://api-marketing.server.example/api/v1/";
	public static final String SERVER_PRODUCTION = "http://api-server.server.example/api/v1/";
	
	/**
	 * Not final and null by default; a SERVER_ value has to be assigned before anything reads it.
	 */
	public static String CURRENT_SERVER;
	/**
	 * Non-final, so other code may replace this value at run time.
	 */
	public static String MAIN_OBB_FILE_NAME = "";

	public static final String LOCAL_FOLDER_PATH_TOPICS_NAV_ICONS = "topic_nav_icon_";
	public static final String LOCAL_FOLDER_PATH_TOPICS_ICONS = "topics_icon_";
	public static final String LOCAL_FOLDER_PATH_ACTIVITIES_NAV_ICONS = "activities_nav_icon_";
	public static final String LOCAL_FOLDER_PATH_ACTIVITIES_ICONS = "activities_icon_";
	public static final String PATH_URL_TOPICS_ICONS = "assets/images/topics/icons/";
	public static final String PATH_URL_ACTIVITY_ICONS = "assets/images/icons/";
	/**
	 * A plain URL prefix despite its name. Appending ACTIVITIES_FOLDER_NAME and "/" gives
	 * FAKE_DOMAIN_REGEX_AND_ACTIVITIES.
	 */
	public static final String FAKE_DOMAIN_REGEX = "http://einstein/";
	public static final String ACTIVITIES_FOLDER_NAME = "activities";
	public static final String FAKE_DOMAIN_REGEX_AND_ACTIVITIES = "http://einstein/activities/";
	public static final String INIT_URL = "http://einstein/index.html";
	
	/**
	 * The priorities go up by 100 per kind, from 100 for topic home icons to 500 for activity
	 * files.
	 */
	public static final int DEFAULT_DOWNLOAD_PRIORITY_TOPIC_HOME_ICON = 100;
	public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_HOME_ICON = 200;
	public static final int DEFAULT_DOWNLOAD_PRIORITY_TOPIC_NAV_ICON = 300;
	public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_NAV_ICON = 400;
	public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_FILE = 500;
	
	public static final String INTENT_EXTRA_UPGRADE_APK = "UPGRADE_APK";
	public static final String INTENT_EXTRA_USR_MSG = "USR_MSG";
	
	/**
	 * Starts false and can be changed by any code at run time.
	 */
	public static boolean b_showUpgradeApkMsg = false;
	/**
	 * Built once at class load as the external storage root plus Android/obb. It ends with a
	 * separator, so a file name can follow directly.
	 */
	public static final String ACTIVITIES_PATH = Environment.getExternalStorageDirectory() + 
			File.separator + "Android" + File.separator + "obb" + File.separator;
	
	public static final boolean MODE_COLLATE = true;
}
