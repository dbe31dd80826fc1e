/*
 * Builds the login screen. It adds two Textfields to table rows from the layout and fills them
 * from AppLogic.s_client when a client exists, and any change to the username empties the
 * password. The login button checks that both fields are filled, then shows a wait gauge and sends
 * loginRequest, or else shows an error dialog. A timer runs once after 500 ms to focus the
 * username field and show the soft keyboard; leaving the screen forward or back hides the keyboard
 * again.
 */
package com.aldenex.infra.gui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.logic.MenuItemsLogic;
import com.aldenex.turkcellbackuprestore.R;

import java.util.Timer;
import java.util.TimerTask;

/** Login screen: Composed of two input boxes, one for the
* username and one for the password, and the login button.
*/
public class LoginScreen extends Screen
{
    /**
     * Kept so that the timer task and the keyboard hooks can reach the activity.
     */
    private ActivityManager m_activityManager      = null;
    private Textfield       m_usernameTextfield    = null;
    private Textfield       m_passwordTextfield    = null;
    private InputMethodManager         m_inputMethodManager   = null;
    /**
     * Each LoginScreen owns its own Timer, and with it a background thread that the task cancels
     * after its single run.
     */
    private Timer            m_timer         = new Timer();
    
    
    /**
     * run is called on the timer thread, while views may only be touched on the UI thread, so the
     * focus and keyboard work is posted with runOnUiThread.
     */
    TimerTask m_openKeyboardTimerTask = new TimerTask()
    {
    
        @Override
        public void run()
        {
            m_activityManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_usernameTextfield.requestFocus();
                        m_inputMethodManager.showSoftInput(m_usernameTextfield, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            // The task runs once, so its timer thread ends here.
            m_timer.cancel();
        }
    };
    
    public LoginScreen(ActivityManager activityManager)
    {
        super(GuiManager.SCREENS.LOGIN);
        try
        {
            m_activityManager = activityManager;
            // Used both to show the keyboard in the timer task and to hide it in onForwardToScreen
            // and onBackByUser.
            m_inputMethodManager = (InputMethodManager)m_activityManager.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Setting the layout to the login screen
            m_mainLayout = (LinearLayout)activityManager.getLayoutInflater().inflate(R.layout.login_screen,
                                                                                     null);

            TableRow tableRow = (TableRow)m_mainLayout.findViewById(R.id.usernameTableRow);
            m_usernameTextfield = new Textfield(m_activityManager);
            m_usernameTextfield.setText((AppLogic.s_client != null) ? AppLogic.s_client.getUsername() : null);
            m_usernameTextfield.setWidth(190);
            tableRow.addView(m_usernameTextfield);

            tableRow = (TableRow)m_mainLayout.findViewById(R.id.passwordTableRow);
            m_passwordTextfield = new Textfield(m_activityManager);
            m_passwordTextfield.setText((AppLogic.s_client != null) ? AppLogic.s_client.getPassword() : null);
            m_passwordTextfield.setTransformationMethod(PasswordTransformationMethod.getInstance());
            m_passwordTextfield.setWidth(190);
            tableRow.addView(m_passwordTextfield);

            // The watcher is added after both fields are filled, so the prefilled username does
            // not clear the prefilled password; only later edits do.
            m_usernameTextfield.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                }

                public void beforeTextChanged(CharSequence ch, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence ch, int start, int before, int count)
                {
                    // Any edit to the username empties the password, so a new username always
                    // needs its password typed again.
                    m_passwordTextfield.setText(AppGuiParams.EMPTY_STRING);
                }
            });

            VarioButton varioBtn = new VarioButton(m_activityManager);
            varioBtn.setText(R.string.loginScreen_login);
            varioBtn.setGravity(Gravity.CENTER);
            varioBtn.setWidth(150);
            varioBtn.setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_WRAP_BOTH);

            m_mainLayout.addView(varioBtn);

            // A final local copy lets the anonymous click listener use the activity.
            final ActivityManager _activityManager = activityManager;
            varioBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    String userName = m_usernameTextfield.getText().toString();
                    String password = m_passwordTextfield.getText().toString();
                    String emptyString = _activityManager.getString(R.string.emptyString);

                    // Both fields are compared with the emptyString resource. Only when neither
                    // matches is the login request sent.
                    if (userName != null && !userName.equals(emptyString) &&
                        password != null && !password.equals(emptyString))
                    {
                        // The gauge is shown before the request is sent, so it covers the screen
                        // while the login runs.
                        GuiManager.displayGauge(_activityManager.getString(R.string.dialog_msg_please_wait));
                        ActivityManager.PROTOCOL_LOGIC.loginRequest(userName, password);
                    }
                    else
                    {
                        // Null title and null button text, so the button reads screen_dialog_back.
                        // Since no next screen or action is set and the current screen is LOGIN,
                        // pressing it only closes the dialog.
                        GuiManager.displayDialog(null, _activityManager.getString(R.string.login_dialog_emptyDetailsError), null);
                    }
                }
            });
            
            // Runs once after 500 ms. The task then cancels the timer, which ends its thread.
            m_timer.schedule(m_openKeyboardTimerTask, 500);
        }
        catch (Exception e)
        {
            e.getMessage();
        }

    }

    @Override
    public void buildMenu(Menu menu)
    {
        MenuItem userHelpItem = menu.add(R.string.screen_menu_help);
        userHelpItem.setOnMenuItemClickListener(MenuItemsLogic.HELP_MENU_ITEM_LISTENER);
        
        MenuItem userAboutItem = menu.add(R.string.screen_menu_about);
        userAboutItem.setOnMenuItemClickListener(MenuItemsLogic.ABOUT_MENU_ITEM_LISTENER);
        
        MenuItem userExitItem = menu.add(R.string.screen_menu_exit);
        userExitItem.setOnMenuItemClickListener(MenuItemsLogic.EXIT_MENU_ITEM_LISTENER);

    }
    
    /**
     * Uses the username field's window token to hide the keyboard that the timer task opened.
     */
    @Override
    public void onForwardToScreen() {
        m_inputMethodManager.hideSoftInputFromWindow(m_usernameTextfield.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard in the same way as onForwardToScreen, so it closes whichever way the user
     * leaves the screen.
     */
    @Override
    public void onBackByUser() {
        m_inputMethodManager.hideSoftInputFromWindow(m_usernameTextfield.getWindowToken(), 0);
    }
}
