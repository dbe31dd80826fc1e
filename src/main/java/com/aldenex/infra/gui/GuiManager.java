/*
 * Routes screen and dialog requests through handlers owned by the activity manager. displayScreen
 * packs a screen code and its specs into a Message for m_buildScreenHandler, and buildScreen maps
 * such a code to a new Screen. The displayDialog methods first store title, message, button text
 * and a follow-up screen or action in shared static fields, then send an empty Message to
 * m_displayDialogHandler; buildDialog and updateDialog read those fields later. Because the dialog
 * state is static, each new dialog request replaces the data of the one before it.
 */
package com.aldenex.infra.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.Client;
import com.aldenex.turkcellbackuprestore.R;

public class GuiManager
{
    // our application activity manager
    public static ActivityManager s_activityManager = ActivityManager.getInstance();

    /**
     * Built once in the static initializer; buildScreen makes a fresh GaugeScreen for each GAUGE
     * request instead of reusing this one.
     */
    private static GaugeScreen s_gaugeScreen = null;
    
    // The list view divider drawable
    static Drawable s_listViewDivider = null;

    /**
     * Shared LayoutParams instances: the same object goes to every view that is given it, so
     * changing a field on one changes it for all of them.
     */
    static class LayoutUtils
    {
        static ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_BOTH = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                           ViewGroup.LayoutParams.WRAP_CONTENT);

