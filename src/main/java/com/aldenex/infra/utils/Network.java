package com.aldenex.infra.utils;

import android.util.Log;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.logic.Gateway;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.Vector;

/**
 * this is class that holds the network queue, and is responsible to set a connection for each event
 *
 */
public class Network extends Thread
{
	
	/** the network queue */
	private static final Vector<NetEvent> s_queue = new Vector<NetEvent>();
	/** number of low priority items kept at the end of the queue */
	private static int m_numOfLowPriorityItems = 0;
	
	/** the connection */
	private static volatile HttpURLConnection s_con = null;
	/** indication to sustain or kill the thread */
	private static boolean s_bSustainThread = false;
	/** indication for the killing of the connection */
	private static boolean s_bConnectionKilled = false;
	/** the current event */
	private static NetEvent s_currEvent = null;
	/** the buffer that is get the data from server */
	static final byte[] s_buffer = new byte[ActivityManager.APP_GUI_PARAMS.MAX_NETWORK_BUFFER_SIZE];

	
	/** connect and read timeouts in milliseconds, per retry */
	private static int[] s_timeOutsIntervals = new int[]{
		90000,
		90000,
		90000
		};
	/** number of retries in HTTP get/post (will be covered in a try, catch and continue clause*/
	int m_numberOfRetries = 0;
		
	/**
	 * initialize the netowrk parameter
	 */
	public static void initNetwork()
	{
		s_queue.removeAllElements();
		s_bSustainThread = true;
		// start the thread
		Network net = new Network();
		net.start();
	}

    public void start()
    {
        setPriority(Thread.MIN_PRIORITY);
        super.start();
    }

	/**
	 *  kill the connection in the case necessery (for example when exiting application).
	 */
	public static void killConnection()
	{
		Utils.debug("Network.killConnection() start");
		//if there is a connection object kill it, else our thread will handle the case of the kill
		s_bConnectionKilled=true;
		if(s_currEvent != null)
		{
			s_currEvent.kill();
		}
		// a local copy, as the network thread may set s_con to null meanwhile
		HttpURLConnection con = s_con;
		if(con != null)
		{
			con.disconnect();
		}

		synchronized(s_queue)
		{
			int numOfElements = s_queue.size();
			if (numOfElements > 0)
			{
				for (int i = 0; i < numOfElements; i++)
				{
					s_queue.elementAt(i).kill();
				}
				s_queue.removeAllElements();
				m_numOfLowPriorityItems = 0;
			}
		}
		
	}

	/**
	 * release the resources
	 */
	public static void destroyNetwork()
	{
		s_bSustainThread = false;
                synchronized(s_queue)
                {
                    s_queue.notify();
                }
	}
	
	/**
	 * add a net event object to the connection queue
	 * @param event - the new network event
	 */
	public static void enqueue(NetEvent event)
	{
		synchronized(s_queue)
		{
                        if (m_numOfLowPriorityItems > 0)
                        {
                            int index = s_queue.size() - m_numOfLowPriorityItems;
                            s_queue.insertElementAt(event, index);
                        }
                        else
                        {
                            s_queue.addElement(event);
                        }

			// notify this thread
			s_queue.notify();
			Utils.info("Network.enqueue() - notifiying network's queue.");
		}
	}

	/**
	 * add a net event object to the connection queue
	 * @param event - the new network event
	 */
	public static void enqueueLowPriority(NetEvent event)
	{
		synchronized(s_queue)
		{
			s_queue.addElement(event);
			m_numOfLowPriorityItems++;
			
			// notify this thread
			s_queue.notify();
		}
	}
	
