package com.aldenex.infra.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * Returns the MD5 digest of the data as lowercase hex.
	 */
	public static String getHashString(byte[] data)
	{
		byte[] digest;
		try
		{
			digest = MessageDigest.getInstance("MD5").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16)).append(Character.forDigit(digest[i] & 0xF, 16));
		}
		return hex.toString();
	}
}