        static ViewGroup.LayoutParams LAYOUT_PARAMS_FILL_BOTH = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                                           ViewGroup.LayoutParams.FILL_PARENT);

        /**
         * Width fills the parent, height wraps the content.
         */
        static ViewGroup.LayoutParams LAYOUT_PARAMS_FILL_WARP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                                           ViewGroup.LayoutParams.WRAP_CONTENT);

        static ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_FILL = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                           ViewGroup.LayoutParams.FILL_PARENT);

        static RelativeLayout.LayoutParams RELATIVE_LAYOUT_PARAMS_WRAP_BOTH = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    static {
        s_gaugeScreen = new GaugeScreen(s_activityManager);
        s_listViewDivider = s_activityManager.getResources().getDrawable(R.drawable.list_view_divider);
        
    }

    /**
     * Byte screen codes. The dialog fields use -1 to mean no screen, so no code may be -1.
     * PREVIOUS_SCREEN is 127, the largest byte value.
     */
    public static final class SCREENS
    {
        public static final byte SPLASH                  = 1;
        public static final byte LOGIN                   = 2;
        public static final byte SYNC                    = 3;
        public static final byte HOME                    = 4;
        public static final byte FOLDERS                 = 5;
        public static final byte FILES                   = 6;
        public static final byte FILES_TRANSFER          = 7;
        public static final byte NOT_TRANSFERED_FILES    = 8;
        public static final byte MEDIA_PLAYER_SCREEN     = 9;
        public static final byte PASSWORD_EXPIRED_SCREEN = 10;
        public static final byte GAUGE                   = 101;
        public static final byte ABOUT                   = 100;
        public static final byte HELP                    = 99;
        public static final byte PREVIOUS_SCREEN         = 127;
    }
    /**
     * Dialog state shared between the displayDialog methods and the click listener in buildDialog.
     * The listener reads these fields when the button is pressed, not when the dialog is built.
     */
    private static String s_dialogTitle           = null;
    private static String s_dialogMessage         = null;
    private static String s_dialogButtonText      = null;
    /**
     * Set to -1 by clearDialogData. Any other value makes a button click open that screen.
     */
    private static byte   s_dialogNextScreen;
    private static Object s_dialogNextScreenData  = null;
    /**
     * Only used when s_dialogNextScreen is -1; then the click passes this code to
     * APP_LOGIC.performAction.
     */
    private static byte   s_dialogNextAction;
    private static Object s_dialogNextActionData  = null;

    /**
     * Same as passing null specs.
     */
    public static void displayScreen(byte screenType)
    {
        displayScreen(screenType, null);
    }

    /**
     * Message.arg1 is an int, so the byte code widens; PREVIOUS_SCREEN arrives as 127. The screen
     * is built wherever the handler runs it, not on the calling thread.
     */
    public static void displayScreen(byte screenType,
                                     Object specs)
    {
        // create msg with the needed info in the msg
        Message msg = Message.obtain();
        msg.arg1 = screenType;
        msg.obj = specs;

        // send msg to build by the ui thread
        s_activityManager.m_buildScreenHandler.sendMessage(msg);
    }

    /**
     * Returns a new Screen for the code, or null for codes with no case here, such as FOLDERS or
     * FILES. specs must match the type: a Client for PASSWORD_EXPIRED_SCREEN, a String for GAUGE
     * and HELP. Any other type throws ClassCastException, and a null Client throws
     * NullPointerException.
     */
    public static Screen buildScreen(byte screenType,
                                     Object specs)
    {
        Screen screen = null;

        switch (screenType)
        {
        case SCREENS.SPLASH:
            screen = new SplashScreen(s_activityManager);
            break;
        case SCREENS.LOGIN:
            screen = new LoginScreen(s_activityManager);
            break;
        case SCREENS.PASSWORD_EXPIRED_SCREEN:
            screen = new PasswordExpiredScreen(s_activityManager, ((Client)specs).getUsername(), ((Client)specs).getPassword());
            break;
        // SYNC and HOME clear the activity's screen stack first, so the new screen becomes the
        // only one left.
        case SCREENS.SYNC:
            s_activityManager.emptyStack();
            screen = new SyncScreen(s_activityManager);
            break;
        case SCREENS.HOME:
            s_activityManager.emptyStack();
            screen = new HomeScreen(s_activityManager);
            break;
        case SCREENS.GAUGE:
            String msg = (String)specs;
            GaugeScreen gaugeScreen = new GaugeScreen(s_activityManager);
            gaugeScreen.setGaugeText(msg);
            screen = gaugeScreen;
            break;
        case SCREENS.ABOUT:
            screen = new AboutScreen(s_activityManager);
            break;
        case SCREENS.HELP:
            screen = new HelpScreen(s_activityManager, (String)specs);
            break;
        // There is no break, so this falls into default: the activity moves back and the method
        // returns null.
        case SCREENS.PREVIOUS_SCREEN:
            s_activityManager.moveBack();
        default:
            break;
        }
        return screen;
    }
    
	 /**
     * Display information message to the user with 1 button
     * 
     * @param title
     *            - The title of the dialog
     * @param message
     *            - The information string
     * @param buttonText
     *            - The text of the button
     */
    public static void displayDialog(String title, String message, String buttonText)
    {
        // Clearing first matters because setDialogData never touches the action fields. Without
        // it, an action left over from an earlier displayDialogWithAction would run when this
        // dialog's button is pressed.
        clearDialogData();
        // -1 means no next screen, so a click falls back to the rule based on the current screen
        // in buildDialog.
        setDialogData(title, message, buttonText, (byte)-1, null);
        // The Message carries nothing; the dialog content travels through the static fields set
        // above.
        s_activityManager.m_displayDialogHandler.sendMessage(Message.obtain());
    }

    /**
     * Display information message to the user with 1 button. onclick go to the passed screen
     * 
     * @param title
     *            - The title of the dialog
     * @param message
     *            - The information string
     * @param buttonText
     *            - The text of the button
     * @param nextScreen
     *            - The screen type to go to when clicking the button
     * @param screenSpecs
     *            - The data of the next screen
     */
    public static void displayDialog(String title, String message, String buttonText,
                                     byte nextScreen, Object screenSpecs)
    {
        clearDialogData();
        setDialogData(title, message, buttonText, nextScreen, screenSpecs);
        s_activityManager.m_displayDialogHandler.sendMessage(Message.obtain());
    }

    public static void displayDialogWithAction(String title, String message, String buttonText,
                                               byte nextAction, Object actionSpecs)
    {
        clearDialogData();
        // The next screen stays at the -1 set by clearDialogData, so a click takes the action
        // branch.
        setDialogWithActionData(title, message, buttonText, nextAction, actionSpecs);
        s_activityManager.m_displayDialogHandler.sendMessage(Message.obtain());
    }
    
    /**
     * Resets the text to null and both follow-up codes to -1, the value the click listener treats
     * as none.
     */
    private static void clearDialogData()
    {
        s_dialogTitle = null;
        s_dialogMessage = null;
        s_dialogButtonText = null;
        s_dialogNextScreen = -1;
        s_dialogNextScreenData = null;
        s_dialogNextAction = -1;
        s_dialogNextActionData = null;
    }
    
    private static void setDialogData(String title, String message, String buttonText,
                                      byte nextScreen, Object screenSpecs)
    {
        s_dialogTitle = title;
        s_dialogMessage = message;
        s_dialogButtonText = buttonText;
        s_dialogNextScreen = nextScreen;
        s_dialogNextScreenData = screenSpecs;
    }
    
    private static void setDialogWithActionData(String title, String message, String buttonText,
                                                byte nextAction, Object actionSpecs)
    {
        s_dialogTitle = title;
        s_dialogMessage = message;
        s_dialogButtonText = buttonText;
        s_dialogNextAction = nextAction;
        s_dialogNextActionData = actionSpecs;
    }
    
    /**
     * Not cancelable, so the back key does not dismiss the dialog; the single negative button is
     * the only way out.
     */
    public static Dialog buildDialog(int alertType)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(s_activityManager);
        alert.setTitle(s_dialogTitle);
        alert.setCancelable(false);
        LinearLayout linearLayout = new LinearLayout(s_activityManager);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(5, 5, 5, 5);

        ImageView image = new ImageView(s_activityManager);
        image.setImageResource(R.drawable.info);
        linearLayout.addView(image);

        TextView messageTextView = new TextView(s_activityManager);
        // The fixed id 0 is what lets updateDialog find this TextView again.
        messageTextView.setId(0);
        messageTextView.setText(s_dialogMessage);
        linearLayout.addView(messageTextView);

        // A null button text falls back to the screen_dialog_back string.
        alert.setNegativeButton(s_dialogButtonText != null ? s_dialogButtonText
                                                          : s_activityManager.getString(R.string.screen_dialog_back),
            new DialogInterface.OnClickListener() {
            // Priority at click time: the stored next screen, then the stored action, and only if
            // both are -1 a rule based on the current screen. From SPLASH it goes to LOGIN; from
            // FILES_TRANSFER or GAUGE it moves back; from any other screen the dialog just closes.
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (s_dialogNextScreen != -1)
                {
                    displayScreen(s_dialogNextScreen, s_dialogNextScreenData);
                }
                else if (s_dialogNextAction != -1)
                {
                    ActivityManager.APP_LOGIC.performAction(s_dialogNextAction, s_dialogNextActionData);
                }
                else
                {
                    // Needs a current screen; a null result would throw here.
                    byte currentScreen = s_activityManager.getCurrentScreen().getScreenType();
                    if (currentScreen == SCREENS.SPLASH)
                    {
                        displayScreen(SCREENS.LOGIN);
                    }
                    else if (currentScreen == SCREENS.FILES_TRANSFER || currentScreen == SCREENS.GAUGE)
                    {
                        s_activityManager.moveBack();
                    }
                }
            }
        });
        alert.setView(linearLayout);
       
        return alert.create();
    }

    /**
     * Only works on a dialog made by buildDialog. Otherwise findViewById(0) finds no TextView and
     * setText throws. It shows whatever s_dialogMessage holds now, so a message is changed by
     * setting the fields again before calling this.
     */
    public static void updateDialog(Dialog dialog)
    {
        TextView textView = (TextView)dialog.findViewById(0);
        textView.setText(s_dialogMessage);
    }
    

    /**
     * Display a gauge screen with the prompt msg.
     * 
     * @param msg
     *            - The msg to show on the screen
     */
    public static void displayGauge(String msg)
    {
        displayScreen(SCREENS.GAUGE, msg);
    }
}
