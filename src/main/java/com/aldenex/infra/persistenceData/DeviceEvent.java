/*
 * Converts one calendar event between a row of the device calendar database and vCalendar 1.0 text
 * exchanged with a server. A Cursor row is read by populate, which also loads the event's
 * reminders as absolute times, and formatDeviceData turns the fields into vCalendar text with CRLF
 * line ends. Server text is parsed by parseProtocolResponse, and getDeviceDataCV and
 * getRemindersCV turn the fields back into ContentValues for the events and reminders tables.
 * Dates read from the database are stored as UTC "yyyyMMddTHHmmssZ" text, and dateToEpochMills
 * turns date text back into epoch milliseconds for the database. Two private helpers translate
 * recurrence rules between the vCalendar form and the database RRULE form.
 */
package com.aldenex.infra.persistenceData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.utils.Base64;
import com.aldenex.infra.utils.QuotedPrintable;
import com.aldenex.infra.utils.StringUtil;
import com.aldenex.infra.utils.Utf8;
import com.aldenex.infra.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Vector;

public class DeviceEvent extends DeviceDataElement {
	
	private static final String TAG= "Event";

	/**
	 * Incoming server text is split on "\n" alone, while text built by formatDeviceData ends each
	 * line with "\r\n".
	 */
	private static final String SERVER_NL = "\n";
	private static final String CLIENT_NL = "\r\n";
	
	/**
	 * The property prefixes keep their trailing colon, so parseProtocolResponse can compare them
	 * directly with a name cut up to and including its colon.
	 */
	private static final String VCALENDAR_BEGIN = "BEGIN:VCALENDAR";
	private static final String VERSION = "VERSION:";
	private static final String TIME_ZONE = "TZ:";
	private static final String VEVENT_BEGIN = "BEGIN:VEVENT";
	private static final String SUMMARY = "SUMMARY:";
	private static final String START_DATE = "DTSTART:";
	private static final String END_DATE = "DTEND:";
	private static final String EVENT_TYPE = "X-EPOCAGENDAENTRYTYPE:";
	private static final String VISIBILITY = "CLASS:";
	private static final String LOCATION = "LOCATION:";
	private static final String DESCRIPTION = "DESCRIPTION:";
	private static final String ALARM = "AALARM:";
	private static final String VEVENT_END = "END:VEVENT";
	private static final String VALARM_BEGIN = "BEGIN:VALARM";
	private static final String VALARM_END = "END:VALARM";
	private static final String VCALENDAR_END = "END:VCALENDAR";
	
	/**
	 * The visibility words written after CLASS:; getDeviceDataCV stores them as 3 and 2 in the
	 * visibility column, and populate maps those numbers back.
	 */
	private static String VISIBILITY_PUBLIC =  "PUBLIC";
	private static String VISIBILITY_PRIVATE = "PRIVATE";

	/**
	 * Column names of the events table that populate reads and getDeviceDataCV writes.
	 */
	static final private class DeviceEventsTableColumnNames
	{
		static private String _ID = "_id";
		static private String CALENDAR_ID = "calendar_id";
		static private String TITLE = "title";
		static private String DTSTART = "dtstart";
		static private String DTEND = "dtend";
		static private String VISIBILITY = "visibility";
		static private String LOCATION = "eventLocation";
		static private String DESCRIPTION = "description";
		static private String HAS_ALARM = "hasAlarm";
	}
	
	static final private class DeviceEventsAlarmsTableColumnNames 
	{

		static private String ALARM_TIME = "alarmTime";
		
	}
	
	/**
	 * Columns of a reminder row: the event it belongs to, how many minutes before the start it
	 * fires, and the method, which getRemindersCV always sets to 0.
	 */
	static final private class DeviceEventsRemindersTableColumnNames 
	{

		static private String EVENT_ID = "event_id";
		static private String MINUTES = "minutes";
		static private String METHOD = "method";
	}
	
