/*
 * Hosts the app's single activity. It creates the shared singletons and a partial wake lock, then
 * shows every screen as a child view of one ViewFlipper. Screens are built and swapped on the UI
 * thread through m_buildScreenHandler. A screen that supports back keeps its view attached and is
 * pushed on m_backStack, so moveBack can flip back to it without rebuilding it.
 * m_updateScreenHandler passes messages to the current screen, and the back key, home screen or an
 * empty stack lead to exit(), which asks for confirmation before finishing.
 */
package com.aldenex.infra.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

import com.ttech.android.webtrends.WebTrends;
import com.aldenex.infra.fileSystem.DeviceFileSystemManager;
import com.aldenex.infra.gui.AppGuiParams;
import com.aldenex.infra.gui.DeviceGuiParams;
import com.aldenex.infra.gui.GuiManager;
import com.aldenex.infra.gui.Screen;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.logic.ProtocolLogic;
import com.aldenex.infra.persistenceData.ApplicationContentProvider;
import com.aldenex.infra.utils.Network;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

import java.util.Stack;

public class ActivityManager extends Activity 
{	
	/**
	 * Set in onCreate and cleared when the user confirms exit; ApplicationLauncherByAlarm reads it
	 * to decide whether a new activity must be started.
	 */
	static ActivityManager s_instance = null;
	/**
	 * Static shared state for other classes; each stays null until onCreate reaches its
	 * assignment.
	 */
	public static DeviceGuiParams DEVICE_GUI_PARAMS = null;
	public static AppGuiParams APP_GUI_PARAMS = null;
	public static AppLogic APP_LOGIC = null;
	public static ProtocolLogic PROTOCOL_LOGIC = null;
	public static DeviceFileSystemManager DEVICE_FILE_SYSTEM_MANAGER = null;
	
	private PowerManager.WakeLock m_wakeLock;
	private ViewFlipper m_screensSurface = null;
	private Screen m_currentDisplayedScreen = null;
	private Screen m_screenToBeDisaplyed = null;
	/**
	 * Screens left by moving forward whose views are still attached to the flipper, newest on top.
	 */
	private Stack<Screen> m_backStack = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		try
		{
			Utils.debug("ApplicationManager onCreate() has been called.");
			super.onCreate(savedInstanceState);			
			PowerManager pm = (PowerManager) ActivityManager.this.getSystemService(Context.POWER_SERVICE);
			// Held from here until onDestroy, so the CPU keeps running while the screen is off.
			m_wakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "Yedeke");
			m_wakeLock.acquire();
			// requestWindowFeature has to run before setContentView below, or the framework
			// rejects it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			s_instance = this;		
			m_backStack = new Stack<Screen>();
			m_screensSurface = new ViewFlipper(this);
			setContentView(m_screensSurface);
			GuiManager.displayScreen(GuiManager.SCREENS.SPLASH);		
			// One AppGuiParams object serves as both the device and the app GUI params.
			DEVICE_GUI_PARAMS = APP_GUI_PARAMS = new AppGuiParams(this);
			APP_LOGIC = AppLogic.getInstance();
			PROTOCOL_LOGIC = ProtocolLogic.getInstance();			
			Network.initNetwork();
			DEVICE_FILE_SYSTEM_MANAGER = DeviceFileSystemManager.getInstance();
			// Runs after every singleton above exists, since the logic may use them.
			APP_LOGIC.performAction((byte) 1,null);
			
