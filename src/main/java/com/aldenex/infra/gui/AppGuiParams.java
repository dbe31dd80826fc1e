/*
 * Sets the application-wide settings, taking most of them from the configuration entries
 * DeviceGuiParams loaded and falling back to a built-in default when an entry is absent. The
 * superclass constructor calls initAppSpecificParam, so every value here is set during
 * construction. Each read removes its key, so a key yields its configured value only on the first
 * read. Semicolon-terminated lists become the extension-to-mode map and the image, audio and video
 * folder lists. The device identifier, network timeouts and a bundled font are set here too.
 */
package com.aldenex.infra.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.MediaFile;
import com.aldenex.infra.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;

/**
 *	This class holds common device parameters (GUI elements, network layer
 *	such as server address and services addresses). 
 */
public class AppGuiParams extends DeviceGuiParams {
	
    public static String APPLICATION_DATABASE_NAME = "CelleSyncDB";
    public static String APPLICATION_PREFERENCES_NAME = "CelleSyncPreferences";
    public static String APPLICATION_LAUNCH_TIME_PREFERENCE = "ApplicationLaunchTime";
    
    // GUI params
    public final String THUMB_FILE_EXT = ".ctf";

    public static Typeface FONT;

	/** Holds the memory types **/
	public final String[] MEM_TYPES = new String[] {"Phone", "Sim"};
	
	// General params
	public int MAX_CHUNK_SIZE;
	public int CONTACTS_PER_TX;
	public int EVENTS_PER_TX;
	public int MESSAGES_PER_TX;
	public long TIME_FOR_AUTO_LAUNCH;
	public boolean IS_AUTO_SYNC_AT_AUTO_LAUNCH;
	
	// Main menu bar params
	public int TITLE_HEIGHT;

	// Image capturing
	public int THUMBNAIL_WIDTH;
	public int THUMBNAIL_HEIGHT;
	
	// Files
	public int UPLOADED_FILES_TEXT_COLOR;

	public Vector<String> IMAGE_FILES_PATHS;
	public Vector<String> AUDIO_FILES_PATHS;
	public Vector<String> VIDEO_FILES_PATHS;
	
	/**
	 * Maps a file extension to the mode string of its media kind. The file listing lower-cases
	 * extensions before lookup, so only lower-case keys can match. An extension listed under two
	 * kinds keeps the later kind, because video is read after audio and audio after image.
	 */
	public Hashtable<String, String> SUPPORTED_FILE_TYPES;
	public int SORTING_METHOD;
	
	// Help screen
	public String HELP_ENCODING;
	public String HELP_FILE_ADDRESS;
	
	// Other
	public int NET_EVENT_TIMEOUT_TIME;
	public String IMEI;
	/**
	 * Constructor.
	 */
	public AppGuiParams(Activity mainActivity) {
    	// initAppSpecificParam runs inside this call, before this class's own field initializers.
    	// A field set there must have no initializer here, or the initializer would overwrite the
    	// value once super returns.
    	super(mainActivity);
	}
	
