/*
 * Decodes Base64 text to bytes with Android's decoder and its default flags.
 */
package com.aldenex.infra.utils;

public class Base64
{
	public static byte[] decode(String value)
	{
		return android.util.Base64.decode(value, android.util.Base64.DEFAULT);
	}
}
