/*
 * Builds the query strings and XML request skeletons for a sync server's login, change-password,
 * update-check and contact-sync commands, and interprets the XML replies that come back.
 * Login-style requests go through handleRequest to Gateway, which returns a transaction ID;
 * contact-sync requests are wrapped in a ContactsSyncNetEvent and queued on Network directly. Each
 * ID is recorded in m_map with a TransactionTypes value so that handleResponse, the error-code
 * handler and handleSyncResponse can later choose behaviour by request kind. The static s_authCode
 * is set when a reply carries an auth code, sent on later requests, and cleared by several server
 * error codes; whether it is set decides if error dialogs return to the home or the login screen.
 * Sync replies drive a paging loop in which acks, data pages and finalize messages either request
 * another page, re-enqueue the event or hand control to AppLogic through performAction.
 */
package com.aldenex.infra.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.Client;
import com.aldenex.infra.data.MediaFile;
import com.aldenex.infra.gui.GuiManager;
import com.aldenex.infra.gui.SyncScreen;
import com.aldenex.infra.repositories.contacts.ContactsRepository;
import com.aldenex.infra.utils.ContactsSyncNetEvent;
import com.aldenex.infra.utils.MD5;
import com.aldenex.infra.utils.Network;
import com.aldenex.infra.utils.SyncNetEvent;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Singleton reached through getInstance; its instance state is the transaction map plus the
 * download fields, while the session code is static so that the static URL builder
 * getChunkedFileURL can read it too.
 */
public class ProtocolLogic {
    /**
     * Created on the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static ProtocolLogic s_instance = null;
    /**
     * Session code from the last successful login reply, appended as AuthCode= to sync, update and
     * upload URLs; null means no session, which sends error dialogs back to the login screen.
     */
    public static String s_authCode = null;
    private int m_downloadPageNumber = 1;
    private Vector<MediaFile> m_downloadedFiles = null;
    /** reference to the activity manager */
    private ActivityManager m_activityManager = ActivityManager.getInstance();
    
    /** Maps transaction IDs to their transaction types. */
    HashMap<String, TransactionTypes> m_map = new HashMap<String, TransactionTypes>(0);

    private ProtocolLogic() {
    }

    public static ProtocolLogic getInstance() {
        if (s_instance == null) {
            s_instance = new ProtocolLogic();
        }
        return s_instance;
    }

    /**
     * Entries ending in "=" are query parameter prefixes written right after "?" or "&", entries
     * ending in "/" are command paths placed before "?", and the rest are XML element or attribute
     * names, which are matched case-insensitively when replies are read.
     */
    public static final class XML_CONST {
        private static final String IS_MAKE_IMMEDIATE_SYNC = "IsMakeImmediateSync";
        private static final String CONTACTS_PER_TX_QS = "ContactPageSize=";
        private static final String CHANGE_PASSWORD_COMMAND = "ChangePassword/";
        private static final String TWO_WAY_SYNC_COMMAND = "TwoWaySync/";
        private static final String SLOW_SYNC_COMMAND = "SlowSync/";
        private static final String HASH = "Hash";
        public static final String MESSAGE_STATUS = "Status";
        public static final String MESSAGE_TYPE = "Type";
        public static final String MESSAGE_BODY = "Body";
        public static final String MESSAGE_SMSC = "SMSC";
        public static final String MESSAGE_FROM = "From";
        public static final String MESSAGE_TO = "To";
        public static final String MESSAGE_DATE = "Date";
        public static final String MESSAGE_FOLDER = "Folder";
        private static final String LOGIN_COMMAND = "Init/";
        private static final String CATEGORY_TYPE_QS = "CategoryType=";
        public static final String FETCH_CONTENT_COMMAND = "FetchContentPage/";
        private static final String MOBILE_CLIENT_FILE = "MobileClientFile";
        private static final String DUMMY_VCARDS_RESPONSE = "VCardsData";
        private static final String CHECK_FOR_UPDATE_COMMAND = "CheckForUpdate/";
        private static final String DOWNLOAD_FILES_COMMAND = "DownloadFileList/";
        private static final String DOWNLOAD_FILE_COMMAND = "DownloadFile/";
        private static final String DOWNLOAD_THUMB_COMMAND = "DownloadFileThumb/";
        private static final String UPLOAD_COMMAND = "UploadFile/";
        private static final String FILTER_FILES_COMMAND = "FilterFiles/";
        public static final String FINALIZE_SYNC_COMMAND = "FinalizeSync/";
        private static final String NAME = "Name";
        public static final String CALENDAR = "Calendar";
        public static final String CALENDARS = "Calendars";
        public static final String CONTACT = "Contact";
        public static final String CONTACTS = "Contacts";
        private static final String ERROR = "Error";
        public static final String SYNC_REQUEST = "SyncRequest";
        public static final String ACTION_MAP = "map";
        
        public static final String MESSAGE_HASH = "Hash";
        public static final String SMS = "Sms";
        public static final String SMSES = "Smses";
        public static final String ACTION = "action";
        public static final String ACTION_NEW = "new";
        public static final String ACTION_MODIFY = "modify";
        public static final String ACTION_DELETE = "delete";
        public static final String ACTION_UNHANDLED = "logFailure";
        public static final String DEVICE_ID = "deviceID";
        public static final String SERVER_ID = "serverID";
        public static final String MEMORY_TYPE = "memoryType";

        private static final String OK_CODE = "ok";
        private static final String THUMB_QS = "Thumb=";
        // commands responses ids
        private static final String ERR_CODE = "code";
        private static final String ACKNOWLEDGE = "ack";
        private static final String FINALIZE = "finalize";
        private static final String PROCESSING = "Processing";
        private static final String UPDATE_RESPONSE = "CheckForUpdate";
        private static final String UPLOAD_FILE_RESPONSE = "UploadFile";
        private static final String UPLOAD_RESPONSE = "Upload";
        private static final String DOWNLOAD_RESPONSE = "Download";
        