	/**
	 * Initialize application specific parameters.
	 * 
	 * @param mainActivity
	 */
	@Override
	protected void initAppSpecificParam(Activity mainActivity) {
		String tempStr = null;
		SERVER_ADDRESS = getAppStringProperty("SERVER_ADDRESS", "http://203.0.113.10/service/MobileClient/Action/");

		TelephonyManager telephonyManager = (TelephonyManager) ActivityManager.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null; when it does, the IMEI configuration entry or the fixed
		// default is used instead.
		IMEI = telephonyManager.getDeviceId();
		if (IMEI == null) {
			// Failed to read from API
			IMEI = getAppStringProperty("IMEI", "656456465");
		}
		Utils.debug("IMEI: " + IMEI);
	    
		// Help screen parameters
    	HELP_ENCODING = getAppStringProperty("HELP_ENCODING", "UTF-8");
    	HELP_FILE_ADDRESS = getAppStringProperty("HELP_FILE_ADDRESS", "http://203.0.113.10/Help/Yedekleme.txt");
        
    	// GUI
        TITLE_HEIGHT = getAppIntProperty("TITLE_HEIGHT", 0);
                
        // General 
        MAX_CHUNK_SIZE = getAppIntProperty("MAX_CHUNK_SIZE", 50 * 1024); // 50 * 1024
        CONTACTS_PER_TX = getAppIntProperty("CONTACTS_PER_TX", 30);
        EVENTS_PER_TX = getAppIntProperty("EVENTS_PER_TX", 30);
        MESSAGES_PER_TX = getAppIntProperty("MESSAGES_PER_TX", 30);
        // Days converted to milliseconds
        TIME_FOR_AUTO_LAUNCH = getAppIntProperty("DAYS_FOR_AUTO_LAUNCH", 30) * 86400000L;
        IS_AUTO_SYNC_AT_AUTO_LAUNCH = getAppBooleanProperty("IS_AUTO_SYNC_AT_AUTO_LAUNCH", true);

        // Image capturing
        THUMBNAIL_WIDTH = getAppIntProperty("THUMBNAIL_WIDTH", 44);
        THUMBNAIL_HEIGHT= getAppIntProperty("THUMBNAIL_HEIGHT", 42);
                
        // Files
        UPLOADED_FILES_TEXT_COLOR = 0xFF0000;
        SUPPORTED_FILE_TYPES = new Hashtable<String, String>();
		int tempPosition;
		// Each entry must end with ';'. For example, "jpg;jpeg;" gives indexOf 3, so "jpg" is
		// stored and "jpeg;" remains; then indexOf 4 stores "jpeg" and leaves "", where indexOf
		// returns -1 and the loop ends.
		tempStr = getAppStringProperty("SUPPORTED_IMAGE_FILE_TYPES", "jpg;jpeg;gif;png;bmp;");
		if (tempStr != null) {
			// The loop stops at the first ';' found at position 0, so an empty entry (";;" or a
			// leading ';') ends parsing early. Text after the last ';' is also never read.
			while ((tempPosition = tempStr.indexOf(';')) > 0) {
				String currentFileType = tempStr.substring(0, tempPosition);
				SUPPORTED_FILE_TYPES.put(currentFileType, MediaFile.getFileModeForLogicUse(MediaFile.MODE.IMAGE));
				tempStr = tempStr.substring(tempPosition + 1, tempStr.length());
			}
		}
		
		tempStr = getAppStringProperty("SUPPORTED_AUDIO_FILE_TYPES", "mp3;aac;wav;mid;amr;");
		if (tempStr != null) {
			while ((tempPosition = tempStr.indexOf(';')) > 0) {
				String currentFileType = tempStr.substring(0, tempPosition);
				SUPPORTED_FILE_TYPES.put(currentFileType, MediaFile.getFileModeForLogicUse(MediaFile.MODE.AUDIO));
				tempStr = tempStr.substring(tempPosition + 1, tempStr.length());
			}
		}
				
		tempStr = getAppStringProperty("SUPPORTED_VIDEO_FILE_TYPES", "3gp;");
		if (tempStr != null) {
			while ((tempPosition = tempStr.indexOf(';')) > 0) {
				String currentFileType = tempStr.substring(0, tempPosition);
				SUPPORTED_FILE_TYPES.put(currentFileType, MediaFile.getFileModeForLogicUse(MediaFile.MODE.VIDEO));
				tempStr = tempStr.substring(tempPosition + 1, tempStr.length());
			}
		}
		
		// No paths are configured by default, so this list stays empty unless the
		// IMAGE_FILES_PATHS entry exists. The same holds for the audio and video lists.
		IMAGE_FILES_PATHS = new Vector<String>(1, 1);
		tempStr = getAppStringProperty("IMAGE_FILES_PATHS", null);
		if (tempStr != null) {
			while ((tempPosition = tempStr.indexOf(';')) > 0) {
				String currentPath = tempStr.substring(0, tempPosition);
				IMAGE_FILES_PATHS.addElement(currentPath);
				tempStr = tempStr.substring(tempPosition + 1, tempStr.length());
			}
		}
		
		AUDIO_FILES_PATHS = new Vector<String>(1, 1);
		tempStr = getAppStringProperty("AUDIO_FILES_PATHS", null);
		if (tempStr != null) {
			while ((tempPosition = tempStr.indexOf(';')) > 0) {
				String currentPath = tempStr.substring(0, tempPosition);
				AUDIO_FILES_PATHS.addElement(currentPath);
				tempStr = tempStr.substring(tempPosition + 1, tempStr.length());
			}
		}
		
		VIDEO_FILES_PATHS = new Vector<String>(1, 1);
		tempStr = getAppStringProperty("VIDEO_FILES_PATHS", null);
		if (tempStr != null) {
			while ((tempPosition = tempStr.indexOf(';')) > 0) {
				String currentPath = tempStr.substring(0, tempPosition);
				VIDEO_FILES_PATHS.addElement(currentPath);
				tempStr = tempStr.substring(tempPosition + 1, tempStr.length());
			}
		}				
		
		SORTING_METHOD = getAppIntProperty("SORTING_METHOD", 2);
		
		// Other
		NET_EVENT_TIMEOUT_TIME = getAppIntProperty("NET_EVENT_TIMEOUT_TIME", 60);
		
		// FONT is static, so every AppGuiParams built reloads the font and replaces the shared
		// instance.
		FONT = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/arialbd.ttf");
	}
}
