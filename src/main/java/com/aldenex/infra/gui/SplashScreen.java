/*
 * Builds the loading screen: one LinearLayout filling both directions with the splash image as its
 * background, no back support, and a menu holding only an exit item.
 */
package com.aldenex.infra.gui;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.logic.MenuItemsLogic;
import com.aldenex.turkcellbackuprestore.R;

/**
 * Represents the splash screen (loading).
 */
public class SplashScreen extends Screen
{
	/**
	 * Constructs a splash screen.
	 */
	public SplashScreen(ActivityManager activityManager)
	{        
        super(GuiManager.SCREENS.SPLASH);
        
        // Reports no back support through hasBackSupport.
        setBackSupport(false);
        
        // Build the GUI.
        m_mainLayout = new LinearLayout(activityManager);
		m_mainLayout.setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_FILL_BOTH);
		m_mainLayout.setBackgroundResource(R.drawable.splash_screen);
	}

	
	/**
	 * Builds the menu.
	 */
	@Override
	public void buildMenu (Menu menu)
	{
		// Add action menu items.
		MenuItem exitMenuItem = menu.add(R.string.screen_menu_exit);
		// Exit is the only item, replacing the default Screen menu.
		exitMenuItem.setOnMenuItemClickListener(MenuItemsLogic.EXIT_MENU_ITEM_LISTENER);
	}
}
