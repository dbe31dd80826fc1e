package com.aldenex.infra.utils;

import com.aldenex.infra.logic.Gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

/** this is class that represents network event for the basic protocol (like the VAS protocol) POST method  */
public class NetEvent
{
	/** the boundary separating the parts of a multipart message */
	private static String s_boundary = "HTTPMultiPartTest";
	/** the network event's unique identification */
	String m_uid = null;
	/** the connection url */
	String m_url = null;
	/** the data to send */
	byte[] m_dataToSend = null;
	/** the http connection opened for this event */
	HttpURLConnection m_connection = null;
	/** the data that was recieved */
	byte[] m_dataRecieved = null;
	/** saving of the additional data used in the different events (for example module object memory */
	protected Object m_additionalData = null;
	/** flag - if connection for ths event should be killed */
	protected boolean b_isDisabled = false;

	/**
	  * constructor 
	  * @param url - the url address
	  * @param data - the data to send
	  */
        public NetEvent(String url, byte[] data, Object additionalData)
        {
        	m_uid = Network.generateUID();
        	m_url = url;
        	m_dataToSend = data;
        	m_additionalData = additionalData;
        }

        final HttpURLConnection openConnection() throws IOException
        {
        	URL url = new URL(m_url);
    	    m_connection = (HttpURLConnection) url.openConnection();
       	    Utils.debug("Http (" + (m_dataToSend == null ? "GET" : "POST") + ") Connection is open for url: " + m_url);	    
           
       	    return m_connection;
       	}

