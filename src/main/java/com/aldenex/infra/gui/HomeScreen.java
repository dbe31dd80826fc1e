/*
 * Builds the home screen with a backup button and a restore button from the home layout. Each
 * button gets static listeners that are shared by all instances. The focus and touch listeners
 * swap the button background between a normal and a focus drawable, and the click listeners hand a
 * fixed action code to APP_LOGIC.performAction. handleMessage ignores every message.
 */
package com.aldenex.infra.gui;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.turkcellteknoloji.android.sdk.adinaction.AdinActionView;
import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

public class HomeScreen extends Screen
{
    LinearLayout m_screenLayout = null;

    ImageView    m_syncImage    = null;

    AdinActionView m_adview     = null;
    Button m_backupButton = null;
    Button m_restoreButton = null;
    
    /**
     * The static listeners keep no reference to any screen and act only on the view they are
     * given, so one instance can serve every HomeScreen.
     */
    private static View.OnFocusChangeListener s_backupButtonOnFocusChangeListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(View focusedView, boolean focus) 
        {
            if(focus)
            {
                focusedView.setBackgroundResource(R.drawable.upload_button_focus);
            }
            else
            {
                focusedView.setBackgroundResource(R.drawable.upload_button);
            }
        }

    };
    
    /**
     * Returning false leaves the event unconsumed, so the button's own touch handling still runs
     * and still fires the click listener.
     */
    private static View.OnTouchListener s_backupButtonOnTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event) 
        {
            // Any action other than ACTION_UP and ACTION_CANCEL shows the focus image. These two
            // restore the normal image.
            if(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL)
            {
                v.setBackgroundResource(R.drawable.upload_button_focus);
            }
            else
            {
                v.setBackgroundResource(R.drawable.upload_button);
            }
            // Returning true here would stop the button from getting its click.
            return false;
        }

    };
    
    private static View.OnClickListener s_backupButtonOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            // Back up action
            ActivityManager.APP_LOGIC.performAction((byte) 21, null);
        }

    };
    
    private static View.OnFocusChangeListener s_restoreButtonOnFocusChangeListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(View focusedView, boolean focus) 
        {
            if(focus)
            {
                focusedView.setBackgroundResource(R.drawable.download_button_focus);
            }
            else
            {
                focusedView.setBackgroundResource(R.drawable.download_button);
            }
        }

    };
    
    /**
     * Works like the backup touch listener, but uses the download drawables.
     */
    private static View.OnTouchListener s_restoreButtonOnTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event) 
        {
            // Same rule as the backup button: only ACTION_UP and ACTION_CANCEL restore the normal
            // image.
            if(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL)
            {
                v.setBackgroundResource(R.drawable.download_button_focus);
            }
            else
            {
                v.setBackgroundResource(R.drawable.download_button);
            }
            return false;
        }

    };
    
    private static View.OnClickListener s_restoreButtonOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            // Restore action
            ActivityManager.APP_LOGIC.performAction((byte) 23, null);
        }

    };
    
    /**
     * Builds the home screen: inflates the layout and wires each button to its focus, touch and
     * click listeners.
     */
    public HomeScreen(ActivityManager act)
    {
        super(GuiManager.SCREENS.HOME);
        
        LayoutInflater layoutInflater = act.getLayoutInflater();

        // If inflating fails, the error is only logged and construction goes on to the
        // findViewById calls below.
        try
        {
            m_mainLayout = (LinearLayout)layoutInflater.inflate(R.layout.home_screen, null);
        }
        catch (Exception e)
        {
            Utils.error("HomeScreen() - inflating the home layout failed", e);
        }
        
        // Each button gets all three listeners, so focus by keys and pressing by touch show the
        // same focus image.
        m_backupButton = (Button) m_mainLayout.findViewById(R.id.backupButton);
        m_backupButton.setOnFocusChangeListener(s_backupButtonOnFocusChangeListener);
        m_backupButton.setOnTouchListener(s_backupButtonOnTouchListener);
        m_backupButton.setOnClickListener(s_backupButtonOnClickListener);
        
        m_restoreButton = (Button) m_mainLayout.findViewById(R.id.restoreButton);
        m_restoreButton.setOnFocusChangeListener(s_restoreButtonOnFocusChangeListener);
        m_restoreButton.setOnTouchListener(s_restoreButtonOnTouchListener);
        m_restoreButton.setOnClickListener(s_restoreButtonOnClickListener);

        m_mainLayout.requestFocus();
    }

    /**
     * Empty on purpose: the home screen does not react to handler messages.
     */
    @Override
    public void handleMessage(Message msgObj)
    {

    }
}
