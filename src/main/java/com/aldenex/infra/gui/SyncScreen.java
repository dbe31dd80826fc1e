/*
 * Shows sync progress for contact backup, restore, collect, delete and commit phases as one row
 * with a title, a "progress of max" line and a horizontal progress bar. Callers build Messages
 * with the static helpers: what carries a SyncStateChange code, arg1 a new maximum and arg2 a
 * progress increment. handleMessage applies each message to the row's views and ends by rewriting
 * the progress text from the bar. The screen reports no back support, and onBackByUser drops the
 * network connection and cancels the current action.
 */
package com.aldenex.infra.gui;

import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.utils.Network;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

public class SyncScreen extends Screen 
{
	private ActivityManager 	m_activityManager = null;
	private TextView 			m_progressText	= null;
	private TextView  			m_progressTextTitle	= null;
	private ProgressBar 		m_progressBar	= null;
	private SyncGUIRow 			m_syncGUIRows;
	/**
	 * Last state code handled other than NO_CHANGE; written in handleMessage.
	 */
	private byte				m_syncState;
	
	/**
	 * Codes go in Message.what. A code with no branch in handleMessage, such as NO_CHANGE, only
	 * refreshes the progress text. RESTART_SYNC resets progress but keeps the maximum.
	 */
	public static class SyncStateChange
	{
		public static final byte BACKUP_CONTACTS 					= 0;
		public static final byte COLLECTING_CONTACTS 				= 1;
		public static final byte COLLECTING_CONTACTS_PROGRESS 		= 2;
		public static final byte BACKUP_CONTACTS_UPLOADING 			= 3;
		public static final byte RESTORE_CONTACTS 					= 4;
		public static final byte RESTORE_CONTACTS_DOWNLOADING		= 5;
		public static final byte NO_CHANGE 							= 6; 
		public static final byte RESTART_SYNC 						= 7; 
		public static final byte DELETING_CONTACTS 					= 8;
		public static final byte DELETING_CONTACTS_PROGRESS			= 9;
		public static final byte COMMITTING_CONTACTS				= 10;
		public static final byte COMMITTING_CONTACTS_PROGRESS		= 11;
		public static final byte RESTORE_CONTACTS_CHANGES			= 12;
		public static final byte RESTORE_CONTACTS_CHANGES_PROGRESS 	= 13;
	}
		
	public SyncScreen(ActivityManager activityManager)
	{
		super(GuiManager.SCREENS.SYNC);
		setBackSupport(false);
										
        // Initialize member variables.
        m_activityManager 	= activityManager;
        // Build the screen from a layout resource file.
        m_mainLayout = (LinearLayout) activityManager.getLayoutInflater().inflate(R.layout.sync_screen, null);  
        
        // Add UI components that are not in the layout resource file.
        final LinearLayout syncDetailsLayout = (LinearLayout) m_mainLayout.findViewById(R.id.syncDetailsLayout);		
		// SyncGUIRow is an inner class that uses m_activityManager as its Context, so it has to be
		// created after that field is set above.
		m_syncGUIRows = new SyncGUIRow( R.drawable.contact_icon,"Loading please wait...");
		syncDetailsLayout.addView(m_syncGUIRows);				
	}	
	
	/**
	 * arg1 becomes the bar maximum and arg2 is added to the current progress; -1 for either leaves
	 * that value unchanged, so (-1, 1) advances the bar by one.
	 */
	public static Message obtainBackupProgressMessage(int barMax, int barProgress)
	{
		return SyncScreen.obtainMessage(SyncStateChange.BACKUP_CONTACTS_UPLOADING, barMax, barProgress);

	}
	
	public static Message obtainCollectingProgressMessage(int barMax, int barProgress)
	{
		return SyncScreen.obtainMessage(SyncStateChange.COLLECTING_CONTACTS_PROGRESS, barMax, barProgress);

	}
	
	public static Message obtainRestoreProgressMessage(int barMax, int barProgress)
	{
		return SyncScreen.obtainMessage(SyncStateChange.RESTORE_CONTACTS_DOWNLOADING, barMax, barProgress);

	}
	