        private static final String LOG_SERVER_RESPONSE = "ServerLogResponse";
        // request/responses constants
        public static final String CELLEBRITE = "Cellebrite";
        private static final String UPLOAD_REQUEST = "FilterFiles";
        private static final String SYNC_RESPONSE = "SyncResponse";
        private static final String NUM_OF_CHANGES = "NumberOfChanges";
        private static final String IS_FIRST = "IsFirst";
        private static final String IS_FIRST_QS = "is_first="; 
        private static final String NEXT_WAKE_UP_DATE = "NextWakeUpDate";
        private static final String IS_LAST = "IsLast";
        private static final String IS_LAST_QS = "is_last=";
        private static final String ID = "Id";
        public static final String PAGE_NUMBER_QS = "PageNumber=";
        public static final String SYNC_DIRECTION_FROM_CLIENT = "SyncDirection=FromClient";
        public static final String SYNC_DIRECTION_FROM_SERVER = "SyncDirection=FromServer";
        public static final String VCAL_TYPE_QS = "Type=Calendar";
        public static final String SMS_CONTENT_TYPE_QS = "ContentType=Sms"; 
        public static final String CALENDAR_CONTENT_TYPE_QS = "ContentType=Calendar"; 
        public static final String ANDROID_PLATFORM_QS = "Platform=Android";
        public static final String VCARD_TYPE_QS = "Type=vCard"; 
        public static final String CONTACTS_CONTENT_TYPE_QS = "ContentType=Contacts"; 
        private static final String STATUS = "status";
        private static final String FILE_ID_QS = "FileId=";
        private static final String CLIENT_VERSION_QS = "AppVersion=";
        private static final String FILE_SIZE_QS = "file_size=";
        private static final String FILES = "Files";
        private static final String FILE_NAME = "FileName";
        private static final String FILE_NAME_QS = "FileName=";
        private static final String SIZE = "Size";
        private static final String DEVICE_MODEL_QS = "DeviceModel=";
        private static final String DEVICE_FAMILY_QS = "DeviceFamily=";
        private static final String LANGUAGE_QS = "Lang=";
        private static final String PROTOCOL_VERSION_QS = "Ver=";
        private static final String NEW_PASSWORD_QS = "NewPassword=";
        private static final String OLD_PASSWORD_QS = "OldPassword=";
        private static final String LUID = "Luid";
        private static final String OS_QS = "OS=";
        private static final String USERNAME_QS = "Username=";
        private static final String PASSWORD_QS = "Password=";
        public static final String IMEI_QS = "Imei=";
        private static final String TIMEZONE_QS = "TimeZone=";
        private static final String MAX_FILE_SIZE_QS = "max_file_size=";
        private static final String SESSION_ID_QS = "session_id=";
        public static final String AUTH_CODE_QS = "AuthCode=";
        private static final String AUTH_CODE = "AuthCode";
    }

    /** transactions i.e. requests types */
    public enum TransactionTypes {
        /**
         * Recorded for the credential-free login; in error code 3000 this type leads to
         * performAction instead of a dialog.
         */
        LOGIN_MSISDN,
        LOGIN_REGULAR,
        /**
         * Only this value, not the backup or restore variants, triggers the out-of-sync action on
         * error code 4000.
         */
        TWO_WAY_SYNC,
        TWO_WAY_BACKUP,
        TWO_WAY_RESTORE,
        /**
         * Selects the RESTORE_CONTACTS progress states in handleSyncResponse; every other type
         * gets the RESTORE_CONTACTS_CHANGES states.
         */
        SLOW_SYNC,
        CHANGE_PASSWORD
    }
    
    /**
     * The ID comes back from Gateway, so the transaction type can only be recorded after
     * handleRequest returns.
     */
    public void loginRequest(String username, String password) {
        Utils.debug("loginRequest(), username (" + username + ")");
        // The order username, password matters: handleAuthCode and error codes 6000/6001 read the
        // array by index to build AppLogic.s_client.
        Object additionalData = new String [] {username,password};
        String URL = prepareLoginURL(username, password);
        
        String txID = handleRequest(URL, null, additionalData);
        setTransaction(txID, TransactionTypes.LOGIN_REGULAR);        
    }
    
    /**
     * Follows the same flow as the credential login, but the three-element array puts the new
     * password at index 2, which error code 6004 reads when it logs in again.
     */
    public void changePasswordRequest(String username, String oldPassword, String newPassword){
        
        Utils.debug("ChangePasswordRequest(), username (" + username + ")");
           
        Object additionalData = new String [] {username,oldPassword, newPassword};
        String URL = prepareChangePasswordURL(username, oldPassword, newPassword);
        
        String txID = handleRequest(URL, null, additionalData);
               
        setTransaction(txID, TransactionTypes.CHANGE_PASSWORD);
        
    }
    
