/*
 * Describes one media file or folder entry by server id, name, path, size and mode, and caches its
 * thumbnail, modification time and handling flags. Mode constants map to fixed English type names
 * and to translated labels, and a mode string maps back by its first letter. Ordering reads the
 * app-wide SORTING_METHOD on every comparison and sorts by name or modification time, ascending or
 * descending. Changing that setting therefore changes the results of later sorts.
 */
package com.aldenex.infra.data;

import android.graphics.Bitmap;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Comparable calls compareTo(Object), which hands on to the compareTo(Comparable) overload that
 * holds the ordering.
 */
public class MediaFile implements Comparable 
{	
	private String m_fileServerId = null;
	private String m_fileName = null;
	private String m_path = null;
	private long m_size = 0;
	private byte m_mode = 0;	
	private Bitmap m_thumb = null;		//Thumbnail icon of the file
	private long m_lastModTime = -1;
	/**
	 * Set by callers to record whether details and thumbnail were already processed and whether
	 * the entry is disabled; nothing here reads them.
	 */
	private boolean b_detailsHandled = false, b_thumbHandled = false, b_isDisabled = false;			
	
	public static final class MODE
	{		
		public static final byte NONE = 0, 
							 	 IMAGE = 1, 
							 	 AUDIO = 2, 
							 	 VIDEO = 3,
							 	 FOLDER = 4,
							 	 FOLDER_BACK	= 5;
	}			
	
	public MediaFile(String fileServerId, String fileName, String path, long size, byte mode)
	{		
		m_fileServerId = fileServerId;
		m_fileName = fileName;
		m_path = path;
		m_size = size;
		m_mode = mode;		
	}
	
	public String getFileServerId() 
	{
		return m_fileServerId;
	}
	
	public String getFileName() 
	{
		return m_fileName;
	}
	
	public String getPath() 
	{
		return m_path;
	}
	
	public void setSize(long size) 
	{
		m_size = size;
	}
	
	public long getSize() 
	{
		return m_size;
	}
	
	public int getSizeInKB()
	{
		// Integer division rounds down and 0 is raised to 1, so a small file never shows as 0 KB:
		// 500 bytes gives 1, and 2047 also gives 1.
		int sizeInKB = (int)(m_size / 1024);
		if( sizeInKB == 0 )
			sizeInKB = 1;
		return sizeInKB;
	}
	
	public byte getMode() 
	{
		return m_mode;
	}
	
	/**
	 * Returns null for NONE, FOLDER, FOLDER_BACK and any unknown mode.
	 */
	public static String getFileModeForLogicUse(byte fileMode)
	{
		String fileModeStr = null;
		switch( fileMode )
		{
			case MODE.IMAGE:
				fileModeStr = "Image";
				break;
			case MODE.AUDIO: 
				fileModeStr = "Audio";
				break;
			case MODE.VIDEO: 
				fileModeStr = "Video";
				break;
		}
		
		return fileModeStr;
	}
	
	public String getFileModeForLogicUse()
	{
		return getFileModeForLogicUse(m_mode);			
	}
	
	/**
	 * Returns null for the same modes as getFileModeForLogicUse; the others go through translation
	 * keys.
	 */
	public static String getFileModeForGUIUse(byte fileMode)
	{
		String fileModeStr = null;
		switch( fileMode )
		{
			case MODE.IMAGE:
				fileModeStr = Utils.translate("file.mode.image");
				break;
			case MODE.AUDIO: 
				fileModeStr = Utils.translate("file.mode.audio");
				break;
			case MODE.VIDEO: 
				fileModeStr = Utils.translate("file.mode.video");
				break;
		}
		
		return fileModeStr;
	}
	
	public String getFileModeForGUIUse()
	{
		return getFileModeForGUIUse(m_mode);
	}
	
	public static byte getFileMode(String modeString)
	{
		byte mode = MODE.NONE;
		// Only the first character counts, in either case, so "image" and "Img" both give IMAGE;
		// an empty string throws StringIndexOutOfBoundsException.
		char c = modeString.charAt(0);
		switch( c )
		{
			case 'I' : case 'i' : 
				mode = MODE.IMAGE;
				break;
			case 'A' : case 'a' : 
				mode = MODE.AUDIO;
				break;
			case 'V' : case 'v' :
				mode = MODE.VIDEO;
				break;			
		}
		return mode;
	}
	
	public void setThumb(Bitmap thumb) {  m_thumb =  thumb; }
	public Bitmap getThumb() { return  m_thumb ;  }	
	
	/**
	 * Replaces each space with %20, scanning from the end so insertions never shift characters
	 * still to be checked; "a b c" becomes "a%20b%20c".
	 */
	public String getFileNameForURL()
	{
		if( m_fileName.indexOf(' ') != -1 )
		{
			StringBuffer fileNameSB = new StringBuffer(m_fileName);
			for( int i=fileNameSB.length()-1; i>=0; i-- )
			{
				if( fileNameSB.charAt(i) == ' ' )
				{
					fileNameSB.deleteCharAt(i);
					fileNameSB.insert(i, "%20");
				}
			}		
			return fileNameSB.toString();
		}
		else
			return m_fileName;
		
	}
	
	public void setDetailsHandled(boolean detailsHandled) { b_detailsHandled = detailsHandled; }
	public void setThumbHandled(boolean thumbHandled) {  b_thumbHandled = thumbHandled; }
	public boolean wereDetailsHandled() { return b_detailsHandled; }
	public boolean wasThumbHandled() {  return b_thumbHandled; }
	public void setIsDisabled(boolean isDisabled) { b_isDisabled = isDisabled; }
	public boolean isDisabled() { return b_isDisabled; }
	
	public long getLastModTime() {
		// -1 means not yet read; a failed open returns 0 without caching, so the next call tries
		// again.
		if(m_lastModTime == -1){ //we try to get it:
			try{
				File fc = Utils.openFileConnection(m_path, false);
				m_lastModTime = fc.lastModified();
			}catch (IOException ignore) {return 0;}
		}
		return m_lastModTime;
	}
	public int compareTo(Object o) 
	{		
		return compareTo((Comparable) o);
	}
	
	/**
	 * Returns only -1, 0 or 1, and an unknown sorting method makes every pair equal. Name order is
	 * case-sensitive String order: "apple" vs "banana" gives -1 in case 1 and 1 in case 2.
	 */
	public int compareTo(Comparable o) {
		int ret = 0;
		// Throws ClassCastException if o is not a MediaFile.
		MediaFile mf2 = (MediaFile)o;
		
		switch(ActivityManager.APP_GUI_PARAMS.SORTING_METHOD){
		case 1: //name ASC
			String s1 = getFileName();
			String s2 = mf2.getFileName();
			int tmpRet = s1.compareTo(s2);
			if(tmpRet != 0){
				ret = (tmpRet<0)?-1:1;  
			}
			break;
		case 2: //name DSC
			s1 = getFileName();
			s2 = mf2.getFileName();
			tmpRet = s1.compareTo(s2);
			if(tmpRet != 0){
				ret = (tmpRet<0)?1:-1;
			}
			break;
		case 3: //date ASC
			long l1 = getLastModTime();
			long l2 = mf2.getLastModTime();			
			if(l1 != l2) //if equal we won't change the ret=0
				ret = (l1<l2?-1:1);			
			break;
		case 4: //date DSC
			l1 = getLastModTime();
			l2 = mf2.getLastModTime();
			if(l1 != l2) //if equal we won't change the ret=0
				ret = (l1<l2?1:-1);					
			break;
		default:
			break;
		}
		
		
		return ret;
	}
}
