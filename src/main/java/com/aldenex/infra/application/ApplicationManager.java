/*
 * Keeps the Application object in a static field; getInstance returns null until onCreate has run.
 */
package com.aldenex.infra.application;

import android.app.Application;

public class ApplicationManager extends Application {
	private static ApplicationManager s_instance = null;

	@Override
	public void onCreate() 
	{
		s_instance = this;
	}

	public static ApplicationManager getInstance(){
		return s_instance;
	}
}