	public static Message obtainDeletingProgressMessage(int barMax, int barProgress)
	{
		return SyncScreen.obtainMessage(SyncStateChange.DELETING_CONTACTS_PROGRESS, barMax, barProgress);

	}
	
	public static Message obtainCommittingProgressMessage(int barMax, int barProgress)
	{
		return SyncScreen.obtainMessage(SyncStateChange.COMMITTING_CONTACTS_PROGRESS, barMax, barProgress);

	}
	
	
	/**
	 * Message.obtain reuses a Message from the platform pool instead of allocating one; only what,
	 * arg1 and arg2 are set.
	 */
	public static Message obtainMessage(int what, int arg1, int arg2)
	{
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		return message;
	}
	
	
	/**
	 * Synchronized so that two callers cannot interleave updates to the bar and to the view fields
	 * copied from the row.
	 */
	@Override
	public synchronized void handleMessage(Message message) 
	{	
		try
		{
			// NO_CHANGE leaves the recorded state as it was.
			if (message.what != SyncStateChange.NO_CHANGE)
				m_syncState  = (byte) message.what;
	
			// The view fields are re-read from the row on every call, and the finally block
			// depends on them having been set.
			m_progressTextTitle = m_syncGUIRows.m_text;
			m_progressText = m_syncGUIRows.m_progressText;
			m_progressBar = m_syncGUIRows.m_progressBar;
			if (message.what == SyncStateChange.RESTART_SYNC)
			{
				m_progressTextTitle.setText(m_activityManager.getString(R.string.restart_sync));
				m_progressBar.setProgress(0);		
			}
			else if (message.what == SyncStateChange.BACKUP_CONTACTS)
			{
				m_progressTextTitle.setText(m_activityManager.getString(R.string.backup_contacts));
				
				// Starts a new phase: arg1 becomes the maximum and progress returns to 0, so arg1
				// = 250 shows 0 of 250.
				m_progressBar.setMax(message.arg1);		
				m_progressBar.setProgress(0);
			}
			else if (message.what == SyncStateChange.RESTORE_CONTACTS)
			{
				m_progressTextTitle.setText(m_activityManager.getString(R.string.downloading));
				m_progressBar.setMax(message.arg1);
				m_progressBar.setProgress(0);
			}
			else if (message.what == SyncStateChange.RESTORE_CONTACTS_CHANGES)
			{
				m_progressTextTitle.setText(m_activityManager.getString(R.string.downloading_changes));
				m_progressBar.setMax(message.arg1);
				m_progressBar.setProgress(0);
			}
			else if (message.what == SyncStateChange.COLLECTING_CONTACTS)
			{
				// Progress resets, but the maximum stays at whatever the previous phase set.
				m_progressTextTitle.setText(m_activityManager.getString(R.string.collecting_contacts));
				m_progressBar.setProgress(0);
			}
			else if (message.what == SyncStateChange.DELETING_CONTACTS)
			{
				m_progressTextTitle.setText(m_activityManager.getString(R.string.deleting_existing_data));
				// Unlike the backup and restore start branches, this one can set the maximum and
				// add progress in the same message and does not reset progress to 0.
				if (message.arg1 > -1)
				{
					m_progressBar.setMax(message.arg1);       
				}
				if (message.arg2 > -1)
					m_progressBar.incrementProgressBy (message.arg2);
			}
			else if ((message.what == SyncStateChange.RESTORE_CONTACTS_DOWNLOADING) || 
					 (message.what == SyncStateChange.BACKUP_CONTACTS_UPLOADING)  || 
					 (message.what == SyncStateChange.COLLECTING_CONTACTS_PROGRESS) ||
					 (message.what == SyncStateChange.DELETING_CONTACTS_PROGRESS) ||
					 (message.what == SyncStateChange.RESTORE_CONTACTS_CHANGES_PROGRESS))
			{
				// Values of -1 or lower skip the update. arg2 is added rather than assigned: with
				// progress 10 of 40, arg1 = -1 and arg2 = 5 give 15 of 40. ProgressBar keeps
				// progress within 0..max, so an increment past the maximum stops at the maximum.
				if (message.arg1 > -1)
				{
					m_progressBar.setMax(message.arg1);       
				}
				if (message.arg2 > -1)
					m_progressBar.incrementProgressBy (message.arg2);
			}	
				
		}
		catch (Throwable t)
		{
			Utils.error("SyncScreen.handleMessage() - Failed to handle message, throws:", t);
		}
		finally
		{
			// Runs after every message, including codes with no branch and ones that threw, so the
			// text is brought back in line with the bar; progress and maximum fill the format
			// arguments of syncScreen_syncProgress.
			String progressMessage = ActivityManager.getInstance().getString(R.string.syncScreen_syncProgress, m_progressBar.getProgress(), m_progressBar.getMax());
			m_progressText.setText(progressMessage);
			m_progressBar.invalidate();
			m_progressText.invalidate();
			m_progressTextTitle.invalidate();
		}	
	}

	
	/**
	 * Adds nothing, which replaces the default Screen menu with an empty one.
	 */
	@Override
	public void buildMenu(Menu menu) 
	{
		//No options in menu
	}
	

