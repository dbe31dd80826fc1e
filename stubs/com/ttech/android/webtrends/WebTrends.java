/*
 * Stand-in for the WebTrends analytics SDK, an outside service that can't be had here: it only
 * logs the hit that the real SDK would send.
 */
package com.ttech.android.webtrends;

import android.app.Activity;
import android.util.Log;

public class WebTrends
{
	private final String m_hit;

	public WebTrends(Activity activity, String dcsId, String path, String appName)
	{
		m_hit = "dcsId=" + dcsId + " path=" + path + " app=" + appName;
	}

	public void send()
	{
		Log.i("WebTrends", "analytics hit: " + m_hit);
	}
}
