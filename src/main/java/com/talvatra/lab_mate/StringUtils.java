/*
 * Reports whether a character sequence is null or has zero length.
 */
package com.talvatra.lab_mate;

final class StringUtils {

	public static boolean isEmpty(CharSequence str) {	    
	    return str == null || str.length() == 0;
	}
	
}
