/*
 * Holds the static click listeners for the menu items; each one shows a screen, starts an
 * application action, or exits through the ActivityManager instance cached when the class loads.
 * Every listener returns true, so Android treats the click as handled and does not pass it on.
 */
package com.aldenex.infra.logic;

import android.view.MenuItem;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.gui.GuiManager;
import com.aldenex.turkcellbackuprestore.R;

public class MenuItemsLogic {

	/**
	 * Fetched once at class initialization and shared by the Help and Exit listeners.
	 */
	private static ActivityManager m_activityManager = ActivityManager.getInstance();
	
	/****************************************************************//**
	 * Listener of the Help menu item
	 *******************************************************************/
	public static final MenuItem.OnMenuItemClickListener HELP_MENU_ITEM_LISTENER = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			// The wait gauge is shown before action code 17 is sent, so it is already visible
			// while that action runs.
			GuiManager.displayGauge(m_activityManager.getString(R.string.dialog_msg_please_wait));
			ActivityManager.APP_LOGIC.performAction((byte) 17, null);
			return true;
		}
	};	
	
	/****************************************************************//**
	 * Listener of the About menu item
	 *******************************************************************/
	public static final MenuItem.OnMenuItemClickListener ABOUT_MENU_ITEM_LISTENER = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			GuiManager.displayScreen(GuiManager.SCREENS.ABOUT);
			return true;
		}
	};
	
	/****************************************************************//**
	 * Listener of the User Details menu item
	 *******************************************************************/
	public static final MenuItem.OnMenuItemClickListener USER_DETAILS_MENU_ITEM_LISTENER = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			GuiManager.displayScreen(GuiManager.SCREENS.LOGIN);
			return true;
		}
	};	
	
	/****************************************************************//**
	 * Listener of the Update menu item
	 *******************************************************************/
	public static final MenuItem.OnMenuItemClickListener UPDATE_MENU_ITEM_LISTENER = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			// Unlike Help, action code 18 is sent without showing a wait gauge first.
			ActivityManager.APP_LOGIC.performAction((byte) 18, null);
			return true;
		}
	};
	
	/****************************************************************//**
	 * Listener of the Exit menu item
	 *******************************************************************/
	public static final MenuItem.OnMenuItemClickListener EXIT_MENU_ITEM_LISTENER = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			// Exit goes through the instance cached in m_activityManager rather than a fresh
			// getInstance call.
			m_activityManager.exit();
			return true;
		}
	};
}
