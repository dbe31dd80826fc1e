/*
 * Builds a screen where a user whose password has expired types the current password and a new one
 * twice, then asks the protocol logic to change it. The constructor inflates a layout, adds three
 * masked text fields and a button, and schedules a one-shot timer task. Half a second later that
 * task focuses the old-password field and opens the soft keyboard on the UI thread. The button's
 * click handler checks the fields in a fixed order and either shows an error dialog or shows a
 * wait gauge and sends the change request. Forward navigation and user-initiated back both close
 * the keyboard again.
 */
package com.aldenex.infra.gui;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.logic.MenuItemsLogic;
import com.aldenex.turkcellbackuprestore.R;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordExpiredScreen extends Screen
{
	private ActivityManager m_activityManager 			= null;
	private Textfield       m_oldPasswordTextfield			= null;
	
	private Textfield       m_firstPasswordTextfield	= null;
	private Textfield       m_secondPasswordTextfield	= null;
	private String 			m_userName 					= null;
	/**
	 * Comes from the constructor and is what the typed old password is compared against; it is
	 * also the old password sent in the change request.
	 */
	private String			m_oldPassValue				= null;
	
	private InputMethodManager m_inputMethodManager = null ;
	/**
	 * One timer per screen instance, used only for m_openKeyboardTimerTask and cancelled from
	 * inside that task.
	 */
	private Timer 				m_timer 				= new Timer();
	
	public PasswordExpiredScreen				(final ActivityManager p_activityManager, String userName, String oldPass)
	{		
		super(GuiManager.SCREENS.PASSWORD_EXPIRED_SCREEN);
		
		try
		{
			m_userName 			= userName;
			m_oldPassValue		= oldPass;
								
			// Initialize member variables.
			m_activityManager 	= p_activityManager;
			// Kept so the keyboard task, onForwardToScreen and onBackByUser can open and close the
			// soft keyboard.
			m_inputMethodManager = (InputMethodManager) m_activityManager.getSystemService(Context.INPUT_METHOD_SERVICE);
			
	        // Build the screen from a layout resource file.
	        m_mainLayout = (LinearLayout) p_activityManager.getLayoutInflater().inflate(R.layout.password_expired_screen, null);
			        
	        // Add UI components that are not in the layout resource file.	
	        TableRow oldPassword = (TableRow) m_mainLayout.findViewById(R.id.oldPasswordTableRow);
	        m_oldPasswordTextfield = new Textfield(p_activityManager);
	        // Overrides the width of 140 set in the Textfield constructor; all three fields use
	        // 130.
	        m_oldPasswordTextfield.setWidth(130);
	        m_oldPasswordTextfield.setTransformationMethod(PasswordTransformationMethod.getInstance());
			oldPassword.addView(m_oldPasswordTextfield);
			
			TableRow newPassword = (TableRow) m_mainLayout.findViewById(R.id.newPasswordTableRow);
	        m_firstPasswordTextfield = new Textfield(p_activityManager);
	        m_firstPasswordTextfield.setWidth(130);
	        m_firstPasswordTextfield.setTransformationMethod(PasswordTransformationMethod.getInstance());
			newPassword.addView(m_firstPasswordTextfield);
			
			TableRow newPasswordRepeat = (TableRow) m_mainLayout.findViewById(R.id.newPasswordRepeatTableRow);
	        m_secondPasswordTextfield = new Textfield(p_activityManager);
	        m_secondPasswordTextfield.setWidth(130);
	        m_secondPasswordTextfield.setTransformationMethod(PasswordTransformationMethod.getInstance());
			newPasswordRepeat.addView(m_secondPasswordTextfield);
			
			VarioButton changePasswordButton = new VarioButton(p_activityManager);
	        changePasswordButton.setGravity(Gravity.CENTER);
	        changePasswordButton.setWidth(150);
	        changePasswordButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        changePasswordButton.setText(R.string.change_password);
	        // Appended as the last child of the main layout, so it sits below everything the
	        // inflated layout holds.
	        m_mainLayout.addView(changePasswordButton);
	        
	        changePasswordButton.setOnClickListener(new View.OnClickListener()
	        {	       
				public void onClick	(View v)
				{			
					// Get the old password and the new password twice.
					final String oldPass 	= m_oldPasswordTextfield.getText().toString();				
					final String firstPassword 		= m_firstPasswordTextfield.getText().toString();
					final String secondPassword = m_secondPasswordTextfield.getText().toString();
				
					// Checks run in order and stop at the first failure: a wrong old password is
					// reported before empty new fields, and empty fields before a mismatch. The
					// old-password match ignores case, so with "Abc1" from the constructor, typing
					// "aBC1" passes.
					if ((oldPass == null) || (oldPass.equals(m_activityManager.getString(R.string.emptyString))) || (!oldPass.equalsIgnoreCase(m_oldPassValue)))
					{
						GuiManager.displayDialog(null, m_activityManager.getString(R.string.old_password_is_incorrect), null);
					}
					else if ((firstPassword.length() == 0) || (secondPassword.length() == 0))
					{
						GuiManager.displayDialog(null, m_activityManager.getString(R.string.new_password_fields_must_be_filled), null);
					}
					else if (!firstPassword.equalsIgnoreCase(secondPassword))
					{
						GuiManager.displayDialog(null, m_activityManager.getString(R.string.new_passwords_dont_match), null);
					}
					else
					{
						GuiManager.displayGauge(m_activityManager.getString(R.string.dialog_msg_please_wait));
						// Request the password change
						ActivityManager.PROTOCOL_LOGIC.changePasswordRequest(m_userName, m_oldPassValue, firstPassword);
					}
					
					
				}
			});		       
	        	        
	        // m_openKeyboardTimerTask is an instance field initializer, so it is already set when
	        // the constructor body reaches this line; it fires once, 500 ms later, on the timer's
	        // own thread.
	        m_timer.schedule(this.m_openKeyboardTimerTask, 500); // Wait 0.5 second to open the soft keyboard
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		
	}
	

	TimerTask m_openKeyboardTimerTask = new TimerTask()
	{ 
		@Override
		public void run() {
			
			// The timer thread must not touch views, so the focus and keyboard calls are posted to
			// the UI thread.
			m_activityManager.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		            m_oldPasswordTextfield.requestFocus();
		            m_inputMethodManager.showSoftInput(m_oldPasswordTextfield, InputMethodManager.SHOW_IMPLICIT);
					
				}
			});
			// The task runs once, so its timer thread ends here.
			m_timer.cancel();
		}
	};


	@Override
	public void buildMenu (Menu menu)
	{
		// Only help, about and exit, unlike the default menu in Screen, which also adds user
		// details and update.
		MenuItem helpMenuItem = menu.add(R.string.screen_menu_help);
		helpMenuItem.setOnMenuItemClickListener(MenuItemsLogic.HELP_MENU_ITEM_LISTENER);

		MenuItem aboutMenuItem = menu.add(R.string.screen_menu_about);
		aboutMenuItem.setOnMenuItemClickListener(MenuItemsLogic.ABOUT_MENU_ITEM_LISTENER);
		
		MenuItem exitMenuItem = menu.add(R.string.screen_menu_exit);
		exitMenuItem.setOnMenuItemClickListener(MenuItemsLogic.EXIT_MENU_ITEM_LISTENER);
	}
	
	/**
	 * Called by the application logic when forward screen transition is performed 
	 * to this screen.
	 */
	@Override
	public void onForwardToScreen()
	{
		// Uses the old-password field's window token to identify the window whose soft keyboard is
		// closed.
		m_inputMethodManager.hideSoftInputFromWindow(m_oldPasswordTextfield.getWindowToken(), 0);
	}
	

	
	/**	 
	 * Called by the back button handler before back by user button is done.
	 */
	@Override
	public void onBackByUser()
	{		
		// Same keyboard close as onForwardToScreen, so leaving by back does not leave the keyboard
		// open.
		m_inputMethodManager.hideSoftInputFromWindow(m_oldPasswordTextfield.getWindowToken(), 0);			
	}
}
