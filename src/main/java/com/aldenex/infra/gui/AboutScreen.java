/*
 * Builds the about screen. It inflates the screen's layout and writes the installed package's
 * version name into its text, and it adds help and user-details menu entries. If the package
 * lookup fails, the version falls back to the configured client version.
 */
package com.aldenex.infra.gui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.logic.MenuItemsLogic;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

/**
 * This class represent the system info screen. (Actually it's the about screen).
 */
public class AboutScreen extends Screen {
	/**
	 * Creates a new form for screen.
	 * 
	 * @param activityManager - The activity used to build the screen.
	 */
	public AboutScreen(ActivityManager activityManager) {
		super(GuiManager.SCREENS.ABOUT);
		setBackSupport(false);
		LayoutInflater inflater = activityManager.getLayoutInflater();
		m_mainLayout = (LinearLayout) inflater.inflate(R.layout.about_screen, null);
		TextView aboutText = (TextView)m_mainLayout.findViewById(R.id.AboutText);
		// The version name fills a format placeholder in the string resource, so that resource
		// text must contain one for the version to appear.
		aboutText.setText(activityManager.getString(R.string.aboutScreen_versionText, getVersionName(activityManager)));
	}
	
	/**
	 * @see com.aldenex.infra.gui.Screen#buildMenu(android.view.Menu)
	 */
	@Override
	public void buildMenu(Menu menu) {
		// Click handling for both entries lives in shared static listeners in MenuItemsLogic, not
		// in this screen.
		MenuItem helpMenuItem = menu.add(R.string.screen_menu_help);
		helpMenuItem.setOnMenuItemClickListener(MenuItemsLogic.HELP_MENU_ITEM_LISTENER);
		MenuItem userDetailsMenuItem = menu.add(R.string.screen_menu_user_details);
		userDetailsMenuItem.setOnMenuItemClickListener(MenuItemsLogic.USER_DETAILS_MENU_ITEM_LISTENER);
	}
	
	/**
	 * Looks up this app's own package with no flags and returns its versionName.
	 */
	private String getVersionName(ActivityManager activity) {
		String version;
		PackageManager manager = activity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.error("AboutScreen - getVersionNumber() - Error getting version number for about screen", e);
			// Reached only when the package lookup throws NameNotFoundException. CLIENT_VERSION is
			// the Application-Version configuration entry, or the superclass default when that
			// entry is absent.
			version = ActivityManager.APP_GUI_PARAMS.CLIENT_VERSION;
		}
		return version;
	}

}
