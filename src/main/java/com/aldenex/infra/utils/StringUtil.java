package com.aldenex.infra.utils;

import java.util.Vector;

public class StringUtil
{
	/**
	 * Splits the text at each occurrence of the separator, taken literally; empty pieces are kept,
	 * so "a;;b" gives "a", "" and "b".
	 */
	public static String[] split(String text, String separator)
	{
		Vector<String> pieces = new Vector<String>();
		int start = 0, end;
		while ((end = text.indexOf(separator, start)) != -1)
		{
			pieces.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		pieces.addElement(text.substring(start));
		return pieces.toArray(new String[pieces.size()]);
	}
}