	/**
	 * Defaults written by formatDeviceData; a parsed VERSION line replaces mVersion, while
	 * mTimeZone is never reassigned, so the TZ line always carries Z.
	 */
	private String mVersion = "1.0";
	private String mTimeZone = "Z";
	private String mTitle = null;
	/**
	 * Start and end as vCalendar date text: populate fills them as UTC "yyyyMMddTHHmmssZ", while
	 * text parsed from a server is kept as sent.
	 */
	private String mStartDate = null;
	private String mEndDate = null;
	private String mEventType = "APPOINTMENT";
	private String mVisibility = null;
	private String mLocation = null;
	private String mDescription = null;
	/**
	 * "1" marks an event with reminders; populate copies the hasAlarm integer as text, and parsing
	 * sets "1" on an AALARM line.
	 */
	private String mAlarm = null;
	/**
	 * Absolute reminder times in the same text form as mStartDate, not minute offsets;
	 * getRemindersCV turns each back into minutes before the start.
	 */
	private Vector<String> mRemindersDates =null;
	/**
	 * The last vCalendar text parsed or produced by this object.
	 */
	private String vCalendar = null;
	
	
	/**
	 * Required in order to create and populate a DeviceEvent object from the
	 * device calendar database
	 * @param calendarCursor 
	 */
	public DeviceEvent(Cursor calendarCursor) {
		// populate fetches reminders through ActivityManager's content resolver and does not use
		// its resolver argument, so null is passed.
		populate(calendarCursor,null);
	}

		 
	/**
	 * Required in order to create and populate a DeviceEvent object from a
	 * server request
	 */
	public DeviceEvent(String vCalendar){
		parseProtocolResponse(vCalendar);
	}

	/**
	 * Walks the text one property line at a time: each name runs from just after a newline up to
	 * and including the first colon, and the value runs from that colon to the next newline. BEGIN
	 * and END markers for VEVENT and VALARM are skipped, unknown names are logged, and parsing
	 * stops at END:VCALENDAR; text without that line ends when no further colon is found. Text
	 * lacking BEGIN:VCALENDAR leaves the other fields at their defaults.
	 */
	@Override
	protected void parseProtocolResponse(Object data) {
		String vCalendar = (String)data;
		this.vCalendar = vCalendar;
		//parsing vCalendar
		int colon,newline;
		final int nl_len = SERVER_NL.length();
		int name_len;
		String name,value;
		int vCalendarBeginPos = vCalendar.indexOf(VCALENDAR_BEGIN);
		if(vCalendarBeginPos!=-1)
		{
			newline = vCalendarBeginPos + VCALENDAR_BEGIN.length();
			int vCalendarLen = vCalendar.length();
			// Starts from the newline ending the BEGIN line, so the first name begins at newline +
			// nl_len; with no newline there, the loop never runs.
			newline = vCalendar.indexOf(SERVER_NL,newline);
			while(newline!=-1 && newline<=vCalendarLen)
			{
				colon = vCalendar.indexOf(':',newline);
				if(colon==-1){
					Log.i(TAG,"wrong vCalendar(colon ==-1): " + vCalendar);
					return;
				}
				// The name keeps its colon, e.g.
				// "SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:", which is why the constants
				// end in ':' and parameterised names are matched by prefix below.
				name = vCalendar.substring(newline+nl_len, colon+1);
				name_len = name.length();
				newline = vCalendar.indexOf(SERVER_NL,colon+1);
				// A line ending in '=' is a quoted-printable soft break, so the value continues
				// onto the next line; the "=\n" pairs are then removed from the value.
				while(newline!=-1 && vCalendar.charAt(newline-1)=='='){
					newline = vCalendar.indexOf(SERVER_NL,newline+1);
				}
				if(newline==-1){
					// The last line has no newline: its value runs to the end of the text.
					Log.i(TAG,"wrong vCalendar(newline == -1): " + vCalendar);
					newline = vCalendarLen;
				}
				value = vCalendar.substring(colon+1, newline).replace("=\n", "");
				if("END:".equals(name) && "VCALENDAR".equals(value))
				{
					Log.i(TAG,"vCalendar parsed");
					return;
				}
				else if(("END:".equals(name) && "VALARM".equals(value)) ||
						("END:".equals(name) && "VEVENT".equals(value)) ||
						("BEGIN:".equals(name) && "VALARM".equals(value)) ||
						("BEGIN:".equals(name) && "VEVENT".equals(value))
						)
				{
				}
				else if(VERSION.equals(name)){
					mVersion=value;
				}
				else if(SUMMARY.equals(name)){
					mTitle=value;
				}
				else if(name_len>8 && ("SUMMARY;".equals(name.substring(0, 8)))){
					// name_len>8 requires text after "SUMMARY;"; the parameters, colon included,
					// go to decodeString.
					mTitle=decodeString(value,name.substring(8));
				}
				else if(DESCRIPTION.equals(name)){
					mDescription=value;
				}
				else if(name_len>12 && ("DESCRIPTION;".equals(name.substring(0, 12)))){
					mDescription=decodeString(value,name.substring(12));
				}
				else if(LOCATION.equals(name)){
					mLocation=value;
				}
				else if(name_len>9 && ("LOCATION;".equals(name.substring(0, 9)))){
					mLocation=decodeString(value,name.substring(9));
				}
				else if(START_DATE.equals(name)){
					mStartDate=value;
				}
				else if(END_DATE.equals(name)){
					mEndDate=value;
				}
	
				else if(ALARM.equals(name)){
					// Only the text before the first ';' of an AALARM value is kept, as the single
					// reminder time; the list is rebuilt for each AALARM line.
					mAlarm="1";
					mRemindersDates = new Vector<String>();
					mRemindersDates.add(StringUtil.split(value,";")[0]);
				}
				else if(VISIBILITY.equals(name)){
					mVisibility=value;
				}
				else
				{
					Log.i(TAG,"unsupported property: " + name + " value: " + value);
				}
					
			}
		}

	}
			