    /**
     * Returns a query string that starts with the command path, with no server address in front.
     * The credentials are appended only when all three are non-null, and each is lowercased before
     * it is sent.
     */
    private String prepareChangePasswordURL(String username, String oldPassword, String newPassword){
        
        final String OS = ActivityManager.APP_GUI_PARAMS.getAppStringProperty("OS", "Default_OS");
        final String deviceFamily = ActivityManager.APP_GUI_PARAMS.getAppStringProperty("VENDOR", "Default");
        final String deviceModel = "Android";
        
        final String language = ActivityManager.APP_GUI_PARAMS.getAppStringProperty("LOCALIZATION", "en-US");
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));

        // raw offset in minutes, sent as GMT+h or GMT-h, with :mm for a zone off the whole hour
        int timeZoneOffset = cal.getTimeZone().getRawOffset() / 60000;
        // For a zone at +5:30 the offset is 330 minutes: 330 / 60 gives 5 and 330 % 60 gives 30,
        // so the value is GMT+5:30. At -210 minutes the absolute value gives 3 hours and the
        // nonzero remainder prints as :30, giving GMT-3:30; UTC gives GMT+0. getRawOffset leaves
        // out daylight saving, so the value does not change with the season.
        String timeZone = (timeZoneOffset < 0 ? "GMT-" : "GMT+") + Math.abs(timeZoneOffset) / 60
                + (timeZoneOffset % 60 != 0 ? String.format(":%02d", Math.abs(timeZoneOffset) % 60) : "");
               
        // The IMEI is always the first parameter after the command, whatever else follows.
        StringBuffer queryString = new StringBuffer(XML_CONST.CHANGE_PASSWORD_COMMAND)
        .append("?").append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI);
        if ( username != null && oldPassword != null && newPassword != null ) {
        queryString.append("&").append(XML_CONST.USERNAME_QS).append(username.toLowerCase())
                   .append("&").append(XML_CONST.OLD_PASSWORD_QS).append(oldPassword.toLowerCase())
                   .append("&").append(XML_CONST.NEW_PASSWORD_QS).append(newPassword.toLowerCase());
        }
        
        queryString.append("&").append(XML_CONST.OS_QS).append(OS)
                   .append("&").append(XML_CONST.CLIENT_VERSION_QS).append(ActivityManager.APP_GUI_PARAMS.CLIENT_VERSION)
                   .append("&").append(XML_CONST.DEVICE_FAMILY_QS).append(deviceFamily)
                   .append("&").append(XML_CONST.DEVICE_MODEL_QS).append(deviceModel)
                   .append("&").append(XML_CONST.LANGUAGE_QS).append(language)
                   .append("&").append(XML_CONST.TIMEZONE_QS).append(timeZone);
        
        return queryString.toString();
    }
    
    /**
     * Sends the same device fields as the change-password request, plus the limits the server
     * should use for this session: contacts per transaction, maximum chunk size and protocol
     * version. With null credentials only the IMEI and the device fields identify the caller,
     * which is how the no-argument loginRequest builds its URL.
     */
    private String prepareLoginURL(String username, String password) {
        
        final String OS = ActivityManager.APP_GUI_PARAMS.getAppStringProperty("OS", "Default_OS");
        final String deviceFamily = ActivityManager.APP_GUI_PARAMS.getAppStringProperty("VENDOR", "Default");
        final String deviceModel = "Android";
        final String language = ActivityManager.APP_GUI_PARAMS.getAppStringProperty("LOCALIZATION", "en-US");
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));

        // raw offset in minutes, sent as GMT+h or GMT-h, with :mm for a zone off the whole hour
        int timeZoneOffset = cal.getTimeZone().getRawOffset() / 60000;
        String timeZone = (timeZoneOffset < 0 ? "GMT-" : "GMT+") + Math.abs(timeZoneOffset) / 60
                + (timeZoneOffset % 60 != 0 ? String.format(":%02d", Math.abs(timeZoneOffset) % 60) : "");
               
        StringBuffer queryString = new StringBuffer(XML_CONST.LOGIN_COMMAND)
        .append("?").append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI);
        // Both values must be non-null; if either is missing, neither is sent and the request
        // takes the credential-free form.
        if ( password != null && username != null ) {
        queryString.append("&").append(XML_CONST.USERNAME_QS).append(username.toLowerCase())
                   .append("&").append(XML_CONST.PASSWORD_QS).append(password.toLowerCase());
        }
        
        queryString.append("&").append(XML_CONST.OS_QS).append(OS)
                   .append("&").append(XML_CONST.CLIENT_VERSION_QS).append(ActivityManager.APP_GUI_PARAMS.CLIENT_VERSION)
                   .append("&").append(XML_CONST.DEVICE_FAMILY_QS).append(deviceFamily)
                   .append("&").append(XML_CONST.DEVICE_MODEL_QS).append(deviceModel)
                   .append("&").append(XML_CONST.LANGUAGE_QS).append(language)
                   .append("&").append(XML_CONST.TIMEZONE_QS).append(timeZone)
                   .append("&").append(XML_CONST.CONTACTS_PER_TX_QS).append(ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX)
                   .append("&").append(XML_CONST.MAX_FILE_SIZE_QS).append(ActivityManager.APP_GUI_PARAMS.MAX_CHUNK_SIZE)
                   .append("&").append(XML_CONST.PROTOCOL_VERSION_QS).append(ActivityManager.APP_GUI_PARAMS.PROTOCOL_VERSION);
         
        return queryString.toString();
        
    }
    
    /**
     * Sends a login request without user credentials (login by MSISDN).
     */
    public void loginRequest() {
        // Null additionalData tells handleAuthCode that there are no credentials to store, so
        // AppLogic.s_client keeps its earlier value.
        String URL = prepareLoginURL(null, null);
        String txID = handleRequest(URL, null, null);
         
        setTransaction(txID, TransactionTypes.LOGIN_MSISDN);
    }    
    
    /**
     * Maps between transaction type and txID.
     * @param id
     * @param type
     */
    public void setTransaction( String id, TransactionTypes type) {
        // A repeated ID overwrites the type recorded earlier.
        m_map.put(id, type);
    }
    
    /**
     * Returns the transaction type matching for the transaction i.e. Request ID.
     * @param id
     * @return a TransactionTypes.
     */
    public TransactionTypes getTransactionType(String id) {        
        // Returns null for an ID that was never registered, such as that of a check-for-update
        // request.
        return m_map.get(id);        
    }
    
    /**
     * Unlike the login URLs, this one is absolute because SERVER_ADDRESS is prefixed, and the
     * request goes straight onto the Network queue instead of through Gateway. SyncDirection is
     * appended as it is, so the caller passes a whole pair such as
     * XML_CONST.SYNC_DIRECTION_FROM_CLIENT. contacts must be non-null because its size is logged.
     */
    void contactsSlowSyncRequest(Vector<Object> contacts, String SyncDirection) {
        Utils.debug("contactsSlowSyncRequest(), num of contacts (" + contacts.size() + ")");
        
        String URL = new StringBuffer(ActivityManager.APP_GUI_PARAMS.SERVER_ADDRESS).append(XML_CONST.SLOW_SYNC_COMMAND).append("?")
        .append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
        .append(XML_CONST.AUTH_CODE_QS).append(s_authCode).append("&")
        .append(XML_CONST.ANDROID_PLATFORM_QS).append("&")
        .append(XML_CONST.VCARD_TYPE_QS).append("&")
        .append(XML_CONST.CONTACTS_CONTENT_TYPE_QS).append("&").append(SyncDirection).toString();
        // The root > SyncRequest > Contacts skeleton is left empty here; the contact vector is
        // handed to the event alongside it.
        Element reqEl = new Element();
        reqEl.setName(XML_CONST.CELLEBRITE);
        Element syncEl = new Element();
        syncEl.setName(XML_CONST.SYNC_REQUEST);  
        reqEl.addChild(Node.ELEMENT, syncEl);
        Element contactsEl = new Element();
        contactsEl.setName(XML_CONST.CONTACTS);
        syncEl.addChild(Node.ELEMENT, contactsEl);
        
        
        // All contacts go in the first list and the modified and deleted lists are null; this
        // request passes its own pair of byte codes, different from the pair the two-way requests
        // use.
        ContactsSyncNetEvent csne = new ContactsSyncNetEvent(URL, reqEl, contacts, null, null, (byte) 31, (byte) 30);
        // Registered before enqueueing, so the type is already in m_map when handleSyncResponse
        // looks up csne.uid().
        setTransaction(csne.uid(), TransactionTypes.SLOW_SYNC);
        Network.enqueue(csne);
    }

    /**
     * Builds the same URL and XML as the three-argument overload. isBackup only chooses between
     * TWO_WAY_BACKUP and TWO_WAY_RESTORE, and neither of these gets the out-of-sync handling of
     * error code 4000.
     */
    void contactsTwoWaySyncRequest(Vector<Object> newContacts, Vector<Object> modifiedContacts, Vector<Object> deletedContacts, boolean isBackup) {
        // Any of the three vectors may be null and is then logged as zero.
        Utils.debug("contactsTwoWaySyncRequest(), num of added (" + ((newContacts != null) ? newContacts.size() : 0) + "), " +
                "num of modified (" +((modifiedContacts != null) ? modifiedContacts.size() : 0) + "), " +
                "num of deleted (" + ((deletedContacts != null) ? deletedContacts.size() : 0) + ")");
        String URL = new StringBuffer(ActivityManager.APP_GUI_PARAMS.SERVER_ADDRESS).append(XML_CONST.TWO_WAY_SYNC_COMMAND).append("?")
        .append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
        .append(XML_CONST.AUTH_CODE_QS).append(s_authCode).append("&")
        .append(XML_CONST.ANDROID_PLATFORM_QS).append("&")
        .append(XML_CONST.VCARD_TYPE_QS).append("&")
        .append(XML_CONST.CONTACTS_CONTENT_TYPE_QS).toString();
        Element reqEl = new Element();
        reqEl.setName(XML_CONST.CELLEBRITE);
        Element syncEl = new Element();
        syncEl.setName(XML_CONST.SYNC_REQUEST);
        reqEl.addChild(Node.ELEMENT, syncEl);
        Element contactsEl = new Element();
        contactsEl.setName(XML_CONST.CONTACTS);
        syncEl.addChild(Node.ELEMENT, contactsEl);
        
        ContactsSyncNetEvent csne = new ContactsSyncNetEvent(URL, reqEl, newContacts, modifiedContacts, deletedContacts, (byte) 28, (byte) 29);
        setTransaction(csne.uid(), (isBackup) ? TransactionTypes.TWO_WAY_BACKUP : TransactionTypes.TWO_WAY_RESTORE);
        Network.enqueue(csne);
    }

    /**
     * Records TWO_WAY_SYNC, the only type for which server error 4000 starts the out-of-sync
     * action.
     */
    void contactsTwoWaySyncRequest(Vector<Object> newContacts, Vector<Object> modifiedContacts, Vector<Object> deletedContacts) {
        Utils.debug("contactsTwoWaySyncRequest(), num of added (" + ((newContacts != null) ? newContacts.size() : 0) + "), " +
                "num of modified (" +((modifiedContacts != null) ? modifiedContacts.size() : 0) + "), " +
                "num of deleted (" + ((deletedContacts != null) ? deletedContacts.size() : 0) + ")");
        String URL = new StringBuffer(ActivityManager.APP_GUI_PARAMS.SERVER_ADDRESS).append(XML_CONST.TWO_WAY_SYNC_COMMAND).append("?")
        .append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
        .append(XML_CONST.AUTH_CODE_QS).append(s_authCode).append("&")
        .append(XML_CONST.ANDROID_PLATFORM_QS).append("&")
        .append(XML_CONST.VCARD_TYPE_QS).append("&")
        .append(XML_CONST.CONTACTS_CONTENT_TYPE_QS).toString();
        Element reqEl = new Element();
        reqEl.setName(XML_CONST.CELLEBRITE);
        Element syncEl = new Element();
        syncEl.setName(XML_CONST.SYNC_REQUEST);
        reqEl.addChild(Node.ELEMENT, syncEl);
        Element contactsEl = new Element();
        contactsEl.setName(XML_CONST.CONTACTS);
        syncEl.addChild(Node.ELEMENT, contactsEl);
        
        ContactsSyncNetEvent csne = new ContactsSyncNetEvent(URL, reqEl, newContacts, modifiedContacts, deletedContacts, (byte) 28, (byte) 29);
        setTransaction(csne.uid(), TransactionTypes.TWO_WAY_SYNC);
        Network.enqueue(csne);
    }

    /**
     * No transaction type is recorded. The reply is recognised by its CheckForUpdate root name in
     * handleResponse, which either shows the server text or opens the download link.
     */
    protected void checkForUpdateRequest() {
        Utils.debug("checkForUpdateRequest()");
        
        String queryString = new StringBuffer(XML_CONST.CHECK_FOR_UPDATE_COMMAND).append("?")
        .append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
        .append(XML_CONST.AUTH_CODE_QS).append(s_authCode).append("&")
        .append(XML_CONST.CLIENT_VERSION_QS).append(ActivityManager.APP_GUI_PARAMS.CLIENT_VERSION).toString();
        handleRequest(queryString, null, null);
    }

    /**
     * Wraps the given XML root (if any) in a document and passes the request to the gateway.
     *
     * @param URL The query string of the request
     * @param xmlRoot A Element containing all the XML structure elements, may be null
     * @param additionalData data passed along with the request
     * @return a string holding Request ID 
     */
    public String handleRequest(String URL, Element xmlRoot, Object additionalData) {
        Document xmlDoc = null;
        // A null root sends no document, which is how the login, change-password and update-check
        // requests are sent.
        if (xmlRoot != null) {
            xmlDoc = new Document();
            xmlDoc.addChild(Node.ELEMENT, xmlRoot);
        }
        // The string Gateway returns is the transaction ID that callers store in m_map.
        return Gateway.handleRequest(URL, xmlDoc, additionalData);
    }
    
    /**
     * @param responseEl
     * @param requestEl
     * @param additionalData data passed along with the request
     */
    synchronized boolean handleResponse(Element responseEl, Element requestEl, Object additionalData) {
        // Returns false only after the network-error dialog is shown: when the root is not the
        // expected protocol element, when its first child has an unknown name, or when any step
        // throws, for example on a missing child or a bad number. Every recognised reply returns
        // true. synchronized keeps two replies from running through this singleton's state at the
        // same time.
        Element downloadLink;
        try {
            // The root name is compared case-insensitively through Utils.equalsIgnoreCase.
            if (!Utils.equalsIgnoreCase(responseEl.getName(), XML_CONST.CELLEBRITE)) {
                Utils.error("ProtocolLogic.handleResponse() - not a valid protocol response.");
                return handleErrorResponse();
            }
            // Only the first child is inspected, and its name selects the branch below.
            Element rootElement = responseEl.getElement(0);
            String rootElementName = rootElement.getName();
                        
            // An AuthCode child is the successful reply to a login, whether first-time or repeated
            // after an error.
            if (Utils.equalsIgnoreCase(rootElementName, XML_CONST.AUTH_CODE)) { // Init
                handleAuthCode(responseEl, rootElement, additionalData);
            } else if (Utils.equalsIgnoreCase(rootElementName, XML_CONST.SYNC_RESPONSE)) {
                // For sync replies, additionalData is the SyncNetEvent that carried the request.
                if (handleSyncResponse(requestEl, rootElement, additionalData)) return true;
            } else if (Utils.equalsIgnoreCase(rootElementName, XML_CONST.UPDATE_RESPONSE)) { // update
                // A child element carries the download link; without one, the text of the update
                // element is shown in a dialog instead.
                downloadLink = rootElement.getElement(0);
                if (downloadLink == null) {
                    GuiManager.displayDialog(null, rootElement.getText(0), m_activityManager.getString(R.string.dialog_button_back));
                } else {
                    try {
                        // Opens the link with an ACTION_VIEW intent; any failure to parse or
                        // launch it is swallowed, so the reply still counts as handled.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink.getText(0)));
                        ActivityManager.getInstance().startActivity(browserIntent);
                    } catch  (Throwable t) { }
                }
            } else if  (Utils.equalsIgnoreCase(rootElementName, XML_CONST.LOG_SERVER_RESPONSE)) { // server log
                
            } else if  (Utils.equalsIgnoreCase(rootElementName, XML_CONST.ERROR)) { // Error code
                // The handler reads only the code attribute, the message text and additionalData.
                handleErrorResponse(responseEl, rootElement, additionalData);
            } else {
                Utils.error("ProtocolLogic.handleResponse() - not a valid protocol response");
                return handleErrorResponse();
            }
        } catch (Throwable t) {
            // Catches every Throwable, including parse failures inside the handlers, so a
            // malformed reply shows the network-error dialog instead of propagating.
            Utils.error("ProtocolLogic.handleResponse() - not a valid protocol response.", t);
            return handleErrorResponse();
        }
        
        return true;
    }

    /**
     * Reads the numeric code attribute and the message text; a missing or non-numeric code throws
     * and ends in the catch of handleResponse. Most branches pick the screen the dialog returns to
     * from whether s_authCode is still set: HOME when it is, LOGIN when it is not.
     */
    private void handleErrorResponse(Element requestEl, Element rootElement, Object additionalData) {
        int errorCode = Integer.parseInt(rootElement.getAttributeValue(null, XML_CONST.ERR_CODE));
        String errorMsg = rootElement.getText(0);
        switch(errorCode) {
            // Drops the session and shows the server message, with no screen named for the dialog
            // to return to.
            case 1000:
                s_authCode = null;
                GuiManager.displayDialog(null, errorMsg, null);
                break;
            // Drops the session and logs in again. With a zero Wi-Fi IP address, meaning no Wi-Fi
            // connection, the credential-free login is used; otherwise the stored client's
            // credentials are sent. If there is no stored client or it has no credentials, a
            // dialog leads to the login screen.
            case 2000:
                s_authCode = null;
                WifiManager wifiManager = (WifiManager) m_activityManager.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getIpAddress() == 0) {
                    loginRequest();
                } else {
                    Client databaseClient = AppLogic.getInstance().getClientData();
                    if (databaseClient != null) {
                        String userName = databaseClient.getUsername();
                        String password = databaseClient.getPassword();
                        if (password != null && userName != null){
                            ProtocolLogic.getInstance().loginRequest(databaseClient.getUsername(), databaseClient.getPassword());
                        } else{
                            GuiManager.displayDialog(m_activityManager.getString(R.string.dialog_identificationFailed), 
                                    m_activityManager.getString(R.string.dialog_MSISDNerror),
                                    m_activityManager.getString(R.string.dialog_Ok), GuiManager.SCREENS.LOGIN, null);
                        }
                    } else {// CLient not found in database 
                        GuiManager.displayDialog(m_activityManager.getString(R.string.dialog_identificationFailed), 
                                m_activityManager.getString(R.string.dialog_MSISDNerror),
                                m_activityManager.getString(R.string.dialog_Ok), GuiManager.SCREENS.LOGIN, null);
                    }              
                }
                break;
            // Decides by the transaction currently on Network. A credential-free login hands off
            // to performAction code 19 with TRUE; any other transaction, or none, shows the
            // message and returns to HOME or LOGIN depending on s_authCode.
            case 3000:
                String currentTransactionId = Network.getCurrentEventTransactionUID();
                if (currentTransactionId == null) {
                    if (s_authCode != null) {
                        GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.HOME, null);
                    } else {
                        GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.LOGIN, null);
                    }
                } else {
                    TransactionTypes reqType = getTransactionType(currentTransactionId);
                    if (reqType != null && reqType == TransactionTypes.LOGIN_MSISDN) {
                        ActivityManager.APP_LOGIC.performAction((byte) 19, Boolean.TRUE);
                    } else if (s_authCode != null) {
                        GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.HOME, null);
                    } else {
                        GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.LOGIN, null);
                    }
                }
                break;
            // The session is kept and the dialog returns to the previous screen.
            case 5000:
            case 5100:
                GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.PREVIOUS_SCREEN, null);
                break;
            // additionalData must be a credentials array, either (username, password) from a
            // credential login or (username, old password, new password) from a change-password
            // request; its first two entries become AppLogic.s_client before performAction code 27
            // runs.
            case 6000:
            case 6001:
                s_authCode = null;
                String[] clientDetails = (String[]) additionalData;
                AppLogic.s_client = new Client(clientDetails[0], clientDetails[1]);
                ActivityManager.APP_LOGIC.performAction((byte) 27, null);
                break;
            // Index 2 is the new password in the array built by changePasswordRequest, so when
            // Wi-Fi is connected this logs in again with it; with no Wi-Fi address it falls back
            // to the credential-free login.
            case 6004:
                s_authCode = null;
                WifiManager wifiManagerNew = (WifiManager) m_activityManager.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfoNew = wifiManagerNew.getConnectionInfo();
                clientDetails = (String[]) additionalData;
                if (wifiInfoNew.getIpAddress() == 0) {
                    loginRequest();
                } else {
                    // try the login request again.
                    loginRequest(clientDetails[0], clientDetails[2]);
                }
                break;
            // Other transaction types, including TWO_WAY_BACKUP and TWO_WAY_RESTORE, are only
            // logged and get no dialog.
            case 4000: {
                Utils.error("ProtocolLogic - server response error 4000 (out of sync)!");
                String currentTransId = Network.getCurrentEventTransactionUID();
                TransactionTypes type = getTransactionType(currentTransId);
                if (type == TransactionTypes.TWO_WAY_SYNC) {
                    // perform out of sync
                    ActivityManager.APP_LOGIC.performAction((byte) 29, null);
                }
            }
            break;
            // Any code not listed above shows the server message.
            default: {
                if (s_authCode != null) {
                    GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.HOME, null);
                } else {
                    GuiManager.displayDialog(null, errorMsg, null, GuiManager.SCREENS.LOGIN, null);
                }
            }
            break;
        }
    }

    /**
     * additionalData must be the SyncNetEvent, whose uid() finds the request type in m_map. The
     * name of the first child selects an ack, a finalize or a data page, and for a data page the
     * event's SYNC_DATA_TYPE and SYNC_SINGLE_DATA_TYPE names locate the payload.
     */
    private boolean handleSyncResponse(Element requestEl, Element rootElement, Object additionalData) {
        
        boolean handled = false;
        SyncNetEvent syncNetEvent = (SyncNetEvent) additionalData;
        TransactionTypes type = getTransactionType(syncNetEvent.uid()); 

        String syncResponseType = rootElement.getElement(0).getName();
        // For an ack, the status text decides the next step: Processing makes the event request
        // page 1 with no data lists.
        if (Utils.equalsIgnoreCase(syncResponseType, XML_CONST.ACKNOWLEDGE))  { // ack
            String statusCode = rootElement.getElement(null, XML_CONST.ACKNOWLEDGE)
            .getElement(null, XML_CONST.STATUS).getText(0);
            
            // "Processing"
            if (Utils.equalsIgnoreCase(statusCode, XML_CONST.PROCESSING))  {
                syncNetEvent.fetchNextDataChunkRequest(1, null, null, null);
            } else { // SyncProgress
                // Any other status posts upload progress with CONTACTS_PER_TX as the step before
                // deciding whether more chunks remain.
                Message message = SyncScreen.obtainBackupProgressMessage(-1, ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX);
                AppLogic.sendAndWait(message);

                // After the last chunk, the sync time is recorded and stored, and page 1 is
                // requested; otherwise the next chunk is loaded and the same event object is
                // queued again.
                if (syncNetEvent.isLastChunk()) {
                    syncNetEvent.setLastSyncTime(System.currentTimeMillis());
                    syncNetEvent.updateLastSyncData();
                    syncNetEvent.fetchNextDataChunkRequest(1, null, null, null);
                } else {
                    syncNetEvent.loadNextChunk();
                    Network.enqueue(syncNetEvent);
                }
            }
            handled = true;
        } else if (Utils.equalsIgnoreCase(syncResponseType, XML_CONST.FINALIZE)) { // finalize
            ActivityManager.APP_LOGIC.performAction(syncNetEvent.getNextLogicActionType(), null);
            ActivityManager.APP_LOGIC.storeAppData();
            handled = true;
        } else
        { // sync data
            // === parse the XML document
            Element dataEl = rootElement.getElement(null, syncNetEvent.SYNC_DATA_TYPE);
            int numOfElements = dataEl.getChildCount();
            // An empty payload leaves nothing to apply: zero progress is reported, data is saved,
            // and the flow moves on to the event's next action.
            if (numOfElements != 0)
            {
                // Each flag is a case-insensitive match against Utils.TRUE_STR; a missing IsFirst
                // or IsLast element fails and ends in the catch of handleResponse.
                boolean isFirst = Utils.equalsIgnoreCase(dataEl.getElement(null, XML_CONST.IS_FIRST).getText(0), Utils.TRUE_STR);
                boolean isLast  = Utils.equalsIgnoreCase(dataEl.getElement(null, XML_CONST.IS_LAST).getText(0), Utils.TRUE_STR);
                
                int addedCount = 0, modifiedCount = 0;
                
                Vector<Object> dataToAdd = null, dataToModify = null;
                Vector<Object> unhandledDeletedData = null;
                Vector<Object> backupData = null;
                
                // Only the first page reads NumberOfChanges, which becomes the progress total and
                // is kept in AppLogic.s_added_contacts_amount.
                if (isFirst) {
                    int numOfChanges = Integer.parseInt(dataEl.getElement(null, XML_CONST.NUM_OF_CHANGES).getText(0));
                    AppLogic.s_added_contacts_amount = numOfChanges;
                    Message message;
                    if (type == TransactionTypes.SLOW_SYNC){
                        message = SyncScreen.obtainMessage(SyncScreen.SyncStateChange.RESTORE_CONTACTS, numOfChanges, 0);
                    }else{
                        message = SyncScreen.obtainMessage(SyncScreen.SyncStateChange.RESTORE_CONTACTS_CHANGES, numOfChanges, 0);
                    }
                    AppLogic.sendAndWait(message);
                }
                
                // Items start at the first SYNC_SINGLE_DATA_TYPE child, and every child after it
                // is treated as an item. Example: children IsFirst, IsLast, NumberOfChanges and
                // three items give numOfElements 6, firstDataIndex 3 and numOfData 3.
                int firstDataIndex = dataEl.indexOf(null, syncNetEvent.SYNC_SINGLE_DATA_TYPE, 0);
                int numOfData = numOfElements - firstDataIndex;
                for (int i = 0; i < numOfData; ++i) {
                    
                    Element singleDataEl = dataEl.getElement(i + firstDataIndex);
                    String action = singleDataEl.getAttributeValue(null, XML_CONST.ACTION);
                   
                    // new saves the string form of the item's first child as a contact. modify
                    // deletes by the deviceID attribute and then saves the new text, which
                    // replaces the contact. delete removes by deviceID, and any other action is
                    // skipped.
                    if (Utils.equalsIgnoreCase(action, XML_CONST.ACTION_NEW)) {
                        ContactsRepository.getInstance().saveContact(singleDataEl.getChild(0).toString());
                    } else if (Utils.equalsIgnoreCase(action, XML_CONST.ACTION_MODIFY)) {
                        ContactsRepository.getInstance().deleteContact(singleDataEl.getAttributeValue(null, XML_CONST.DEVICE_ID));
                        ContactsRepository.getInstance().saveContact(singleDataEl.getChild(0).toString());
                    } else if (Utils.equalsIgnoreCase(action, XML_CONST.ACTION_DELETE)) {
                        ContactsRepository.getInstance().deleteContact(singleDataEl.getAttributeValue(null, XML_CONST.DEVICE_ID));
                    }                        
                }
                if (type == TransactionTypes.TWO_WAY_BACKUP)
                {
                    backupData = dataToAdd;
                }
                   
                Vector <Object> mappedData = new Vector <Object> ();
                if(modifiedCount!=0)
                    mappedData.addAll(dataToModify);
                if(addedCount!=0)
                    mappedData.addAll(dataToAdd);
              
                // The sync time and app data are saved after each page, not only at the end of the
                // loop.
                syncNetEvent.setLastSyncTime(System.currentTimeMillis());

                ActivityManager.APP_LOGIC.storeAppData();
                Message message;
                // The last argument is numOfData, the number of items in this page, reported as
                // progress.
                if (type == TransactionTypes.SLOW_SYNC){
                    message = SyncScreen.obtainMessage(SyncScreen.SyncStateChange.RESTORE_CONTACTS_DOWNLOADING, -1, numOfData);
                }else{
                    message = SyncScreen.obtainMessage(SyncScreen.SyncStateChange.RESTORE_CONTACTS_CHANGES_PROGRESS, -1, numOfData);
                }
                AppLogic.sendAndWait(message);

                // The last page asks for page -1; any other page asks for the next number.
                // Example: page 2 of a longer sync that is not the last requests page 3.
                syncNetEvent.fetchNextDataChunkRequest((isLast) ? -1 : (syncNetEvent.getCurrentPageNumber() + 1), mappedData, backupData, unhandledDeletedData);
            }
            else
            {
                Message message;
                if (type == TransactionTypes.SLOW_SYNC){
                    message = SyncScreen.obtainMessage(SyncScreen.SyncStateChange.RESTORE_CONTACTS, 0, 0);
                }else{
                    message = SyncScreen.obtainMessage(SyncScreen.SyncStateChange.RESTORE_CONTACTS_CHANGES, 0, 0);
                }
                AppLogic.sendAndWait(message);
                ActivityManager.APP_LOGIC.storeAppData();
                
                // This path, like the ack and finalize paths, sets handled; a non-empty data page
                // returns false.
                ActivityManager.APP_LOGIC.performAction(syncNetEvent.getNextLogicActionType(), null);
                 
                handled = true;
            }
        }
        
        return handled;
    }

    /**
     * The element text becomes the session code used by every later request. additionalData is
     * present only for credential logins, so the credential-free login leaves AppLogic.s_client as
     * it was.
     */
    private void handleAuthCode(Element responseEl, Element rootElement, Object additionalData) {
        s_authCode = rootElement.getText(0);
        if (additionalData != null) {
            String[] clientDetails = (String[]) additionalData;
            AppLogic.s_client = new Client(clientDetails[0], clientDetails[1]);
        }            
        
        Client databaseClient = ActivityManager.APP_LOGIC.getClientData();
        // Local data is wiped when there is no stored client, no current client, or the two
        // usernames differ. The comparison is case-sensitive, while the login URL sends the
        // username lowercased.
        if (databaseClient == null || 
            AppLogic.s_client == null || 
            !databaseClient.getUsername().equals(AppLogic.s_client.getUsername())) {
            // reset the application (clean files, db and so on) only if we get a different 
            // user that the one who is stored at the DB.
            ActivityManager.APP_LOGIC.resetAppData();
        }
        // Called after the possible reset, so the stored client matches the one that just logged
        // in.
        ActivityManager.APP_LOGIC.setClientData();
        
        // Control passes to performAction only once the session code and the client are both
        // stored.
        ActivityManager.APP_LOGIC.performAction((byte) 20, null);
    }
    
    /**
     * Shows the network connection error dialog.
     * @return false
     */
    boolean handleErrorResponse() {
        // Its false return value is what handleResponse passes back for any reply it cannot use.
        GuiManager.displayDialog(null, m_activityManager.getString(R.string.network_connection_error), null, GuiManager.SCREENS.PREVIOUS_SCREEN, null);
        return false;
    }

    /**
     * Static, so it reads the static s_authCode directly and works without the instance. The file
     * name is URI-encoded because it may contain spaces or "&". The first chunk adds is_first and
     * the total file_size, the last adds is_last, and a file sent in one chunk carries both.
     * Example: a one-chunk 500-byte file ends with is_first, file_size=500 and is_last.
     */
    public static String getChunkedFileURL(String fileName, String fileType, String sessionId, long fileSize, boolean isFirst, boolean isLast) {
        StringBuffer url = new StringBuffer(ActivityManager.APP_GUI_PARAMS.SERVER_ADDRESS).append(XML_CONST.UPLOAD_COMMAND)
        .append("?")
        .append(XML_CONST.IMEI_QS).append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
        .append(XML_CONST.AUTH_CODE_QS).append(s_authCode).append("&")
        .append(XML_CONST.FILE_NAME_QS).append(Uri.encode(fileName)).append("&")
        .append(XML_CONST.CATEGORY_TYPE_QS).append(fileType).append("&")
        .append(XML_CONST.SESSION_ID_QS).append(sessionId);
        
        if (isFirst) {
            url.append("&").append(XML_CONST.IS_FIRST_QS).append(Utils.TRUE_STR)
            .append("&").append(XML_CONST.FILE_SIZE_QS).append(fileSize);
        }
        if (isLast) {
            url.append("&").append(XML_CONST.IS_LAST_QS).append(Utils.TRUE_STR);
        }

        return url.toString();
    }

    /**
     * Hashes only the first 1024 bytes, so two files with the same first 1024 bytes give the same
     * MD5. Example: a 300-byte file hashes all 300 bytes, while a 5000-byte file hashes 1024. Any
     * failure is logged and null is returned.
     */
    private String getFileHashCode(MediaFile file) {
        try {
            final int HASHED_DATA_SIZE = 1024;
            final File file2Upload = Utils.openFileConnection(file.getPath(), false);
            final int fileSize = (int) file2Upload.length();
            int hashedDataSize = (fileSize > HASHED_DATA_SIZE) ? HASHED_DATA_SIZE : fileSize; 
            final byte[] bytes = new byte[hashedDataSize];
            final InputStream fileReader = Utils.openFileInputStream(file2Upload);
            int readBytes;
            // read may return fewer bytes than requested, so the loop keeps reading at the current
            // offset until the buffer is full; a -1 at end of stream stops it early and leaves the
            // rest of the array as zeros.
            for (int read = 0; read < hashedDataSize; read += readBytes) {
                readBytes = fileReader.read(bytes, read, hashedDataSize - read);
                Utils.debug(String.valueOf(readBytes) + " bytes retrieved.");
                if (readBytes < 0) {
                    break;
                }
            }
            fileReader.close();
            return MD5.getHashString(bytes);            
        } catch (Throwable t) {
            Utils.error("ProtocolLogic.handleResponse() - not a valid protocol response. Exception: " + t);
        }
        return null;
    }

    /**
     * Returns the field itself, not a copy, so callers share later changes; it is null until
     * something assigns it.
     */
    public Vector<MediaFile> getFilesToDownloadCollection() {
        return m_downloadedFiles;
    }

    /**
     * Parses month-first timestamps. "MM/dd/yyyy HH:mm:ss" becomes "MMddyyyyTHHmmss", with T at
     * index 8 and length 15; 15 - 8 = 7 passes the check, and the text parsed is "MMddyyyyHHmmss".
     * A trailing Z skips the length check and cuts the text there, but SimpleDateFormat still
     * reads it in the default time zone. The method returns 0 when there is no T or space, when
     * the time part without Z is not six digits, or when parsing fails.
     */
    private long dateToEpochMills(String dateString) {
        long milliseconds = 0;
        dateString = dateString.replace(" ", "T").replace(":", "").replace("/", "");
        int tIndex = dateString.indexOf('T');
        int zIndex = dateString.indexOf('Z');

        if (tIndex != -1) {
            if (zIndex == -1) {
                zIndex = dateString.length();
                if ((zIndex - tIndex) != 7) {
                    return milliseconds ;
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
            String sdate = dateString.substring(0, tIndex) + dateString.substring(tIndex + 1, zIndex);
            try {
                Date date = sdf.parse(sdate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                milliseconds = calendar.getTimeInMillis();
            } catch (ParseException e) {
            }
        }
        
        return milliseconds;
    }
}
