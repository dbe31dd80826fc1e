package com.aldenex.infra.repositories.contacts;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.aldenex.infra.application.ApplicationManager;
import com.aldenex.infra.repositories.RepositoriesUtils;
import com.aldenex.infra.utils.Utils;

/**
 * Collapses a burst of contact change events into one onChangeInContacts call once two seconds
 * pass with no new change.
 */
class ContactObserver extends Thread implements RepositoriesUtils.HandlerCreatedObserver
{
	private static final int SLEEP_TIME_BEFORE_NOTIFY_CHANGE = 2 * 1000;

	private volatile boolean b_isAlive = true;
	private volatile long	m_timeOfLastChange = 0;
	private ContentObserver m_androidContentObserver;

	ContactObserver()
	{
		//lowest thread priority
		setPriority(Thread.MIN_PRIORITY);
	}// End of the constructor.

	synchronized void killTask()
	{
		b_isAlive = false;
		notify();
	}// End of the function.

	public synchronized void start()
	{
		// The content observer is registered only when onCreateHandlerCompleted receives the
		// handler.
		RepositoriesUtils.getHandlerForContentObservers(this);
		super.start();
	}// End of the function.

	@Override
	public void run()
	{
		// b_isAlive is checked between iterations and after the wait, so killTask takes effect
		// once the current sleep ends.
		while (b_isAlive)
		{
			try
			{
				synchronized(this)
				{
					// Zero means no change is pending, so the thread blocks until addChange
					// notifies it.
					if (m_timeOfLastChange == 0)
					{
						Utils.debug("ContactChangeTask.run() - wait().");
						wait();//wait for the first onChange event
						Utils.debug("ContactChangeTask.run() - notify().");
					}
					if (!b_isAlive)
						break;
				}

				//sleep until 2 sec passed since the last change
				long sleepTimeToWait = (SLEEP_TIME_BEFORE_NOTIFY_CHANGE) -
						(((System.currentTimeMillis() - m_timeOfLastChange) > SLEEP_TIME_BEFORE_NOTIFY_CHANGE)?0:(System.currentTimeMillis() - m_timeOfLastChange));
				// E.g. a change 500 ms ago gives a 1500 ms sleep; a change older than 2000 ms
				// gives a 2000 ms sleep.
				Thread.sleep(sleepTimeToWait);

				// A change that arrives during the sleep moves m_timeOfLastChange forward, so this
				// check fails and the loop sleeps again.
				// Checked and reset under the lock, so a change that addChange records meanwhile
				// is not lost.
				synchronized(this)
				{
					if ((System.currentTimeMillis() - m_timeOfLastChange) >= SLEEP_TIME_BEFORE_NOTIFY_CHANGE)
					{
						notifyChageInContacts(); //a burst of changes is handled once
						m_timeOfLastChange = 0; // finished to handle
					}
				}

			}
			catch (Exception e)
			{
				Utils.error("ContactRepositoryObserver.onChange error:" + e);
			}
		}
		ApplicationManager.getInstance().getContentResolver().unregisterContentObserver(m_androidContentObserver);
	}// End of the function.

	private void createAndroidContentObserver(Handler handler)
	{
		m_androidContentObserver = new ContentObserver(handler)
		{
			public boolean deliverSelfNotifications()
			{
				return false;
			}

			public void onChange(boolean isSelf)
			{
				Utils.debug("ContactRepositoryObserver.onChange : change in ALL_CONTACTS isSelf =" + isSelf);
				addChange(isSelf);
			}
		};

		// Registered for update of all contacts
		ContentResolver cr = ApplicationManager.getInstance().getContentResolver();
		// False means changes under descendant URIs do not trigger onChange.
		cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, m_androidContentObserver);
	}// End of the function.

	/**
	 * notify only about last change
	 */
	private void notifyChageInContacts()
	{
		ContactsRepository.getInstance().onChangeInContacts();
	}// End of the function.

	synchronized void addChange(boolean isSelfChange)
	{
		m_timeOfLastChange = System.currentTimeMillis();
		notify();

		Utils.debug("ContactChangeTask.addChange() time =  " + m_timeOfLastChange);
	}// End of the function.

	@Override
	public void onCreateHandlerCompleted(Handler handler)
	{
		createAndroidContentObserver(handler);
	}// End of the function.
}