	/**
	 * Reads the cursor's current row; each column named here must be present, or
	 * getColumnIndexOrThrow throws. Start and end arrive as epoch milliseconds and are stored as
	 * UTC text.
	 */
	@Override
	protected void populate(Cursor calendarCursor, ContentResolver cResolver) {
		this._id = String.valueOf(calendarCursor.getInt(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames._ID)));
		this.mTitle = calendarCursor.getString(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.TITLE));
		// The raw start in milliseconds is kept because the reminder times are computed from it.
		long eventStartData = calendarCursor.getLong(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.DTSTART));
		this.mStartDate = epochMillsToDate(eventStartData);
		this.mEndDate = epochMillsToDate(calendarCursor.getLong(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.DTEND)));
		// The visibility column is read as text and parsed as an integer; 3 gives PUBLIC, 2 gives
		// PRIVATE, and any other number leaves mVisibility null, so neither getDeviceDataCV nor
		// formatDeviceData writes a visibility.
		switch ( Integer.valueOf(calendarCursor.getString(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.VISIBILITY)))){
		case 3:
			this.mVisibility = VISIBILITY_PUBLIC;
			break;
		case 2:
			this.mVisibility = VISIBILITY_PRIVATE;
			break;
		}
		this.mLocation = calendarCursor.getString(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.LOCATION));
		this.mDescription = calendarCursor.getString(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.DESCRIPTION));
		// Only "1" loads reminders; any other value leaves mRemindersDates null.
		this.mAlarm = Integer.toString(calendarCursor.getInt(calendarCursor.getColumnIndexOrThrow(DeviceEventsTableColumnNames.HAS_ALARM)));
		if(this.mAlarm.equals("1")){
			// event has alarms
			 Cursor alarmsCursor = null;
			 mRemindersDates = new Vector<String>();
			 ActivityManager activityManager = ActivityManager.getInstance();
			 try{
				 // Selects the reminder rows whose event_id equals this event's numeric id.
				 alarmsCursor = ActivityManager.getInstance().getContentResolver().query(DeviceEventsManager.REMINDERS_CONTENT_URI, null, "event_id = " + this._id  , null, null);
				 activityManager.startManagingCursor(alarmsCursor);
				 if(alarmsCursor.moveToFirst()){
					 do{
					 int minutes = Integer.parseInt(alarmsCursor.getString(alarmsCursor.getColumnIndexOrThrow(DeviceEventsRemindersTableColumnNames.MINUTES)));
					 // Each reminder's minutes become an absolute time: with the start at 10:00
					 // UTC and 15 minutes, the stored text ends in T094500Z.
					 long reminderEpoch = eventStartData - (minutes*60*1000);
					 String reminderDate = epochMillsToDate(reminderEpoch);
					 this.mRemindersDates.add(reminderDate);
					 }while(alarmsCursor.moveToNext()==true);
				 }
				
			 }catch(Throwable t){
				 // Any failure is logged and swallowed, so mRemindersDates keeps the reminders
				 // read before it.
				 Utils.error("DeviceEvent.populate() - failed to get event's alarms" ,t);
			 }
			 finally{
				 // Whether or not reading failed, the cursor is released from activity management
				 // before it is closed.
				 if (alarmsCursor != null) 
					{
						activityManager.stopManagingCursor(alarmsCursor);
						alarmsCursor.close();
					}
			 }
			 
			
		}
		
	}	
	
	/**
	 * Returns null when there is no start, so an event without DTSTART yields no values. Null
	 * fields are left out, visibility words map back to 3 and 2 and any other word to 0, HAS_ALARM
	 * is 0 only for "0", and calendar_id is always 1.
	 */
	@Override
	public ContentValues getDeviceDataCV() {
		ContentValues CV = null;

		if(this.mStartDate==null)	return null;
		CV = new ContentValues();
		
		if(this.mTitle!=null)CV.put(DeviceEventsTableColumnNames.TITLE, this.mTitle);
		if(this.mStartDate!=null)
		{
			// dateToEpochMills yields 0 for date text it cannot read, so such a start is stored as
			// 0.
			CV.put(DeviceEventsTableColumnNames.DTSTART, dateToEpochMills(this.mStartDate));
		}
		if(this.mEndDate!=null)CV.put(DeviceEventsTableColumnNames.DTEND, dateToEpochMills(this.mEndDate));
		if(this.mAlarm!=null)
		{
			CV.put(DeviceEventsTableColumnNames.HAS_ALARM, (this.mAlarm.equals("0")?0:1));
		}
		if(this.mVisibility!=null )
		{
			if(this.mVisibility.equals(VISIBILITY_PUBLIC))
				CV.put(DeviceEventsTableColumnNames.VISIBILITY, 3);
			else if(this.mVisibility.equals(VISIBILITY_PRIVATE))
				CV.put(DeviceEventsTableColumnNames.VISIBILITY, 2);
			else CV.put(DeviceEventsTableColumnNames.VISIBILITY, 0);
		}
		if(this.mLocation!=null)CV.put(DeviceEventsTableColumnNames.LOCATION, this.mLocation);
		if(this.mDescription!=null)CV.put(DeviceEventsTableColumnNames.DESCRIPTION, this.mDescription);
		CV.put(DeviceEventsTableColumnNames.CALENDAR_ID, 1);
		return CV;
	}
	/**
	 * Builds one row per stored reminder time, or returns null when there are none. minutes =
	 * (start − reminder) / 60000 with integer division, so a start at 10:00 and a reminder at
	 * 09:45 give 15, and a reminder after the start gives a negative count.
	 */
	public ContentValues[] getRemindersCV(){
		if((this.mRemindersDates!=null) && (this.mRemindersDates.size()!=0)){
			ContentValues[] CV; 
			int numberOfReminders = this.mRemindersDates.size();
			CV = new ContentValues[numberOfReminders];
			ContentValues contentValues;
			for(int counter=0; counter<numberOfReminders;counter++){
				contentValues = new ContentValues();
				contentValues.put(DeviceEventsRemindersTableColumnNames.EVENT_ID,this._id);
				long minutes;
				 
				long startDateMilli = dateToEpochMills(this.mStartDate);
				long reminderDateMilli = dateToEpochMills(this.mRemindersDates.elementAt(counter));
				
				minutes =  ((startDateMilli-reminderDateMilli)/1000/60);
				 				 
				contentValues.put(DeviceEventsRemindersTableColumnNames.MINUTES,minutes);
				contentValues.put(DeviceEventsRemindersTableColumnNames.METHOD,0);
				CV[counter] = contentValues;
			}
			return CV;
		}else
			return null;
	}
	/**
	 * Writes a single VEVENT wrapped in a VCALENDAR, with CRLF line ends. Null fields are omitted;
	 * free-text fields go through appendEncodedField, while dates and visibility go out unchanged.
	 * One AALARM line is written per reminder time, and the result is also kept in vCalendar.
	 */
	@Override
	public Object formatDeviceData() {
		StringBuffer vCalBuff = new StringBuffer();
		vCalBuff.append(VCALENDAR_BEGIN).append(CLIENT_NL);
		appendField(vCalBuff, VERSION, mVersion);
		appendField(vCalBuff, TIME_ZONE, mTimeZone);
		vCalBuff.append(VEVENT_BEGIN).append(CLIENT_NL);
		if(mTitle!=null)		appendEncodedField(vCalBuff, SUMMARY, mTitle);
		if(mStartDate!=null)	appendField(vCalBuff, START_DATE, mStartDate);
		if(mEndDate!=null)		appendField(vCalBuff, END_DATE, mEndDate);
		if(mVisibility!=null)	appendField(vCalBuff, VISIBILITY, mVisibility);
		if(mLocation!=null)		appendEncodedField(vCalBuff, LOCATION, mLocation);
		if(mDescription!=null)	appendEncodedField(vCalBuff, DESCRIPTION, mDescription);
		// mRemindersDates is read only when mAlarm is "1"; populate and parseProtocolResponse both
		// create the list whenever they set "1".
		if(mAlarm!=null && (mAlarm.equals("1")) && (mRemindersDates.size()>0))
		{
			int numberOfAlarms = mRemindersDates.size();
			for (int position = 0; position < numberOfAlarms; position++) {
				appendField(vCalBuff, ALARM, mRemindersDates.elementAt(position));
			}
			
		}
		vCalBuff.append(VEVENT_END).append(CLIENT_NL);
		vCalBuff.append(VCALENDAR_END).append(CLIENT_NL);
		vCalendar = vCalBuff.toString();
		return vCalendar;
	}
	
    /**
     * Drops the name's trailing colon so parameters can be inserted. Text that QuotedPrintable
     * reports as needing encoding is UTF-8 encoded and then quoted-printable encoded, under the
     * parameters decodeString reads back; plain "Lunch" gives "SUMMARY:Lunch".
     */
    private void appendEncodedField(StringBuffer out, String name, String val) {
        if (val != null) {
        	out.append(name.substring(0, name.length()-1));
            if (QuotedPrintable.isRequireEncode(val)){
            	val = QuotedPrintable.encode(Utf8.encode(val));
                out.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
            }else{
                out.append(":");
            }
            out.append(val).append(CLIENT_NL);
        }
    }


	/**
	 * name already ends in ':', so the value follows it directly; a null value writes nothing.
	 */
	private void appendField(StringBuffer out, String name, String val){
		if (val != null) {
	        out.append(name).append(val).append(CLIENT_NL);
	    }
	}
	/**
	 * param is the text after "NAME;", ending in the colon. An ENCODING parameter is decoded
	 * first, then a CHARSET parameter reinterprets the result. With
	 * "ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:", the value is quoted-printable decoded,
	 * "CHARSET=UTF-8:" remains, and "UTF-8", the text between "CHARSET=" and the colon, selects
	 * Utf8.decode.
	 */
	private String decodeString(String value,String param){
		String decoded;
		int param_len = param.length();
		// 25 is the length of "ENCODING=QUOTED-PRINTABLE", and 26 also skips the following ';'; 15
		// and 16 play the same roles for "ENCODING=BASE64".
		if( param_len>25 && ("ENCODING=QUOTED-PRINTABLE".equals(param.substring(0,25)))){
			decoded = QuotedPrintable.decode(value);
			param_len-=26;
			param=param.substring(26);
		}
		else if(param_len>15 && ("ENCODING=BASE64".equals(param.substring(0,15)))){
				// The decoded Base64 bytes become a String in the platform's default charset.
				decoded = new String(Base64.decode(value));
				param_len-=16;
				param=param.substring(16);
		}
		else
			decoded = value;
		
		if(param_len>8 && ("CHARSET=".equals(param.substring(0,8)))){
			int colon = param.indexOf(':');
			String charset;
			if(colon>0)
				charset = param.substring(8,colon);
			else
				charset = param.substring(8);
			if("UTF-8".equals(charset))
				decoded = Utf8.decode(decoded);
			else
				try {
					// Other charsets re-read the default-charset bytes of the text; an unknown
					// charset name leaves the text as decoded so far.
					decoded= new String(decoded.getBytes(),charset);
				} catch (UnsupportedEncodingException e) {
				}
		}
		return decoded;
	}
	
	/**
	 * Accepts "yyyyMMddTHHmmss" with an optional trailing Z and returns 0 if there is no 'T', or
	 * no 'Z' and not exactly six digits after the 'T'. A text with the Z is UTC, as epochMillsToDate
	 * formats it; one without it is parsed in the device's default time zone.
	 */
	private long dateToEpochMills(String value){
		int indexT = value.indexOf('T');
		int indexZ = value.indexOf('Z');
		long result = 0;
		String sdate;
		
		if (indexT!= -1){
		    	if(indexZ==-1){
		    		// With no Z, the time must run to the end of the text, which means exactly six
		    		// digits after 'T'.
		    		indexZ = value.length();
		    		if(indexZ-indexT!=7){ // not 6 digit time value
		    			return result;
		    		}
		    	}
		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		    	// indexZ equals the length only when no Z was found, so a Z switches parsing to
		    	// UTC.
		    	if(indexZ != value.length())
		    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		    	Date date;
		    	// Drops the 'T' and everything from the Z on, so the date digits followed by
		    	// "093000" are what the "yyyyMMddHHmmss" pattern reads from "…T093000Z".
		    	sdate = value.substring(0, indexT) + value.substring(indexT+1, indexZ);
		    	try {
					date = sdf.parse(sdate);
					Calendar calendar = Calendar.getInstance();
			    	calendar.setTime(date);
			    	result = calendar.getTimeInMillis();
				} catch (ParseException e) {
					Log.e(TAG, "dateToEpochMills.ParseException found" + e.toString());
				}
		    	
		}
		return result;
	}
	/**
	 * Formats the instant in UTC as "yyyyMMddTHHmmssZ". Calendar months are 0-based, so 1 is
	 * added.
	 */
	private String epochMillsToDate(long mills){

        String result;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(mills);
       
        result = String.format("%04d%02d%02dT%02d%02d%02dZ",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,
        		calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));

		return result;
	}
	
	/**
	 * Converts a vCalendar recurrence rule into the RRULE form used by the
	 * calendar database.
	 */
	private String rruleVCalendarToDB(String vCalrule){
		String res;
		String rrule=vCalrule.trim();
		// interval is the repeat interval from the first token; step is the number of days per
		// period (1 daily, 7 weekly, 31 monthly) used to compute the end; week_days counts the
		// weekdays that share one period.
		int interval=0, step = 1, week_days=0;
		StringBuilder buffer = new StringBuilder("FREQ=");
		StringBuilder args = null;
		// Tokens are space-separated; the first, such as "W2", carries the frequency letter and
		// the interval.
		Scanner scanner = new Scanner(rrule);
		scanner.useDelimiter(" ");
		if (!scanner.hasNext())
			return null;
		String buf = scanner.next();
		
		RRuleNumber number;
		switch(buf.charAt(0)){
		// "D1 #5" gives interval 1, and the next token, if any, stays in buf as the end limit.
		case 'D': 
			//daily, next
		    buffer.append("DAILY;WKST=SU");
			interval = Integer.parseInt(buf.substring(1));
			if (scanner.hasNext())
				buf = scanner.next();
			else
				buf = null;
			week_days = 1;
			break;
		// Each following weekday name joins BYDAY and is counted; the first other token stays in
		// buf, which is null when only weekday names follow. "W1 MO WE #10" gives ";BYDAY=MO,WE"
		// with week_days 2.
		case 'W': //weekly
			step = 7;
			buffer.append("WEEKLY;WKST=SU");
			interval = Integer.parseInt(buf.substring(1));
			buf= null;
			while (scanner.hasNext()) {
				buf = scanner.next();
				if (isWeekDayName(buf)) {
					if (args == null)
						args = new StringBuilder(";BYDAY=");
					else
						args.append(",");
					week_days++;
					args.append(buf);
				} else
					break;
				buf = null;
			} // while
			break;
		// The second letter chooses the monthly form, and the interval starts at the third
		// character, as in "MD1 15 #0".
		case 'M': //monthly
			step = 31;
			buffer.append("MONTHLY;WKST=SU");
			interval = Integer.parseInt(buf.substring(2));
			switch(buf.charAt(1)){
			// Each day number joins BYMONTHDAY; getNumber drops any '+' or '-' sign, and the first
			// token that is not a number stays in buf.
			case 'D': // day in the month
				buf= null;
				while (scanner.hasNext()) {
					buf = scanner.next();
					number = getNumber(buf);
					if (number == null)
						break;
					if (args == null)
						args = new StringBuilder(";BYMONTHDAY=");
					else
						args.append(",");
					args.append(number.Number);
					buf = null;
				}
				break;
			// "MP1 1+ MO" gives ";BYDAY=1MO"; if the number or the weekday is missing, the token
			// read last stays in buf.
			case 'P': // day of week
				if (scanner.hasNext()) buf = scanner.next(); else {buf = null; break;}
				number = getNumber(buf);
				if((number==null)||(!scanner.hasNext()))
					break;
				buf = scanner.next();
				if (isWeekDayName(buf)) {
					args = new StringBuilder(";BYDAY=");
					args.append(number.Number);
					args.append(buf);
					if (scanner.hasNext())
						buf = scanner.next();
					else
						buf = null;
				}
				break;
			default: return null;
			}//switch
			break;
		// Yearly rules add INTERVAL here and return from inside the inner switch, so they never
		// reach the shared end handling below.
		case 'Y': //yearly
			buffer.append("YEARLY;WKST=SU");
			interval = Integer.parseInt(buf.substring(2));
			if (interval > 1) {
				buffer.append(";INTERVAL=");
				buffer.append(interval);
			}
			switch(buf.charAt(1)){
			case 'D': // day in the year
			case 'M':
			    // The last token is the limit: "#n" sets UNTIL to the start year plus interval ×
			    // n, followed by the start's month and day, while a token with 'T' at index 8
			    // contributes its first eight characters.
			    if (scanner.hasNext()) {
					do {
						buf = scanner.next();
					} while (scanner.hasNext());
					//parse rule limit setting
					if (buf.charAt(0)=='#') {
						int cnt = Integer.parseInt(buf.substring(1));
						int year = Integer.parseInt(mStartDate.substring(0,4));
						year+=interval*cnt;
						buffer.append(";UNTIL=");
						buffer.append(year);
						buffer.append(mStartDate.substring(4,8));
					}else if((buf.length()>9) && (buf.charAt(8)=='T')){
						buffer.append(";UNTIL=");
						buffer.append(buf.substring(0, 8));
					}
			    }
				res = buffer.toString();
				Log.d("ruleVCalendarToDB",res);
				return res;
			default: return null;
			}//switch
		// Any other first letter adds no frequency name after "FREQ=".
		default: break;
		}//switch
		
		// buf holds the first token not consumed above; the rule's last token is the limit, either
		// "#count" or a date-time.
		if (buf!=null) {
			while(scanner.hasNext()) buf = scanner.next();
			//parse rule limit setting
			if (buf.charAt(0)=='#') {
				int cnt = Integer.parseInt(buf.substring(1));
				int month;
				switch(step){
				case 1:
				case 7:
					try{
						Date date = new SimpleDateFormat("yyyyMMdd").parse(mStartDate.substring(0,8));
					    Calendar cal = Calendar.getInstance();
					    // The end is the start day plus (cnt − 1) occurrences, at step × interval
					    // days per period spread over week_days days: daily "#5" adds 4 days, and
					    // "W1 MO WE #10" adds 7 × 9 / 2 = 31.5 days in milliseconds.
					    cal.setTimeInMillis(date.getTime()+(long)(86400000)*step*interval*(cnt-1)/week_days);
						buffer.append(";UNTIL=");
						// The day printed is one more than the computed calendar day.
						buffer.append(String.format("%04d%02d%02d",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH)+1));
					}
					catch(ParseException e){}
					break;
				case 31: //month
					// Months are counted from year 0, so adding interval × cnt carries into the
					// year: start month 11 plus 3 months prints month 2 of the following year,
					// followed by the start's day number.
					month = Integer.parseInt(mStartDate.substring(0,4))*12+Integer.parseInt(mStartDate.substring(4,6))-1;
					month+=interval*cnt;					
					buffer.append(";UNTIL=");
					buffer.append(String.format("%04d%02d",month/12,month%12+1));
					buffer.append(Integer.parseInt(mStartDate.substring(6,8)));
					break;
				}
			}else if((buf.length()>9) && (buf.charAt(8)=='T')){
			  buffer.append(";UNTIL=");
			  buffer.append(buf.substring(0, 8));
			}
		}
		
		if (interval > 1) {
			buffer.append(";INTERVAL=");
			buffer.append(interval);
		}
		// The BYDAY or BYMONTHDAY list goes last, after UNTIL and INTERVAL.
		if (args != null) {
			buffer.append(args);
		}
		res = buffer.toString();
		Log.d("ruleVCalendarToDB",res);
		return res;
	}
	
	/**
	 * Only the two-letter upper-case weekday codes match.
	 */
	private boolean isWeekDayName(String buf){
		return "MO".equals(buf) || "TU".equals(buf)
        || "WE".equals(buf) || "TH".equals(buf)
        || "FR".equals(buf) || "SA".equals(buf)
        || "SU".equals(buf);
	}
	/**
	 * Parses an unsigned decimal with an optional trailing '+' or '-', which is returned
	 * separately. "2-" gives 2 with sign '-', any other non-digit, as in "MO", gives null, and a
	 * bare sign gives 0.
	 */
	private RRuleNumber getNumber(String str){
		char sign = ' ';
		int res=0;
		int length = str.length();
		int i;
		char ch;
		char lastch = str.charAt(length-1);
		if ('-' == lastch || '+' == lastch) {
			length--;
			sign = lastch;
			str = str.substring(0,length);
		}
		i = 0;
		while (i < length) {
			ch = str.charAt(i);
			if ('0'> ch || '9'<ch)
			{
				return null;
			}
			res = res*10 + ch - '0';
			i++;
		}
		return new RRuleNumber(res,sign);
	}

	/**
	 * Holds the value and trailing sign returned by getNumber; a number without a sign carries '
	 * '.
	 */
	private final class RRuleNumber {
		RRuleNumber(int n, char sign) {
			Number = n;
			Sign = sign;
		}

		final int Number;
		final char Sign;
	}
	/**
	 * Converts a database RRULE string into a vCalendar recurrence rule.
	 */
	private String rruleDBToVCalendar(String dbrule){
		if (dbrule == null)
			return null;
		// substring(5) skips "FREQ=", leaving ';'-separated parts such as
		// "WEEKLY;INTERVAL=2;BYDAY=MO,WE".
		Scanner scanner = new Scanner(dbrule.substring(5));
		scanner.useDelimiter(";");
		String obj;
		int eq;
		String key, val, days=null, until=null;
		int interval = 1;
		char freq=0;
		char rule_type=0;
		int week_days = 1;
		while(scanner.hasNext()){
			obj = scanner.next();
			// Bare frequency words set freq; every other part is read as key=value, and parts with
			// no '=' after their first character are ignored.
			if ("DAILY".equals(obj))
				freq = 'D';
			else if ("WEEKLY".equals(obj))
				freq = 'W';
			else if ("MONTHLY".equals(obj))
				freq = 'M';
			else if ("YEARLY".equals(obj))
				freq = 'Y';
			else {
				eq = obj.indexOf('=');
				if (eq > 0){
				   key = obj.substring(0,eq);
				   val = obj.substring(eq+1);
				   if ("INTERVAL".equals(key))
					interval = Integer.parseInt(val);
				   else if("UNTIL".equals(key))
					until = val;
				   else if("BYDAY".equals(key)){
					// A monthly BYDAY such as "1MO" is split before its last two characters into
					// "1+ MO"; this needs freq to be set already, that is, FREQ must come before
					// BYDAY.
					if (freq == 'M') {
						eq = val.length()-2;
						days = val.substring(0,eq);
						days+= "+ ";
						days+= val.substring(eq);
					} else {	
					  // Other BYDAY lists become space-separated and are counted in week_days, so
					  // "MO,WE" gives "MO WE" and 2.
					  Scanner w_scan = new Scanner(val);
					  w_scan.useDelimiter(",");
					  week_days=0;
					  if (w_scan.hasNext()){
						days = w_scan.next();
						week_days++;
						while(w_scan.hasNext()) {
							days+=' ';
							days+=w_scan.next();
							week_days++;
						}
					  }
					}
				   } else if("BYMONTHDAY".equals(key)) {
					// BYMONTHDAY is copied unchanged and marks the monthly rule as day-of-month.
					rule_type = 'D';
					days = val;
				   }
				}
			}
		}

		StringBuilder buffer = new StringBuilder();
		// The letters mirror rruleVCalendarToDB: "D", "W", "MD" or "MP" (the default when no
		// BYMONTHDAY was seen), and "YD" for yearly; a rule without a known frequency gives null.
		switch(freq){
			case 'D': //daily
			case 'W': //weekly
				buffer.append(freq);
				break;
			case 'M': //month
				buffer.append(freq);
				if (rule_type == 0)
					rule_type = 'P';
				buffer.append(rule_type);
				break;
			case 'Y':
				buffer.append("YD");
				break;
		default: return null;
		}
		// An INTERVAL below 1, or none, is written as 1.
		if (interval < 1)
			interval = 1;
		buffer.append(interval);
		if (days != null) {
			buffer.append(' ');
			buffer.append(days);
		}
		if (until != null){
			int cnt=0;
			int start_year,start_month;
			int step = 1;
			// Occurrences up to UNTIL become " #count". Weekly sets step 7 and falls through into
			// the daily case: days from start to UNTIL × week_days / (step × interval) + 1, so
			// weekly "MO,WE" with UNTIL 14 days after the start gives 14 × 2 / 7 + 1 = 5.
			switch (freq) {
			case 'W': step = 7; //weekly
			case 'D': //daily
				try{
				  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				  Date start_date = sdf.parse(mStartDate.substring(0,8));
				  cnt = (int)((sdf.parse(until).getTime()-start_date.getTime())*week_days/((long)(86400000)*step*interval))+1;
				}
				catch(ParseException e){}
				break;
			// Monthly and yearly counts are the whole periods between start and UNTIL divided by
			// interval, with no 1 added.
			case 'M'://month
				start_month=Integer.parseInt(mStartDate.substring(0,4))*12+Integer.parseInt(mStartDate.substring(4,6));
				cnt = ((Integer.parseInt(until.substring(0,4))*12 + Integer.parseInt(until.substring(4,6))-start_month)/interval);
			  	break;
			case 'Y': //year
				start_year=Integer.parseInt(mStartDate.substring(0,4));
				cnt = (Integer.parseInt(until.substring(0,4)) - start_year)/interval;
				break;
			}
			// A count of 0 or less, including one left at 0 because a date failed to parse, writes
			// no limit.
			if(cnt>0)
			{
				buffer.append(" #");
				buffer.append(cnt);
			}
		}
		String rule = buffer.toString();
		Log.d("rruleDBToVCalendar",rule);
		return rule;
	}
}
