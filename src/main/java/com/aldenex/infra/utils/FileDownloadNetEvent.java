package com.aldenex.infra.utils;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.MediaFile;
import com.aldenex.infra.gui.GuiManager;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.logic.Gateway;
import com.aldenex.turkcellbackuprestore.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** this is class that represents network event for the media files transfer protocol on GET method*/

public class FileDownloadNetEvent extends NetEvent
{
	/** the media file object for reference*/
	MediaFile m_mediaFile  = null;
	
	/** total number of pictures*/
	private int m_numOfFiles = -1;
	
	/** current file index*/
	private int m_fileIndex = -1;
	
	

	/**
	  * constructor 
	  * @param url - the url address
	  */
	public FileDownloadNetEvent(String url)
	{
		super(url, null, null);
	}
	
	/**
	  * constructor 
	  * @param url - the url address
	  */
	public FileDownloadNetEvent(String url, MediaFile mediaFile, int numOfFiles, int fileIndex, Object additionalData)
	{
		super(url, null, additionalData);
		m_mediaFile = mediaFile;
		m_numOfFiles = numOfFiles;
		m_fileIndex = fileIndex;
	}	
	
	/**
	  * send the request to the server and handle the send action
	  * @return true if the send succeeded else false
	  */
	boolean doSend() throws Throwable
	{	
		return super.doSend();
	}

	/**
	* receive the response from the server
	* @return true if operation completed successfully else false
	 */
	boolean doReceive() 
	{
		return recieveHelpContent();
	}
	
