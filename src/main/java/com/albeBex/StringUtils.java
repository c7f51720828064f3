/*
 * Tests whether a character sequence is null or has length zero.
 */
package com.albeBex;

public final class StringUtils
{
	public static boolean isEmpty(CharSequence str)
	{
		return str == null || str.length() == 0;
	}
}
