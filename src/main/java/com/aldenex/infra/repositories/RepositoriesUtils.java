package com.aldenex.infra.repositories;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Helpers shared by the device data repositories.
 */
public class RepositoriesUtils
{
	/**
	 * Told the handler on whose thread the repository's content observers are to run.
	 */
	public interface HandlerCreatedObserver
	{
		void onCreateHandlerCompleted(Handler handler);
	}

	/**
	 * Starts a thread with its own looper and hands its handler to the observer, so content
	 * change notices are taken off the UI thread.
	 */
	public static void getHandlerForContentObservers(HandlerCreatedObserver observer)
	{
		HandlerThread thread = new HandlerThread("ContentObservers");
		thread.start();
		observer.onCreateHandlerCompleted(new Handler(thread.getLooper()));
	}
}
