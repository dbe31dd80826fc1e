package com.aldenex.infra.gui;

import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.utils.Network;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

/**
 * This class represents the gauge bar screen.
 * It shows the process progress and loads it to the display.
 */
public class GaugeScreen extends Screen {
    private ActivityManager m_activityManager = null;
    private TextView m_gaugeText = null;
    
    /**
     * Create a new instance of the gauge screen.
     * @param activityManager The activity used to build the screen
     */
    public GaugeScreen(ActivityManager activityManager) {
        super(GuiManager.SCREENS.GAUGE);
        m_activityManager = activityManager;
        setBackSupport(false);
        LayoutInflater inflater = activityManager.getLayoutInflater();
        m_mainLayout = (LinearLayout) inflater.inflate(R.layout.gauge_screen, null);
        m_gaugeText = (TextView)m_mainLayout.findViewById(R.id.gaugeScreen);
        // Starts empty; setGaugeText supplies the message while an operation runs.
        m_gaugeText.setText(activityManager.getString(R.string.emptyString));
        
    	// Indeterminate bar added below the text view. It shows ongoing activity, not a
    	// percentage, with 5 px padding on each side.
    	ProgressBar progressBar = new ProgressBar(GuiManager.s_activityManager, null, android.R.attr.progressBarStyleHorizontal);
    	progressBar.setFocusable(true);
    	progressBar.setIndeterminate(true);
    	progressBar.setPadding(5, 0, 5, 0);
    	m_mainLayout.addView(progressBar);
    }

    /**
     * Sets the gauge text.
     * @param gaugeText - String - The text to appear in form
     *
     */
    public void setGaugeText(final String gaugeText) {
        // Must run on the UI thread, as with any TextView update.
        m_gaugeText.setText(gaugeText);
    }
    
    /**
     * @see com.aldenex.infra.gui.Screen#buildMenu(android.view.Menu)
     */
    @Override
    public void buildMenu(Menu menu) {
    	
    }
    
    // Stops any running network and file operations
    @Override
    public void onBackByUser() {
    	// Kills the open network connection and the open file connection so the running operation
    	// ends.
    	Network.killConnection();
    	Utils.killFileConnection();
    }
}
