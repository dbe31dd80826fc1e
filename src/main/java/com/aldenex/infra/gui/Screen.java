package com.aldenex.infra.gui;

import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.aldenex.infra.logic.MenuItemsLogic;
import com.aldenex.turkcellbackuprestore.R;

/**
 * Represents a application screen (tab content).
 */
public class Screen
{
	/**
	 * Back support is on by default; screens that must not be left with back turn it off in their
	 * constructor.
	 */
	private boolean		b_hasBackSupport 	= true;
	/**
	 * Set only by the constructor; there is no setter, so a screen's type never changes.
	 */
	private byte		m_screenType;
	
	/**
	 * Outer layout of this screen. 
	 */
    public ViewGroup m_mainLayout = null;
    
    
    /**
     * Constructs a screen.
     */
    public Screen(byte screenType)
    {    	
    	m_screenType 	 = screenType;
    }
    
    
    /**
     * Sets screens back support (just like the back button).
     */
    public void setBackSupport(boolean backSupport)
    {
    	b_hasBackSupport = backSupport;
    }
    
   
	/**
	 * Returns screen back support.
	 */
	public boolean hasBackSupport()
	{
		return b_hasBackSupport;
	}
	
    
	/**
	 * Returns screen's type.
	 */
	public byte getScreenType()
	{
		return m_screenType;
	}

	
    /**
     * Screen message handler.
     */
    public void handleMessage(Message message)
    {
    	// Empty default message handler (sub-screens are requested to over-ride this method and 
    	// handle their own messages.
    	return;
    }

    
    /**
     * Requests screen to build it's menu.
     */
    public void buildMenu (Menu menu)
    {
		// Default menu for screens that do not override this: help, about, user details, check
		// for update, exit, shown in the order they are added.
		MenuItem helpMenuItem = menu.add(R.string.screen_menu_help);
		helpMenuItem.setOnMenuItemClickListener(MenuItemsLogic.HELP_MENU_ITEM_LISTENER);

		MenuItem aboutMenuItem = menu.add(R.string.screen_menu_about);
		aboutMenuItem.setOnMenuItemClickListener(MenuItemsLogic.ABOUT_MENU_ITEM_LISTENER);
		
		MenuItem userDetailsMenuItem = menu.add(R.string.screen_menu_user_details);
		userDetailsMenuItem.setOnMenuItemClickListener(MenuItemsLogic.USER_DETAILS_MENU_ITEM_LISTENER);
		
		MenuItem updateMenuItem = menu.add(R.string.screen_menu_update);
		updateMenuItem.setOnMenuItemClickListener(MenuItemsLogic.UPDATE_MENU_ITEM_LISTENER);
		
		MenuItem exitMenuItem = menu.add(R.string.screen_menu_exit);
		exitMenuItem.setOnMenuItemClickListener(MenuItemsLogic.EXIT_MENU_ITEM_LISTENER);
    }
    

	/**
	 * Called by the application logic when forward screen transition is performed 
	 * to this screen
	 */
	public void onForwardToScreen()
	{
		// The lifecycle hooks below do nothing here; subclasses override only the ones they need.
		return;
	}
	
	
	/**
	 * Called by the application logic when back screen transaction is done from
	 * this screen.
	 */
	public void onBackFromScreen ()
	{
		return;
	}
	
	
	/**
	 * Called by the application logic when back screen transaction is done to
	 * this screen.
	 */
	public void onBackToScreen ()
	{
		return;
	}

	
	/**	 
	 * Called by the back button handler before back by user button is done.
	 */
	public void onBackByUser()
	{
		return;
	}
}