			//
			// Webtrends action tag
			//
			WebTrends wt = new WebTrends(ActivityManager.getInstance(), "YOUR_WEBTRENDS_DCS_ID", "/MainPage", "Android_TcellYedek_1.0");
			wt.send();		    		
		}
		catch (Throwable e)
		{
			// Any failure is only logged, so the activity stays open with whatever fields were set
			// before the throw.
			Utils.error("ApplicationManager.onCreate() has throw an error, ", e);
		}
	}

	public void onStart(){
		super.onStart();
	}
	public void onRestart(){
		super.onRestart();
	}
	public void onResume(){
		super.onResume();
	}
	public void onPause(){
		super.onPause();
	}
	public void onStop(){
		super.onStop();
	}
	/**
	 * Releases the wake lock, stops the logic thread and connection, then ends the whole process
	 * rather than just the activity.
	 */
	public void onDestroy(){
		super.onDestroy();
		m_wakeLock.release();
		APP_LOGIC.stopThread();				
		Network.killConnection();
		System.runFinalization();
		System.exit(0);
	}	
	public static ActivityManager getInstance()
	{			
		return s_instance;
	}
	public Screen getCurrentScreen()
	{
	    return m_currentDisplayedScreen;
	}
		
	///////////////////////////////////////////////////
	// Message Handlers:
	
	public Handler m_buildScreenHandler = new Handler() 
	{
		// msg.arg1 carries the screen type and msg.obj any extra data; a null result from
		// buildScreen leaves the display unchanged.
		public void handleMessage(Message msg) 
		{			
			byte screenType = (byte) msg.arg1;
			Object additionalData = msg.obj;
			Screen result = GuiManager.buildScreen(screenType, additionalData);
			if( result != null )
			{
				m_screenToBeDisaplyed = result;
				Screen previousDisaplyedScreen = m_currentDisplayedScreen;
				if( previousDisaplyedScreen != null )
					previousDisaplyedScreen.onForwardToScreen();
				// The new layout is appended after the current view, so showNext moves to it and
				// the displayed view is the last child.
				m_screensSurface.addView(m_screenToBeDisaplyed.m_mainLayout);
				m_screensSurface.showNext();
				m_currentDisplayedScreen = m_screenToBeDisaplyed;
				m_screenToBeDisaplyed = null;
				if( previousDisaplyedScreen != null ) // We have a current screen in a stack
				{
					if( previousDisaplyedScreen.hasBackSupport() )					
						m_backStack.add(previousDisaplyedScreen); // We don't remove the current screen in order to enable 'back' action
					else
						m_screensSurface.removeView(previousDisaplyedScreen.m_mainLayout);					
				}
			}
		}
	};
	
	public Handler m_updateScreenHandler = new Handler() 
	{		
		public void handleMessage(Message msg) 
		{	
			// notifyAll wakes any thread waiting on this same Message object, so a sender can
			// block until the screen has handled it.
			m_currentDisplayedScreen.handleMessage(msg);
			synchronized(msg) {msg.notifyAll();}						
		}
	};
	public Handler m_displayDialogHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{			
			// Removing dialog 0 first makes showDialog call onCreateDialog again, so the dialog is
			// rebuilt each time rather than reused.
			removeDialog(0);
			showDialog(0);
		}
	};
	
	// Message Handlers end.
	///////////////////////////////////////////////////
	
	public void moveBack()
	{
		// Does nothing while no screen has been shown yet.
		if(m_currentDisplayedScreen!=null)
		{
			// The home screen always asks to exit instead of going back.
			if( m_currentDisplayedScreen.getScreenType() == GuiManager.SCREENS.HOME )
				exit();
			else
			{
				m_currentDisplayedScreen.onBackFromScreen();
				if( m_backStack.isEmpty() == false && m_screensSurface.getChildCount() > 1 ) // If back supported screen is avaliable in stack, do nothing for current screen - just show the next cached screen
				{
					// The cached view sits just before the current one. With children [A, B] and B
					// shown, showPrevious shows A, B is removed and A is popped.
					m_screensSurface.showPrevious();
					m_screensSurface.removeView(m_currentDisplayedScreen.m_mainLayout);	
					m_currentDisplayedScreen = m_backStack.pop();
					m_currentDisplayedScreen.onBackToScreen();
				}
				else
				{
					exit();
				}
			}
		}
	}
	
	/**
	 * Drops every cached screen and keeps only the last child, which buildScreen leaves as the
	 * displayed one; needs at least one child.
	 */
	public void emptyStack() 
	{
		m_backStack.clear(); 
		View currentDisplayedScreen = m_screensSurface.getChildAt(m_screensSurface.getChildCount()-1);
		m_screensSurface.removeAllViews();
		m_screensSurface.addView(currentDisplayedScreen);
	}
	
	public Dialog onCreateDialog(int id)	
	{ 
		return GuiManager.buildDialog(id);
	}
	
	public void onPrepareDialog(int id, Dialog dialog) 
	{
		GuiManager.updateDialog(dialog);
	}	
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		return true;		
	}

	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Cleared each time so the current screen rebuilds the menu from scratch whenever it
		// opens.
		menu.clear();
		m_currentDisplayedScreen.buildMenu(menu);
		return true;
	}
	
	public boolean onCreateContextMenu(ContextMenu menu) 
	{
		return false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;
		// Only the back key is consumed, with the screen told before moveBack runs; other keys
		// return false without calling super.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			m_currentDisplayedScreen.onBackByUser();
			moveBack();
			processed = true;
		}		
		
		return processed;
	}
	
	/**
	 * True only when a database named CelleSyncDB exists and the client data query returns at
	 * least one row; the finally closes the cursor on both return paths.
	 */
	public boolean doesDatabaseExist()
	{
		String list[] = databaseList();
		Cursor cursor = null;
		try{
			for( int i = 0; i < list.length; i++ ){
				if( list[i].equals("CelleSyncDB") ){
					cursor = getContentResolver().query(ApplicationContentProvider.ClientData.CONTENT_URI,null,null,null,null);
					startManagingCursor(cursor);
					if(cursor.moveToFirst())
						return true;					
				}
			}			
			return false;
		}
		finally
		{
			if(cursor!=null)
			{
				stopManagingCursor(cursor);
				cursor.close();
			}
		}
	}
	
	/**
	 * Schedules a device-waking broadcast to ApplicationLauncherByAlarm at time, in wall-clock
	 * milliseconds, and stores time so AlarmSetterOnBoot can set it again. An equal PendingIntent
	 * replaces any earlier alarm for it.
	 */
	public static void setAlarmForWakeup(Context context, long time) {		
		try{
			Intent intent = new Intent(ApplicationLauncherByAlarm.class.getName());			
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);		
			am.set(AlarmManager.RTC_WAKEUP, time, sender);
			SharedPreferences settings = context.getSharedPreferences(AppGuiParams.APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putLong(AppGuiParams.APPLICATION_LAUNCH_TIME_PREFERENCE, time);
			settingsEditor.commit();
		}catch (Throwable e) {
			Utils.error("Can't register the appliation for auto launch, throws: ", e);
		}
	}

	public void exit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_confirm_text);
		// Only Yes ends the activity; s_instance is cleared first so a later alarm starts a new
		// activity.
		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				s_instance = null;
				try{					
					finish();					
				}catch (Throwable ignore) {}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(dialog!=null)
					dialog.cancel();
			}
		});
		builder.show();
	}
}
