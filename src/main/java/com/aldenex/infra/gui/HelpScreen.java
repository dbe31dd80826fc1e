/*
 * Shows a help screen. The constructor inflates the help layout, puts the given text into its
 * HelpText view and turns back support off. buildMenu adds About and User details entries whose
 * click listeners come from MenuItemsLogic.
 */
package com.aldenex.infra.gui;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.logic.MenuItemsLogic;
import com.aldenex.turkcellbackuprestore.R;

public class HelpScreen extends Screen
{
    public HelpScreen(ActivityManager activityManager, String text)
    {
        super(GuiManager.SCREENS.HELP);
        setBackSupport(false);
        // Setting the layout to the help screen
        m_mainLayout = (LinearLayout)activityManager.getLayoutInflater().inflate(R.layout.help_screen,
                                                                                 null);
        // The help_screen layout must contain HelpText, or findViewById returns null and setText
        // throws.
        TextView helpText = (TextView)m_mainLayout.findViewById(R.id.HelpText);
        helpText.setText(text);
    }
    
    @Override
    public void buildMenu(Menu menu) {
        MenuItem aboutMenuItem = menu.add(R.string.screen_menu_about);
        aboutMenuItem.setOnMenuItemClickListener(MenuItemsLogic.ABOUT_MENU_ITEM_LISTENER);
        MenuItem userDetailsMenuItem = menu.add(R.string.screen_menu_user_details);
        userDetailsMenuItem.setOnMenuItemClickListener(MenuItemsLogic.USER_DETAILS_MENU_ITEM_LISTENER);
    }
}