	/**	 
	 * Called by the back button handler before back by user button is done.
	 */
	@Override
	public void onBackByUser()
	{
		// The connection is dropped first, and only then is the application logic told to cancel.
		Network.killConnection();
		ActivityManager.APP_LOGIC.cancelCurrentAction();		
	}
	
	/**
	 * One vertical block holding a title row, a centred progress-text row and a horizontal
	 * progress bar. Its views are package-visible so handleMessage can read them directly.
	 */
	private class SyncGUIRow extends LinearLayout
	{
		//Elements
		LinearLayout m_iconAndTextLayout= null;
		ImageView m_icon= null;
		TextView m_text= null;
		LinearLayout m_progressTextLayout= null;
		TextView m_progressText= null;
		ProgressBar m_progressBar= null;
		
		public SyncGUIRow(int syncIconResource,String syncType)
		{
			super(m_activityManager);
			setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_FILL_BOTH);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			setPadding(20, 5, 20, 5);
			
			//Title layout
			m_iconAndTextLayout = new LinearLayout(m_activityManager);
			m_iconAndTextLayout.setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_FILL_WARP);
			m_iconAndTextLayout.setGravity(Gravity.CENTER_VERTICAL);
			addView(m_iconAndTextLayout);
			
			//Text
			m_text = new TextView(m_activityManager);
			m_text.setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_FILL_WARP);
			m_text.setText(syncType);
			m_text.setTextColor(Color.BLACK);
			m_text.setTextSize(18);
			m_text.setPadding(0, 0, 0, 5);
			m_text.setGravity(Gravity.CENTER);			
			m_iconAndTextLayout.addView(m_text);
			
			//add layout and progress text
			m_progressTextLayout = new LinearLayout(m_activityManager);
			m_progressTextLayout.setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_FILL_WARP);
			m_progressTextLayout.setGravity(Gravity.CENTER);
			addView(m_progressTextLayout);
			
			//progress text
			m_progressText = new TextView(m_activityManager);
			m_progressText.setText(AppGuiParams.EMPTY_STRING);
			m_progressText.setTextColor(Color.BLACK);
			m_progressText.setTextSize(18);
			m_progressTextLayout.addView(m_progressText);
			
			//progress bar
			m_progressBar = new ProgressBar(m_activityManager,null,android.R.attr.progressBarStyleHorizontal);
			m_progressBar.setLayoutParams(GuiManager.LayoutUtils.LAYOUT_PARAMS_FILL_WARP);
			// The maximum starts at 0, so the bar shows empty until a message sets a maximum.
			m_progressBar.setMax(0);
			m_progressBar.setPadding(0, 0, 0, 0);
			m_progressBar.setProgressDrawable(ActivityManager.getInstance().getResources().getDrawable(R.drawable.progress_horizontal));
			
			
			addView(m_progressBar);
		}
	}
}