	/**
	 * the main method of the thread
	 */
	public void run()
	{
		while(s_bSustainThread)
		{
			try
			{
				// checked under the lock, so an event enqueued before the wait is not missed
				synchronized(s_queue)
				{
					while(s_queue.isEmpty() && s_bSustainThread)
					{					
						Utils.info("Network.run() - about to WAIT");
						s_queue.wait();
						Utils.info("Network.run() - network woke up by notifiy.");
					}
				}

                Utils.info("Network.run() - before checking s_bSustainThread.");
				if(s_bSustainThread)
				{              
                    Utils.info("Network.run() - after checking s_bSustainThread.");
					synchronized(s_queue)
					{
			    	  // set the event to handle
                      s_currEvent = s_queue.firstElement();
                      s_queue.removeElementAt(0);
                      if (s_queue.size() < m_numOfLowPriorityItems)
                      {
                    	  m_numOfLowPriorityItems--;
                      }
                    }
            
                    Utils.info("Network.run() - after getting the current event to handle.");
				  	Utils.info("Network.run() - connection was killed: " + s_bConnectionKilled);
				  	
                    if (s_bConnectionKilled)
                    {
                    	s_bConnectionKilled = false;
                    	m_numberOfRetries = 0;
                    	Utils.info("Network.run() - connection was killed is now: " + s_bConnectionKilled);
                    }
                    else
                    {
				    	// get the connection object to work with 
                        s_con = s_currEvent.openConnection();
                        //timeout is network dependent
                	    s_con.setConnectTimeout(s_timeOutsIntervals[m_numberOfRetries]);
                	    //readTimeout is timeout value for input stream used when reading from URL connection
                	    s_con.setReadTimeout(s_timeOutsIntervals[m_numberOfRetries]);
                        
                        // send & receive
     					if(send(s_currEvent) && receive(s_currEvent))
     					{
     						//the event was sent and received successfully. just handle the event
     						s_currEvent.handleResponse();
     						m_numberOfRetries = 0;
     					}
     					else
     					{
     						if(!(m_numberOfRetries < 2) || s_bConnectionKilled)
     						{
                    			if (s_bConnectionKilled)
                    			{
                    				m_numberOfRetries = 0;
                    				throw new Throwable("Connection was killed externally");
                    			}
                    			else
                    			{
                    				int tries = m_numberOfRetries + 1;
                    				m_numberOfRetries = 0;
                    				throw new Throwable("Failed on send or receive for " + tries + " tries!");
                    			}    					
     						}
     						else
     						{
     							// return event to be the first in queue, that it'll be treated first
     							s_queue.insertElementAt(s_currEvent, 0);
     							Thread.sleep(300);
     							m_numberOfRetries++;
     						}
     					}
                    }

				}
			}
			catch(Throwable t)
			{
				/////// an error occured in send/receive or handle methods ///////
                Log.e("Network", "Network.run() - exception throwen, " + t.getMessage());
				Utils.error("Network.run() General Exception occurred.", t);

				Utils.debug("Network.run() - " + t.getMessage());
				if(!s_bConnectionKilled)
				{
					// signal the system that an error occured
					Gateway.handleError();
				}
				// a kill ends only the event it stopped, so the next event is sent
				s_bConnectionKilled = false;
			}
			finally
			{
				Utils.releaseMemoryIfNeeded("Network.run()");
				if(s_con != null)
				{
					s_con.disconnect();
					s_con = null;
					yield();  // let it release the pipe gracefuly
				}
			}
		}
	}
		
	/**
	 * send a specific network event request
	 * @param event - the network event 
	 * @return if the sending was completed successfully
	 */
	private boolean send(NetEvent event) throws Throwable
	{
		boolean succeeded = false;
		try
		{
			if(!s_bConnectionKilled)
                        {
			   succeeded = event.doSend();
                        }
		}
		catch(Throwable t)
		{
			Utils.error("Network.send() - exception throwen ", t);
		}

		return succeeded;
	}

	/**
	 * receive the server response
	 * @param event - the event to get the response 
	 * @return if the receive process completed successfully
	 */
	private boolean receive(NetEvent event) throws IOException
	{
		boolean succeeded = false;

		try
		{
			Utils.info("Network.receive() - inside the method!");
			if(s_bSustainThread)
			{
				// check that a fine response is recieved
				if(!s_bConnectionKilled)
				{
					int respCode = s_con.getResponseCode();
					if(respCode != HttpURLConnection.HTTP_OK)
					{
						Utils.error("Network.receive() - response code is not HTTP OK, it is: " + respCode);
					}
					else
					{
						Utils.info("Network.receive() - before event.doReceive()");
						if(!s_bConnectionKilled && s_bSustainThread)
						{
							if(event.doReceive())
								succeeded = true;
						}
					}
				}
			}
		}
		catch(Throwable t)
		{
			Utils.error("Network.receive() - exception was throwen ", t);
		}

		return succeeded;
	}


	/**
	 * return if the queue is empty or not
	 * @return if the queue is empty or not
	 */
	public static boolean isNetworkQueueEmpty()
	{
		return (s_queue.isEmpty());
	}
	
	/**
	 * get the string representation
	 * @return return string representation of the network 
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("Network queue elements are (");
		
		if(s_queue != null && s_queue.size() > 0)
		{
			sb.append(s_queue.size()).append("):").append("\r\n");
			
			for(int i = 0; i < s_queue.size();i++)
			{
				sb.append(s_queue.elementAt(i).toString());
			}
		}
		else
		{
			sb.append("none).").append("\r\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Get current NetEvent
	 * @return - The current NetEvent.
	 */
	public static NetEvent getCurrentNetEvent()
	{
		return s_currEvent;
	}
	
	/**
	 * Generate a UID
	 * @return - A UID for the current session
	 */
	public synchronized static String generateUID()
	{
		return UUID.randomUUID().toString();
	}				

	/**
	 * Get the transaction UID of the current NetEvent
	 * @return - The UID of the current NetEvent, or null if there is none.
	 */
	public static String getCurrentEventTransactionUID()
	{
		return s_currEvent != null ? s_currEvent.m_uid : null;
	}
	
	/**
	 * reset connection kill flag.
	 */
	public static void resetConnectionKill()
	{
		s_bConnectionKilled = false;
	}
}