	/**
	  * send the request to the server and handle the send action
	  * @return true if the send succeeded else false
	  */
        boolean doSend() throws Throwable
        {
        	OutputStream out = null;
        	boolean bRetVal = true;
        	if(b_isDisabled)
        	{
        		bRetVal = false;
        	}
        	else
        	{
			try
			{
				// If Post is needed, then open the output stream and write data to the connection
				if(m_dataToSend == null)
					m_connection.setRequestMethod("GET");
				else
				{
				    m_connection.setRequestMethod("POST");
				    m_connection.setDoOutput(true);
				    m_connection.setRequestProperty("Content-Length", String.valueOf(m_dataToSend.length));
				    m_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				    m_connection.setRequestProperty("Connection", "Keep-Alive");
				    out = m_connection.getOutputStream();
				    out.write(m_dataToSend);
				    out.flush(); 
				    Utils.debug("NetEvent.doSend() size: " + m_dataToSend.length + " bytes.");
				}
			}
			catch(Throwable t)
			{
				Utils.error("NetEvent.doSend() throws exception: " , t);
				throw t;
			}
			finally
			{
				// Close the output stream
				if(out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						Utils.error("NetEvent.doSend() finally clause throws exception: " , e);
					}
				}
			}
        	}
			return bRetVal;
        }

	/**
	 * receive the response from the server
	 * @return true if operation completed successfully else false
	 */
        boolean doReceive()
        {
        	boolean err = true;
        	
        	if (!b_isDisabled)
        	{
        		InputStream in = null;
        		
				try
				{
					in = m_connection.getInputStream();
					
					// Arrange for an output stream to receive the data from the connection
					int bytesRead = 0;
					Utils.debug("NetEvent.doReceive() data length is: (" + m_connection.getContentLength() + ").");
					
					// never trust input streams, be sure that we got all the data
					while (bytesRead < Network.s_buffer.length)
					{
			            int read = in.read(Network.s_buffer, bytesRead, Network.s_buffer.length - bytesRead);
			            if (read < 0)
			            {
			            	break;
			            }
						bytesRead += read;
					}
						
					// See if there is more message than we think
					int trailing = in.read();
					if (trailing > 0)
					{
					    Gateway.handleError();
					}
					else
					{
					    if (bytesRead > 0)
					    {
					        // Got a message successfully copy it
					        m_dataRecieved = new byte[bytesRead];
					        System.arraycopy(Network.s_buffer, 0, m_dataRecieved, 0, bytesRead);
					    }
					    err = false;
					}		
				}
				catch(Throwable t)
				{
					Utils.error("NetEvent.doReceive() failed to get data from: (" + m_url + ")" , t);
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
							Utils.error("NetEvent.doReceive() error on closing stream.", e);
						}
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
		// notify engine 
		return Gateway.handleResponse(m_dataRecieved, m_additionalData);
	}
		      
	/**
	  * kill the event
	  */
	void kill()
	{
		// disconnect from the network data send via HTTP
		if(m_connection != null)
		{
			m_connection.disconnect();
			m_connection = null;
		}
		// indicate the event is disabled
		b_isDisabled = true;
	}
	
    /**
     * Get the end of every file String.
     * @return - The end of every file String.
     */
    protected String getEndBoundry() 
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(LINE_SEP).append("--").append(s_boundary).append("--").append(LINE_SEP);
    	return sb.toString();
    }
    
    private final static String LINE_SEP = "\r\n";
    
    /**
     * Get the begining of the file String.
     * @param fileName - the name of the file
     * @param fileContentType - the content type of the file
     * @return The begining file string
     */
    protected String getFileStartBoundry(String fileName, String fileContentType) 
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("--").append(s_boundary).append(LINE_SEP);
    	sb.append("Content-Disposition: file; name=\"File\"; ").append("filename=\"").append(fileName).append("\"").append(LINE_SEP);
    	sb.append("Content-Type: ").append(fileContentType).append(LINE_SEP).append(LINE_SEP);
    	return sb.toString();
    }
    
    /**
     * Start the HASH
     * @return a String hash.
     */
    protected String getHashStartBoundry() 
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("--").append(s_boundary).append(LINE_SEP);
    	sb.append("Content-Disposition: form-data; name=\"Hash\"; ").append(LINE_SEP).append(LINE_SEP); // must with no File name and no Content type
    	return sb.toString();
    }

   /**
    * Get the multipart content type
    * @return - The content type for the multipart header
    */
   protected String getMultipartContentType() 
   {
	   StringBuffer sb = new StringBuffer("multipart/form-data; boundary=");
	   sb.append(s_boundary);
	   return sb.toString();
   }

   /**
    * Pack the request for multipart transport message
    * @param fileName - the name of the file to send
    * @param fileContentType - the content type of the file to send
    * @param fileData - the file data buffer
    */
   protected void doSendMultipart(String fileName, String fileContentType, byte[] fileData, boolean mediaFileLast) throws IOException
   {
	   OutputStream out = null;

	   try
	   {
		   // If Post is needed, then open the output stream and write data to the connection
		   m_connection.setRequestMethod("POST");
		   m_connection.setDoOutput(true);
		   	
		   m_connection.setRequestProperty("Content-Type", getMultipartContentType());
		   	
	       out = m_connection.getOutputStream();
		   
		   // the hash part follows, so the file part never ends the message
		   getMultipartFileMessage(out,  fileName,  fileContentType,  fileData, false);
		   
		   int minimumlen = 1024;
		   byte[] tmp = new byte[Math.min(minimumlen, fileData.length)];
		   System.arraycopy(fileData, 0, tmp, 0, tmp.length);
	
		   String hash = MD5.getHashString(tmp);
		   
		   getMultipartHashMessage(out, hash.getBytes());
	   	
		   out.flush(); 
	   }
	   catch (IOException e)
	   {
		   Utils.error("NetEvent.doSendMultipart() throws exception: " , e);
		   throw e;
	   }
	   finally
	   {
		   // Close the output stream
		   if(out != null)
		   {
			   try
			   {
				   out.close();
			   }
			   catch (IOException e)
			   {
			   }
		   }
	   }
   }


   /**
     * Get the file message
     * @param out - the stream to write the file message
     * @param fileName - the name of the file
     * @param fileContentType - the content type of the file
     * @param fileData - the data of the file
     */
   protected void getMultipartFileMessage(OutputStream out, String fileName, String fileContentType, byte[] fileData, boolean mediaFileLast) throws IOException
   {
	   try 
	   {
		   out.write(getFileStartBoundry(fileName, fileContentType).getBytes());
		   out.write(fileData);
		   if(mediaFileLast)
		   {
			   out.write(getEndBoundry().getBytes());
		   }
		   else
		   {
			   out.write(LINE_SEP.getBytes());			   
		   }
	   } 
	   catch (IOException e) 
	   {
		   // the message would go out incomplete
		   throw e;
	   }
   }

   /**
    * Get the hash message
    * @param out - the stream to write the hash string
    * @param hashData - the data of the hash string
    */
   protected void getMultipartHashMessage(OutputStream out, byte[] hashData) throws IOException
   {
	   try 
	   {
           out.write(getHashStartBoundry().getBytes());
           out.write(hashData);
           out.write(getEndBoundry().getBytes());
       } 
	   catch (IOException e) 
	   {
           // the message would go out incomplete
           throw e;
       }
   }

   
/**
 * a timer task class for netEvent objects 
 *
 */
public class NetEventTimeoutTask extends TimerTask
{
	/** network event */
	private NetEvent m_netEvent = null;
	
	/**
	 * constructor
	 * @param netEvent - the network event
	 */
	NetEventTimeoutTask(NetEvent netEvent)
	{
		m_netEvent = netEvent;
	}
	
	/**
	 * task execution
	 */
	public void run()
	{
		m_netEvent.doTimeout();
	}
}
	   
	/* get header field
	 * @param key
	 * @return the header field
	 */
	String getHeader(String key)
	{
		String headerVal = null;
		
		try
		{
			headerVal = m_connection.getHeaderField(key);
		}
		catch (Throwable t)
		{
		}
		return headerVal;
	}
	
	/** 
	 * get the string representation
	 * @return string representation of the net event object
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("URL: (").append(m_url).append(").");
		
		return sb.toString();
	}
	
	/**
	 * triggered when the timer expires.
	 */
	protected void doTimeout() 
	{	
	}

	
	/**
	 * Get the uid of the object
	 * @return - The uid string
	 */
	public final String uid()
	{
		if(m_uid == null)
		{
			m_uid = Network.generateUID();
		}
		return m_uid;
	}
}
