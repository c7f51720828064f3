/*
 * Static helpers for byte-order swapping, rounding, hex formatting, a bit-by-bit checksum, reading
 * streams, random colours and Android environment queries. init stores a Context in a static field
 * that getContext later returns. isDebugBuild caches its first answer in another static field, so
 * results from both depend on earlier calls. The size constants give byte counts of primitive
 * types and are reused by the hex formatters.
 */
package com.talvatra.lab_mate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

public class Utils {
    static final String LOCALE_RUSSIAN = "ru";
    private static final String LOCALE_FRANCH = "fr";
    public static final String TAG_NET = "NET";

    /**
     * BOOLEAN_SIZE is 1, SHORT_SIZE and CHAR_SIZE are 2, INTEGER_SIZE is 4 and DOUBLE_SIZE is 8.
     * The hex helpers use them as a nibble shift factor and a two-character width.
     */
    public static final int BOOLEAN_SIZE = Byte.SIZE / Byte.SIZE;
    public static final int SHORT_SIZE = Short.SIZE/Byte.SIZE;
    public static final int CHAR_SIZE = Character.SIZE/Byte.SIZE;
    public static final int INTEGER_SIZE = Integer.SIZE/Byte.SIZE;
    public static final int DOUBLE_SIZE = Double.SIZE/Byte.SIZE;

    /**
     * Set only by init and read by getContext, which returns null until init has run.
     */
    private static Context mContext;
    /**
     * Null until the first isDebugBuild call, after which it holds the cached answer.
     */
    private static Boolean isDebugBuild;

    /** Reads the stream until its end, even when it arrives in several chunks. The stream stays open. */
    static byte[] readToEnd(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        // read returns -1 only at the end of the stream, so a call that yields fewer than 4096
        // bytes just continues the loop.
        while ((read = stream.read(chunk)) != -1) {
            bytes.write(chunk, 0, read);
        }
        return bytes.toByteArray();
    }

    //convert int, short and double to and from little and big endians:
    public static short reverseShort(Short s) {
        return Short.reverseBytes(s);

    }
    public static Integer reverseInt(int val) {
        return Integer.reverseBytes(val);
    }

    public static double reverseDouble(double x) {
        // Writes the double big-endian and reads the same eight bytes back little-endian as a
        // long, which reverses their order before the bits become a double again.
        long y = ByteBuffer.allocate(DOUBLE_SIZE).order(ByteOrder.BIG_ENDIAN).putDouble(x).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
        return Double.longBitsToDouble(y);
    }

    public static void init(Context context){
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static double roundNumber(double numberToRound, int numberOfDigitsAfterDot){
        double power = 1;
        // power becomes 10 raised to numberOfDigitsAfterDot, and a zero or negative count leaves
        // it at 1, which rounds to a whole number. Example: 3.14159 with 2 gives power 100,
        // Math.round(314.159) is 314, and 314/100 is 3.14. Math.round rounds halves upward, so
        // -2.5 with 0 digits gives -2.
        for (int i=0; i<numberOfDigitsAfterDot; i++){
            power *= 10;
        }
        double result = Math.round(numberToRound*power);
        result = result /power;
        return result;
    }

    public static float getFontHeight(Paint p)
    {
        // ascent is negative above the baseline and descent positive below it, so their difference
        // is the full line height.
        return p.descent() - p.ascent();
    }


    /**
     * Both helpers return the display width and height as a Point. The second one uses
     * Display.getSize, which its TargetApi annotation ties to API level 13.
     */
    private static Point getScreenSizeBeforeApi_13(Display d)
    {
        return new Point(d.getWidth(), d.getHeight());
    }


    @SuppressWarnings("deprecation")
    @TargetApi(13)
    private static Point getScreenSizeAfterApi_13(Display d)
    {
        Point outSize = new Point();

        d.getSize(outSize);

        return outSize;
    }

    public static boolean isDebugBuild(final Context context) {
        // The first call's context decides the answer for all later calls. If the package info is
        // not found, the exception is printed and false is cached.
        if (null == isDebugBuild) {
            final PackageManager pm = context.getPackageManager();
            try {
                final ApplicationInfo appInfo = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
                isDebugBuild = 0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                isDebugBuild = false;
            }
        }
        return isDebugBuild;
    }

    public static int getRandomColor(){
        // Math.random is always below 1, so each truncated channel lies between 0 and 254.
        int r = (int)(Math.random()*255);
        int g = (int)(Math.random()*255);
        int b = (int)(Math.random()*255);

        return Color.rgb(r, g, b);
    }

    public static int[] convertIntegers(List<Integer> integers)
    {
        // Sizes the array from the list, then unboxes the elements in iteration order. A null
        // element throws NullPointerException at intValue.
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }



    @TargetApi(16)
    private static void setBackgroundV16Plus(Resources res, View view, Bitmap bitmapCreated) {
        view.setBackground(new BitmapDrawable(res, bitmapCreated));
    }

    @SuppressWarnings("deprecation")
    private static void setBackgroundV16Minus(View view, Bitmap bitmapCreated){
        view.setBackgroundDrawable(new BitmapDrawable(bitmapCreated));
    }


    public static int calculate_crc32(byte[] val){
        int crc = 0x00000000;                          // initial value
        int polynomial = 0x8005;                     // poly value

        // Each byte is read from its most significant bit down. The register shifts left one place
        // and XORs the polynomial when bit 15 was set before the shift, then XORs it again when
        // the current input bit is 1. An empty array returns 0.
        for (int index = 0; index < val.length; index++) {
            int bit = 0x80;    // bit mask
            while (bit != 0) {

                if ((crc & 0x8000) != 0) {           // if leftmost (most significant) bit is set
                    crc = (crc << 1) ^ polynomial;     // shift and apply the polynomial
                }
                else{ // else (leftmost (most significant) bit is not set)
                    crc = (crc << 1);                  // shift only
                }
                if ((val[index] & bit) != 0) {     // if bit from src val is set
                    crc = crc ^ polynomial;  // apply the polynomial for the input bit
                }
                bit = bit >> 1 ;                  // set next bit of mask
            }

        }
        return crc;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String byteToHex(byte val) {
        // SHORT_SIZE of 2 is the two hex digits of one byte, and masking with 0xFF first maps
        // negative bytes to 0-255. Example: (byte)0xAB is -85, so v is 171, 171>>>4 is 10 giving
        // 'A', and 171&0x0F is 11 giving 'B', for "AB".
        char[] hexChars = new char[SHORT_SIZE];
        int v = val & 0xFF;
        hexChars[0] = hexArray[v >>> BOOLEAN_SIZE*4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> BOOLEAN_SIZE*4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        StringBuilder sb = new StringBuilder();
        // h counts characters from 1, and after every second one a space is added unless that
        // character was the last. So {0x0A, 0xFF} becomes "0A FF", and an empty array gives an
        // empty string.
        for (int i = 0, h = 1; i < hexChars.length; i++, h++) {
            sb.append(hexChars[i]);
            if (h%SHORT_SIZE==0) if (i<hexChars.length-1) sb.append(" ");
        }

        return new String(sb);
    }

}