	/**
	 * download help content and store it temporarily.
	 * @return - if download was successfully completed return true, else false.
	 */
	private boolean recieveHelpContent()
	{
		boolean err = true;
		
		InputStream in = null;
		try
		{
			int contentLength = m_connection.getContentLength();
			if (contentLength < 0)
			{
				throw new IOException("Invalid content length: " + contentLength);
			}
			int bytesRead = 0;
			in = m_connection.getInputStream();
			ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(contentLength, 8192));
			byte[] chunk = new byte[8192];
		        			
			// never trust input streams, always be sure we got all the data
			while (bytesRead < contentLength)
			{
                                int read = in.read(chunk, 0, Math.min(chunk.length, contentLength - bytesRead));
                                if (read < 0)
                                    break;
				received.write(chunk, 0, read);
				bytesRead += read;
			}
			if (bytesRead < contentLength)
			{
				throw new IOException("Connection closed after " + bytesRead + " of " + contentLength + " bytes");
			}
			m_dataRecieved = new byte[contentLength];
			System.arraycopy(received.toByteArray(), 0, m_dataRecieved, 0, bytesRead);
					
			// See if there is more message than we think
			int trailing = in.read();
			if (trailing > 0)
			{
			        Utils.error("FileDownloadNetEvent.doReceive() got message longer than allowed !!!");
			        Gateway.handleError();
			}
			else
			{
				err = false;
			}
		}
		catch(Throwable t)
		{
			Utils.error("FileDownloadNetEvent.doReceive() - failed to get data from: (" + m_url + ")" , t);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Utils.error("FileDownloadNetEvent.doReceive() -  error on closing stream.", e);
				}
			}
		}
		
		return !err;
	}
	
	
	/**
	  * handle response
	  */
	boolean handleResponse()
	{
		boolean bRetVal = true;
		if(m_dataRecieved == null)
		{
			Utils.error("FileDownloadNetEvent.handleResponse() - no data recieved");
			bRetVal = Gateway.handleError();
		}
		else
		{
			String contentType = getHeader("Content-Type");
			if (contentType != null && contentType.toLowerCase().startsWith("text/xml"))
			{
				bRetVal = super.handleResponse();
			}
			else if(m_mediaFile == null) 
			{	//display the help content
				String helpText = null;
				try {
					helpText = new String(m_dataRecieved, ActivityManager.APP_GUI_PARAMS.HELP_ENCODING).replace("\r", "");
				}
				catch (Throwable e) {
					helpText = new String(m_dataRecieved);					
				}
										
				GuiManager.displayScreen(GuiManager.SCREENS.HELP, helpText);
			}
			else
			{	// file blob to store on the device
				File file = createFileToSave();
				try
				{
					FileOutputStream out = new FileOutputStream(file);
					try
					{
						out.write(m_dataRecieved);
					}
					finally
					{
						out.close();
					}
				}
				catch (Throwable t)
				{
					Utils.error("FileDownloadNetEvent.handleResponse() - failed to save the file", t);
					AppLogic.s_notTransferedFiles.addElement(m_mediaFile.getFileName());
					if (file != null)
					{
						file.delete();
					}
				}
				//indicate to user that downloading finished
				if (m_fileIndex == m_numOfFiles - 1)
				{
					if (AppLogic.s_notTransferedFiles.size() == 0)
					{
						ActivityManager activityManager = ActivityManager.getInstance();
						GuiManager.displayDialog(activityManager.getString(R.string.filesTransferScreen_dialog_title), 
							activityManager.getString(R.string.filesTransferScreen_dialog_downloadingCompleted), null);
					}
					else
					{
						GuiManager.displayDialog(null, 
							ActivityManager.getInstance().getString(R.string.filesTransferScreen_dialog_downloadingNotCompleted), 
							null, 
							GuiManager.SCREENS.NOT_TRANSFERED_FILES, 
							null);
					}			
				}
			}
		}
		return bRetVal;
	}
	
	/**
	 * Create the file to store received downloaded file. Change the name of the file any time there is 
	 * file name conflict.
	 * @return - The file to store received downloaded file.
	 */
	private File createFileToSave() 
	{
		String pathToSaveFile = null;
		File file = null;
		
		try 
		{
			pathToSaveFile = (String) m_additionalData;
			file =  Utils.openFileConnection(pathToSaveFile, false);
			
			// in case the same file name exists, change file name by adding (#) index
			int i = 1;
			while (file.exists()) 
			{
				pathToSaveFile =  new StringBuffer(pathToSaveFile).insert( pathToSaveFile.lastIndexOf('.'), 
						new StringBuffer().append("(").append(i++).append(")")) .toString();
				file = Utils.openFileConnection(pathToSaveFile, false);
			}
			
			m_additionalData = pathToSaveFile;
			// try to create the file
			boolean isCreated = file.createNewFile();
			if (isCreated == false) 
			{
				file = null;
				Utils.debug("Could not created file - " + pathToSaveFile);			
			}
			else
			{
				Utils.debug("File created - " + pathToSaveFile);
			}
		}
		catch (Throwable t) 
		{
			file = null;
			Utils.debug("Could not created file - " + pathToSaveFile);			
		}
		return file;
	}
	
	
	/**
	 * Delete the downloaded file if it exists.
	 */
	private void deleteUncompletedDownloadedFile()
	{
		try 
		{
			File fileToCheck = Utils.openFileConnection((String) m_additionalData, false);
			if (fileToCheck.exists()) 
			{
		        fileToCheck.delete();
			}
		} catch (Throwable t) 
		{
			Utils.error("FileDownloadNetEvent.deleteUncompleDownloadedFile() - unable to delete file ", t);
		}
	}
	
	/**
	 * Free resources.
	 */
	void kill()
	{
		super.kill();
		if (m_mediaFile != null)
		{
			//delete uncompletedDownloadedFile
			deleteUncompletedDownloadedFile();
		}
	}
	
	/**
	 * send fired on timeout.
	 */
	protected void doTimeout()
	{
		//notify to user
		if (m_dataRecieved != null)
		{
			Utils.debug("FileDownloadTimeoutTask.run() Timeout is not needed - data recieved");
			return;
		}
		
		AppLogic.s_notTransferedFiles.addElement(m_mediaFile.getFileName());
		deleteUncompletedDownloadedFile();
		
		b_isDisabled = true;
		
		Utils.error("FileDownload - Http Connection Timeout!");
		
		ActivityManager.APP_LOGIC.storeAppData();
		
		//indicate to user that downloading finished
		if (m_fileIndex == m_numOfFiles - 1)
		{
			GuiManager.displayDialog(null, 
				ActivityManager.getInstance().getString(R.string.filesTransferScreen_dialog_downloadingNotCompleted), 
				null, 
				GuiManager.SCREENS.NOT_TRANSFERED_FILES, 
				null);
		}
	}

}
