package com.aldenex.infra.utils;

import android.util.Log;

import com.aldenex.infra.application.ActivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common helpers: logging, string comparison, file access and memory release.
 */
public class Utils
{
	private static final String TAG = "ContactsBackup";

	/** Boolean values as they go into URLs and come back from the server. */
	public static final String TRUE_STR = "true";
	public static final String FALSE_STR = "false";

	/** The file stream opened last, so that killFileConnection can close it. */
	private static InputStream s_fileInputStream = null;

	public static void debug(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void info(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void error(String msg)
	{
		Log.e(TAG, msg);
	}

	public static void error(String msg, Throwable t)
	{
		Log.e(TAG, msg, t);
	}

	/**
	 * Compares two strings ignoring case; two nulls are equal, a null and a string are not.
	 */
	public static boolean equalsIgnoreCase(String first, String second)
	{
		return (first == null) ? (second == null) : first.equalsIgnoreCase(second);
	}

	/**
	 * Returns the file or folder at the given path; isFolder tells which one the caller expects,
	 * and a File serves both.
	 */
	public static File openFileConnection(String path, boolean isFolder) throws IOException
	{
		return new File(path);
	}

	public static InputStream openFileInputStream(File file) throws IOException
	{
		s_fileInputStream = new FileInputStream(file);
		return s_fileInputStream;
	}

	/**
	 * Closes the file stream opened last, so that a running file operation ends.
	 */
	public static void killFileConnection()
	{
		if (s_fileInputStream != null)
		{
			try
			{
				s_fileInputStream.close();
			}
			catch (IOException ignore) {}
			s_fileInputStream = null;
		}
	}

	/**
	 * Runs the garbage collector when less than MIN_AVAILABLE_MEM bytes are left.
	 */
	public static void releaseMemoryIfNeeded(String where)
	{
		Runtime runtime = Runtime.getRuntime();
		long available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
		if (available < ActivityManager.APP_GUI_PARAMS.MIN_AVAILABLE_MEM)
		{
			debug(where + " - low on memory (" + available + " bytes), collecting garbage.");
			System.gc();
		}
	}

	/**
	 * The app ships one language, so a text key is its own text.
	 */
	public static String translate(String key)
	{
		return key;
	}
}
