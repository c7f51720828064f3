/*
 * Small helpers shared across the app, plus one stored Context (set by init, read by getContext)
 * and a lazily cached debug flag. They cover byte-order reversal, hex, CRC and MD5 encodings,
 * rounding and display formatting of numbers, file-path and file-size helpers, stream-to-string
 * reading, text measurement with a Paint, and wrappers that pick a newer or a deprecated Android
 * API by SDK_INT. Most methods stand alone. Double2String relies on roundNumber,
 * rawResourceToString on InputStreamToString, and getScreenSize and the setViewBackground
 * overloads dispatch to private per-API helpers.
 */
package com.albeBex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utils{
	/**
	 * Byte counts derived from bit sizes: 16/8 = 2 for short, 32/8 = 4 for int, 64/8 = 8 for
	 * double and 16/8 = 2 for char.
	 */
	public static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
	public static final int INTEGER_SIZE = Integer.SIZE / Byte.SIZE;
	public static final int DOUBLE_SIZE = Double.SIZE / Byte.SIZE;
	
	public static final int CHAR_SIZE = Character.SIZE / Byte.SIZE;
    /**
     * Java has no Boolean.SIZE constant, so one byte is used for a boolean.
     */
    public static final int BOOLEAN_SIZE = 1;
    
    public static final String TAG_NET = "NET";
    
    public static final String CHARSET_NAME_UTF_16 = "UTF-16";
    public static final String CHARSET_NAME_UTF_8 = "UTF-8";
	
	/**
	 * Set only by init, so getContext returns null until init has run.
	 */
	private static Context mContext;
	/**
	 * A three-state cache for isDebugBuild, where null means the flag has not been computed yet.
	 */
	private static Boolean isDebugBuild;
	static final String LOCALE_RUSSIAN = "ru"; 
    private static final String LOCALE_FRANCH = "fr";
	
	/**
	 * Swaps the two bytes, so 0x1234 becomes 0x3412. The boxed argument is unboxed, so null throws
	 * NullPointerException.
	 */
	public static short reverseShort(Short shortVal) {		  
		return Short.reverseBytes(shortVal);
	  }
	  
  	public static Integer reverseInt(int intVal) {
		return Integer.reverseBytes(intVal);
	  }
	
  	public static double reverseDouble(double doubleVal) {
		// Writes the double's 8 bytes big-endian and reads them back little-endian from the same
		// buffer, which gives the value with its byte order reversed.
		return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(doubleVal).order(ByteOrder.LITTLE_ENDIAN).getDouble(0);
	}
  	
  	 public static void init(Context context){
    	mContext = context;
    }
     
    public static Context getContext(){
    	return mContext;
    }
    public static boolean isFileExists(String filePath){
    	if(filePath == null)
    		return false;
    	
    	File file = new File(filePath);
    	// Directories count as absent, so a folder path returns false.
    	return (file.exists() && !file.isDirectory());
    }
    
    public static boolean deleteFile(String filePath){
    	if(filePath == null)
    		return false;    	
    	File file = new File(filePath);
    	// Only an existing regular file is passed to delete; a directory or a missing path returns
    	// false.
    	return (file.exists() && !file.isDirectory()) ? file.delete() : false;
    }   
    
    public static int[] convertIntegers(List<Integer> integers)
    {
        // Walks the list with an iterator, so the copy is linear even for linked lists. A null
        // element throws NullPointerException on unboxing.
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }    
    
    public static boolean isLangRussian(){
    	Locale locale = Locale.getDefault();
    	// Only the language code is compared, so a Russian-language locale matches whatever its
    	// country.
    	return locale.getLanguage().equalsIgnoreCase(LOCALE_RUSSIAN);
    }    
    
   public static double roundNumber(double number, int precision) {
	    // Builds 10^precision by repeated multiplication, and a precision of 0 or less leaves the
	    // factor at 1. Example: 3.14159 with precision 2 gives round(314.159)/100 = 3.14.
	    double squareN = 1;
		for(int i=0; i<precision;i++)
			squareN*=10.0;
	    // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
	    return Math.round(number * squareN) / squareN;
	}
    
    public static String Double2String(double value, int precision, boolean forceSign, boolean useExponent){    	
    	// Rounding to six decimals first turns magnitudes below 0.0000005 into 0, and the exponent
    	// test below then skips them.
    	double roundVal = roundNumber(value, 6);	
    	// very small values that need more digits than requested are written with an exponent
    	useExponent = useExponent || (roundVal != 0 && (
    		Math.abs(roundVal) < 0.001 && precision < 3 ||
	    	Math.abs(roundVal) < 0.0001 && precision < 4 ||
	    	Math.abs(roundVal) < 0.00001 && precision < 5 ||
	    	Math.abs(roundVal) < 0.000001 && precision < 6 ||
	    	Math.abs(roundVal) < 0.0000001 && precision < 7));
    
    	if(useExponent){
	        // Exponent form with an upper-case E. Example: 0.00025 with precision 2 gives
	        // "2.50e-04", which becomes "2.50E-04".
	        String strVal = String.format(forceSign ? "%+." + precision + "e" :"%." + precision + "e", roundVal);
	        strVal = strVal.replace('e', 'E');
	        return strVal;
		}    
		// Scales the value to an integer that holds exactly `precision` fraction digits. Example:
		// 1.2 with precision 3 gives "1200".
		String strVal = String.valueOf(Math.round(roundVal * Math.pow(10, precision))); 		
		int len = strVal.length();
		// Keeps only the last ten digits so the text still parses as a long. The fraction digits
		// sit at the end.
		if(len > 10)
        	strVal = strVal.substring(len - 10);
		long strInt = 0;
		try{
	       	// If parsing fails, strInt stays 0, and the loop below then strips every fraction
	       	// digit.
	       	strInt = Long.valueOf(strVal);
        }
        catch(NumberFormatException ex){
        }
             
        // drop trailing zero digits from the precision
        while(precision > 0 && (strInt%10) == 0){
        	// Continuing the example, 1200 loses two zeros, precision falls from 3 to 1, and the
        	// final format prints "1.2".
        	strInt/=10;
        	precision--;
        }
    	        
        // Fixed-point output at the reduced precision. forceSign adds "+" before non-negative
        // values.
        return String.format(forceSign ? "%+." + precision + "f" :"%." + precision + "f", roundVal);
    }  
    
    public static int getStringWidth(Paint paint, String text){
		Rect bound = new Rect();
		// This is the width of the tight box around the drawn glyphs, not the advance width that
		// measureText would give.
		paint.getTextBounds(text, 0, text.length(), bound);
		return bound.width();
    } 
    
    public static float getFontHeight(Paint paint){
    	// Ascent is negative, so subtracting it gives the full distance from the top extent to the
    	// bottom extent.
    	return paint.descent() - paint.ascent();
    }
    public static String stringToMD5(String string) {
		 try {
            // создаем объект, который вычисляет хеш MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Получаем массив байтов, хранящих MD5 наш строки
            md.reset();
            // getBytes uses the platform default charset, so for non-ASCII text the hash depends
            // on that charset.
            byte[] buffer = string.getBytes();
            md.update(buffer);
            byte[] digest = md.digest();
 
            // Signum 1 keeps the number positive. toString(16) drops leading zero nibbles, so the
            // loop pads back to 32 hex characters (16 bytes).
            String hexStr = new BigInteger(1, digest).toString(16);
            while(hexStr.length() < 32){
               hexStr = "0" + hexStr;   		  
            }

            return hexStr;
           
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case callers get null.
        return null;
    }
    
    public static String streamToString(InputStream is) {
    	Writer writer = new StringWriter();    	
    	char[] buffer = new char[1024];
    	
    	// Decodes UTF-8 in 1024-char chunks. On any error it returns the text read so far, and it
    	// leaves the stream open.
    	try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch(Exception e){
        	e.printStackTrace();
        }
    	return writer.toString();
    }
    public static void showToast(Context context, int textResId) {
        Toast.makeText(context, context.getString(textResId), Toast.LENGTH_LONG).show();
    }
    
    @SuppressWarnings("unchecked")
	public static <T> T getObject(Message message) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment, not here.
        return (T) message.obj;
    }
    
    public static String removeExtension(String filePath){  	
    	// Cuts at the last dot, so "dir/file.tar.gz" gives "dir/file.tar". A name without a dot
    	// comes back unchanged.
    	return filePath.contains(".") ? filePath.substring(0, filePath.lastIndexOf('.')) : filePath;
    } 
    
    public static String discardPath(String filePath){
    	// With no separator, lastIndexOf returns -1 and the whole string is returned. "/a/b.txt"
    	// gives "b.txt".
    	return filePath.substring(filePath.lastIndexOf(File.separator) + 1); 
    }
    
    public static String getPath(String filePath){
    	// Keeps the trailing separator. With no separator the result is an empty string.
    	return filePath.substring(0, filePath.lastIndexOf(File.separator) + 1); 
    }
    
    /**
     * Where a file of the given type is kept: an activity obb under Global.ACTIVITIES_PATH, an icon
     * under its Global.LOCAL_FOLDER_PATH_* prefix.
     */
    public static String getFileNameBasedOnType(String fileName, EN_fileTypes fileType){
    	// A null fileType throws NullPointerException in the switch. Types not listed return the
    	// name unchanged.
    	switch (fileType) {
    	case en_topicsIcon:
    		return Global.LOCAL_FOLDER_PATH_TOPICS_ICONS + fileName;
    	case en_activityObb:
    		return Global.ACTIVITIES_PATH + fileName;
    	case en_activityIcon:
    		return Global.LOCAL_FOLDER_PATH_ACTIVITIES_ICONS + fileName;
    	case en_activityNavIcon:
    		return Global.LOCAL_FOLDER_PATH_ACTIVITIES_NAV_ICONS + fileName;
    	case en_topicNavIcon:
    		return Global.LOCAL_FOLDER_PATH_TOPICS_NAV_ICONS + fileName;
    	default:
    		return fileName;
    	}
    }
	
    public static String getAppVersionName(Context context) {
	    PackageManager manager = context.getPackageManager();
	    PackageInfo info;
		try {
			info = manager.getPackageInfo(
					context.getPackageName(), 0);
	        String appVersionName = info.versionName;
	        	
	        return appVersionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
	    // Returned only when the package lookup fails.
	    return "0.0";
	}
	
	
	public static int getFileSizeFromUrl(String strUrl) throws MalformedURLException, IOException{
		
		URL url = new URL(strUrl);
		URLConnection urlConnection = url.openConnection();
		try{
			// Performs network I/O, which Android refuses on the main thread.
			urlConnection.connect();
				
			// Returns -1 when the server sends no length, and the int result cannot exceed
			// Integer.MAX_VALUE bytes.
			return urlConnection.getContentLength();  		
		} finally{
			// Runs even when connect throws, and disconnects only HTTP(S) connections.
			if(urlConnection instanceof HttpURLConnection)
				((HttpURLConnection)urlConnection).disconnect();
		}
    }
	private static AlertDialog createUsrMsgDialog(Context context, String usrMsg) {
		AlertDialog.Builder usrMsgDialog = new AlertDialog.Builder(context);
		LayoutInflater adbInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View eulWindow = adbInflater.inflate(R.layout.dialog_usr_msg, null);
		TextView tvUsrMsg = (TextView) eulWindow.findViewById(R.id.tv_usrMsg);
		// The message is parsed as HTML, and LinkMovementMethod makes its links clickable.
		tvUsrMsg.setText(Html.fromHtml(usrMsg));
		tvUsrMsg.setMovementMethod(LinkMovementMethod.getInstance());
		usrMsgDialog.setView(eulWindow);			
		// Both listeners are empty, so the button and the back key simply dismiss the dialog.
		usrMsgDialog.setNeutralButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				}
			});
		usrMsgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				}
			});
		AlertDialog dialog = usrMsgDialog.create();
		// Setting the view on the dialog with zero spacing removes the default padding around the
		// layout.
		dialog.setView(eulWindow, 0, 0, 0, 0);
		return dialog;
	}
	
	public static String getDeviceUniqueId(){			
		// When the serial is empty, a fresh random UUID is returned, which differs on every call.
		// A caller needing a stable ID must store it.
		String serialNum = Build.SERIAL;
		return !StringUtils.isEmpty(serialNum) ? serialNum : UUID.randomUUID().toString();
	}
	
	public static Point getScreenSize(Display display){
		// HONEYCOMB_MR2 is API 13. Older devices use the deprecated getWidth and getHeight.
		return Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getScreenSizeAfterApi_13(display) : getScreenSizeBeforeApi_13(display);		
	}
	
	private static Point getScreenSizeBeforeApi_13(Display display){
		return new Point(display.getWidth(), display.getHeight());
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getScreenSizeAfterApi_13(Display display){
		Point size = new Point();
		display.getSize(size);
		return size;
	}
	
	
	public static boolean isDebugBuild(Context context){
		// Computed once per process and cached in the static field, so the Context passed in later
		// calls is ignored.
		if(isDebugBuild == null){
			PackageManager manager = context.getPackageManager();
		    PackageInfo info;
			
			try {
				info = manager.getPackageInfo(
						context.getPackageName(), 0);
		        // The result is true when the package's FLAG_DEBUGGABLE bit is set.
		        isDebugBuild = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				isDebugBuild = false;
			}
		}	
		 return isDebugBuild;
	}
	
	public static int getRandomColor(){
		// Each channel lies in 0..254, because the product stays below 255 and the cast truncates
		// it.
		return Color.rgb((int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255));
	}
	
	public static long getFileLength(Context context, String prefixParentPath, String fileName) {
		
		// A null prefix means the app's private files directory. There the size is read with
		// available(), and a missing file gives 0.
		if(prefixParentPath == null){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(context.getFilesDir() + File.separator + fileName);
				return (long)fis.available();
			} catch (IOException e) {
				return (long)0;
			} finally{
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	    
		// Adds a separator when it is missing, so "dir" and "dir/" build the same path.
		// File.length returns 0 for a missing file.
		if (!prefixParentPath.endsWith(File.separator)) {
			prefixParentPath += File.separator;		   
		}
	    
	    File file = new File(prefixParentPath + fileName);
	    return file.length();
	}
	
	
	public static String rawResourceToString(Context context, int resourceID, String encoding) {
		Resources resources = context.getResources();
		InputStream is = resources.openRawResource(resourceID);
		// The helper closes the raw resource stream.
		return InputStreamToString(is, encoding);
	}
	
	public static String InputStreamToString(InputStream is, String encoding) {
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		// An unsupported encoding name throws UnsupportedEncodingException, which is an
		// IOException, so that case also returns null.
		try {
			Reader reader = new BufferedReader(
			            new InputStreamReader(is, encoding));
		    int n;
		    while ((n = reader.read(buffer)) != -1) {
		        writer.write(buffer, 0, n);
		    }
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
		    try {
				// Closes the stream in finally. If close fails, null is returned and the text
				// already read is discarded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

	    return writer.toString();
	}
	
	public static void setViewBackground(View view, Drawable drawable){
		// setBackground exists from API 16. Older versions use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= 16)
			setBackgroundV16Plus(view, drawable);
		else
			setBackgroundV16Minus(view, drawable);
	}
	
	@TargetApi(16)
	private static void setBackgroundV16Plus(View view, Drawable drawable){
		view.setBackground(drawable);
	}
	
	@SuppressWarnings("deprecation")
	private static void setBackgroundV16Minus(View view, Drawable drawable){
		view.setBackgroundDrawable(drawable);
	}
	
	public static void setViewBackground(Resources resources, View view, Bitmap bitmap){
		if(Build.VERSION.SDK_INT >= 16)
			setBackgroundV16Plus(resources, view, bitmap);
		else
			setBackgroundV16Minus(view, bitmap);
	}
	
	@TargetApi(16)
	private static void setBackgroundV16Plus(Resources resources, View view, Bitmap bitmap){
		// Passing Resources lets the drawable take the screen density. The pre-16 path uses the
		// deprecated constructor, which takes no Resources.
		view.setBackground(new BitmapDrawable(resources, bitmap));
	}
	
	@SuppressWarnings("deprecation")
	private static void setBackgroundV16Minus(View view, Bitmap bitmap){
		view.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}   
	  // 16-bit CRC, polynomial 0x8005, most significant bit first
	  public static int calculate_crc32(byte[] _pucBuf)
	  {
	    // Each byte is read from bit 0x80 down to 0x01. The register shifts left and XORs the
	    // polynomial when its old top bit 0x8000 was set, then XORs it again when the data bit is
	    // 1. The register starts at 0 with no final XOR, so empty input gives 0.
	    int uiCounter = 0;
	    int ii = 0;
	    int wCRC = 0;
	     
	    for (uiCounter = 0; uiCounter < _pucBuf.length; uiCounter++){
			for (ii = 0x80; ii != 0; ii >>= 1){
				if ((wCRC & 0x8000) != 0){
					wCRC = (wCRC << 1) ^ 0x8005;
				} else{
					wCRC <<= 1;
				}
				if( (_pucBuf[uiCounter] & ii) != 0){
					wCRC ^= 0x8005;
				}
			}
	    }     
	    // Shifts let the int register grow past 16 bits, and the mask keeps only the low 16.
	    return wCRC & 0xFFFF;
	  }
	  
	public static void sendIntentOpenAppOnGooglePlay(Context context,String appPackageName){
	    try {
	        // The market: scheme opens the store app. If no activity handles it, the catch opens
	        // the store's web page instead.
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException anfe) {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}
	public static double GetRoundVal(double inVal, double KoefRound){
		double OutVal;
	
		if(inVal == 0.0){
			OutVal = inVal;
		}
		
		else{	  
		// Truncates toward zero to a multiple of KoefRound. Example: 7.3 with 0.5 gives (int)14.6
		// = 14, and 14 * 0.5 = 7.0. -7.3 gives -7.0.
		OutVal = (double)((int)(inVal/KoefRound))*KoefRound;
		}
	return OutVal;}
	
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String byteToHex(byte b){
		char[] hexChars = new char[2];
		
		// The mask removes sign extension, so byte -1 becomes 255 and prints as "FF".
		int v = b & 0xFF;
		hexChars[0] = hexArray[v >>> 4];
	    hexChars[1] = hexArray[v & 0x0F];
	    return new String(hexChars);
	  
  }
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    // bytes are separated by spaces
	    StringBuilder hexCharsBlock = new StringBuilder();
	    // j counts characters from 1, and a space follows each pair except the last. Example:
	    // {0x0A, 0xFF} gives "0A FF".
	    for (int i = 0, j = 1; i < hexChars.length; i++, j++) {
	    	hexCharsBlock.append(hexChars[i]);

	    	if(j % 2 == 0 && j < hexChars.length - 1){
	    		hexCharsBlock.append(" ");
	    	}
	    		
	    }

	    return new String(hexCharsBlock);	    
	}
}
