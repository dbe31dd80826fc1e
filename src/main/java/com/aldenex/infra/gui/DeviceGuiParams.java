package com.aldenex.infra.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.Display;
import android.view.WindowManager;

import com.aldenex.turkcellbackuprestore.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.Hashtable;

public class DeviceGuiParams {
	public static String EMPTY_STRING = "";

	/** Properties hash table for predefined gui properties **/
	private Hashtable<String, String> m_predefinedGuiParams = null;
	public final String CLIENT_VERSION;
	public final String PROTOCOL_VERSION;

    /** Network buffer size */
    public int MAX_NETWORK_BUFFER_SIZE;
    
    /** Minimum available memory. */
    public long MIN_AVAILABLE_MEM;
        
    // GUI
    public int SCREEN_WIDTH;
    public int SCREEN_HEIGHT;
        
    // Server access parameters
    public String SERVER_ADDRESS;
    public int 	  NET_CONNECTION_TIMEOUT_TIME; 
	
	/**
	 * Constructor.
	 */
	public DeviceGuiParams(Activity mainActivity) {
    	// Read predefined application properties from the configuration XML resource
        XmlResourceParser xmlResourceParser = null;
        try {
        	// A failure while reading keeps the entries read so far; any key still missing then
        	// falls back to its default.
        	m_predefinedGuiParams = new Hashtable<String, String>();
            xmlResourceParser = mainActivity.getResources().getXml(R.xml.configuration);
            // Assumes a fixed layout: three steps put the parser on the first property tag. Each
            // property is a start tag (the key), its text (the value) and an end tag. The loop
            // stops when the event after an end tag is another end tag, meaning the enclosing
            // element closes.
            xmlResourceParser.next();
            xmlResourceParser.next();
            xmlResourceParser.next();
            while (true) {
            	String key =   xmlResourceParser.getName();
            	xmlResourceParser.next();
            	String value = xmlResourceParser.getText();
            	m_predefinedGuiParams.put(key, value);
            	xmlResourceParser.next();
            	int eventType = xmlResourceParser.next();
            	
            	if (eventType == XmlPullParser.END_TAG) {
            		break;
            	}
            }
        }
        catch(Throwable t) { /*just left m_predefinedGuiParams as it was*/ }
        finally {
        	if (xmlResourceParser != null) xmlResourceParser.close();
        }

        // Init common parameters
        CLIENT_VERSION = getAppStringProperty("Application-Version", "1.4.7");
        PROTOCOL_VERSION = getAppStringProperty("Protocol-Version", "1.1");
        MAX_NETWORK_BUFFER_SIZE = getAppIntProperty("MAX_NETWORK_BUFFER_SIZE", 10 * 1024);
        // Read through the int getter, so the configured value must fit in an int.
        MIN_AVAILABLE_MEM = getAppIntProperty("MIN_AVAILABLE_MEM", 200 * 1024);
        WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        SCREEN_WIDTH = getAppIntProperty("SCREEN_WIDTH", display.getWidth());
        SCREEN_HEIGHT = getAppIntProperty("SCREEN_HEIGHT", display.getHeight());
		// Common values are all set before initAppSpecificParam runs, so the subclass can read
		// them there.
		NET_CONNECTION_TIMEOUT_TIME = getAppIntProperty("NET_CONNECTION_TIMEOUT_TIME", 60);
		
		// Init application specific parameters
		initAppSpecificParam(mainActivity);
	}

	/**
	 * Initialize application specific parameters.
	 * 
	 * @param mainActivity
	 */
	protected void initAppSpecificParam(Activity mainActivity) {
		
	}
	
	/**
     * Get property from configuration to boolean.
     * @param key Property key.
     * @param defaultValue default value to return in case the key is not found.
     * @return Property value.
     */
    protected boolean getAppBooleanProperty(String key, boolean defaultValue) {
        String value = getValueFromMap(key, true);

        // Only a case-insensitive "true" yields true; any other non-empty text yields false, not
        // the default.
        return value != null && value.length() > 0 ? Boolean.parseBoolean(value) : defaultValue;
    }
    
	/**
	 * Get property from configuration to integer.
	 * @param key Property key.
	 * @param defaultValue default value to return in case the key is not found.
	 * @return Property value.
	 */
    protected  int getAppIntProperty(String key, int defaultValue) {
    	String value = getValueFromMap(key, true);

    	// Non-numeric text throws NumberFormatException, and the constructor does not catch it.
    	return value != null && value.length() > 0 ? Integer.parseInt(value) : defaultValue;
    }
    
    /**
     * Get property from configuration to integer.
     * @param key Property key.
     * @param defaultValue default value to return in case the key is not found.
     * @return Property value.
     */
    protected  Integer getAppIntegerProperty(String key, int defaultValue) {
    	String value = getValueFromMap(key, true);

    	return value != null && value.length() > 0 ? Integer.valueOf(value) : new Integer(defaultValue);
    }
    
    /**
     * Get property from configuration to string.
     * @param key Property key.
     * @param defaultValue default value to return in case of missing key in the configuration.
     * @return Property value.
     */
    public String getAppStringProperty(String key, String defaultValue) {
        return getAppStringProperty(key, defaultValue, true);
    }
    
    /**
     * Get property from configuration to string.
     * @param key Property key.
     * @param defaultValue default value to return in case of missing key in the configuration.
     * @param isTemporary ignored; the property is always removed once read.
     * @return Property value.
     */
    public String getAppStringProperty(String key, String defaultValue, boolean isTemporary) {
        String value = getValueFromMap(key, true);
        // An empty configured value is returned as is; only a missing key gives the default.
        return value != null ? value : defaultValue;
    }
    
    /**
     * Get the value from hash map.
     * @param key
     * @return
     */
    private String getValueFromMap(String key, boolean isTemporary) {
    	String retVal = null;
    	if (m_predefinedGuiParams != null) {
    		// Always called with true here, so every read removes the key, and reading the same
    		// property twice returns the default the second time.
    		retVal = isTemporary ? m_predefinedGuiParams.remove(key) : m_predefinedGuiParams.get(key);    		
    	}
    	return retVal;
    }
	
}
