/*
 * Mirrors the message list kept by the SyvarioProfile singleton into a Swing DefaultListModel of
 * headers, and keeps tmStore so a row index can be mapped back to a message. The constructor
 * registers the message listener, run opens the static HttpCometConnection, and stop_vmh stops it
 * and removes both listeners. registerCallBack must supply the model before any message event
 * arrives, because every handler writes to it. handleMessages lines model rows up with tmStore by
 * index.
 */
package syvario;

import javax.swing.DefaultListModel;

import syvario.common.MessageListener;
import syvario.common.Util;
import syvario.common.SyvarioProfile;
import syvario.message.TextMessage;
import syvario.socket.HttpCometConnection;

public class SyvarioMessageHandler extends Thread implements SyvarioProfile.ConnectionStateChangeListener
{
	private MessageOperationListener mol = new MessageOperationListener();
	/**
	 * Static, so all instances share one display model.
	 */
	private static DefaultListModel modelDisplay;
	/**
	 * Static so the static reconnect can reach it; it stays null until run creates it.
	 */
	static HttpCometConnection hcc;
	/**
	 * Replaced by reference, never copied, each time the handlers refresh it.
	 */
	TextMessage[] tmStore;
	
	public SyvarioMessageHandler()
	{
		SyvarioProfile.getInstance().addMessageListener(mol);
	}
	
	public void stop_vmh(){
		if(hcc != null)
			hcc.stop();
		SyvarioProfile.getInstance().removeConnectionStateChangeListener(this);
		SyvarioProfile.getInstance().removeMessageListener(mol);
	}
	
	public static synchronized void reconnect()
	{
		System.out.println("Reconnecting Long connection-----");
		if(hcc != null)
			hcc.connect(null);
	}
	
	public void run()
	{
		System.out.println("Initializing Syvario Profile-----");
		
		SyvarioProfile.getInstance().addConnectionStateChangeListener(this);
		
		hcc = new HttpCometConnection();
		hcc.connect(null);
		
		// The state listener stays registered only until connect returns.
		SyvarioProfile.getInstance().removeConnectionStateChangeListener(this);
	}
	
	public void onConnectionStateChange(int iState, String sReason)
	{
		new Thread(new Runnable() {
		   public void run() 
		   {
		   }
		}).start();
	}
	
	public static void registerCallBack(DefaultListModel model)
	{
		modelDisplay = model;
	}
	
	//0 based
	public String getMessage(int index)
	{
		// Throws ArrayIndexOutOfBoundsException for an index outside tmStore.
		TextMessage tm = tmStore[index]; 
		return tm.sText;
	}
	
	public String getHeader(int index)
	{
		TextMessage tm = tmStore[index]; 
		return tm.sHeader;
	}
	
	public int getSeq(int index)
	{
		TextMessage tm = tmStore[index];
		return tm.iSeqNo;
	}
	
	public int getIndex(int iSeq)
	{
		// Linear scan that returns the first match or -1; with sequence numbers 7, 9, 12, a search
		// for 9 returns 1.
		for(int i=0;i<tmStore.length;i++)
		{
			TextMessage tm = tmStore[i];
			if(tm.iSeqNo == iSeq)
			{
				return i;
			}
		}
		return -1;
	}
	
	public class MessageOperationListener extends MessageListener
	{
		public void handleClear()
		{
			Util.logMessage("MainMenuContent.handleClear", "");
			Util.logMessage("MsgCount:" + SyvarioProfile.getInstance().tml.getNewMessageCount(), "");
		}

		
		public void handleMessages(TextMessage[] tma)
		{
			tmStore = tma;
			Util.logMessage("MainMenuContent.handleMessages", "");
			// Rebuilds the model from scratch in array order, so row i shows tma[i].
			modelDisplay.clear();
			for ( int i = 0; i < tma.length; i++ )
			{
				TextMessage tm = tma[i];
				modelDisplay.addElement(tm.sHeader);
			}
		}
		
		
		public void handleIncomingMessage(TextMessage tm)
		{
			Util.logMessage("MainMenuContent.handleIncomingMessage", "" + tm.iSeqNo);
			// The header goes at the end of the list, then tmStore is refreshed from the profile's
			// current array.
			modelDisplay.addElement(tm.sHeader);
			
			tmStore = SyvarioProfile.getInstance().tml.tma; 
		}

		public void handleDeleteMessage(int iSeqNo)
		{
			Util.logMessage("MainMenuContent.handleDeleteMessage", "" + iSeqNo);
			 
			// Presence is checked against the current store; the store is then refreshed and the
			// row index is looked up again in the new array.
			if(getIndex(iSeqNo) != -1)
			{
				tmStore = SyvarioProfile.getInstance().tml.tma; 
				modelDisplay.removeElementAt(getIndex(iSeqNo));
			}
		}


		public void handleChangeMessageStatus(int iSeqNo, byte byStatus)
		{
			System.out.println("Status Changed : "+ byStatus);
			// Only status 0 adds the message's header again, at the end of the list.
			if(byStatus == 0)
			{
				tmStore = SyvarioProfile.getInstance().tml.tma;
				modelDisplay.addElement(getHeader(getIndex(iSeqNo)));
			}
		}
	}
}
