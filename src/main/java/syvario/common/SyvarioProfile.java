/*
 * Holds one process-wide client session: the connection state, the logged-in user's profile, a
 * rotating list of server IPs, quick notes, an in-memory message store and five listener
 * registries. Connection changes swap a new ConnectionState object into cs, and its onStateChange
 * sets or clears the profile before telling connection listeners. Store changes and queries are
 * wrapped as Q.Event subclasses and posted to the store's dispatcher, and their dispatch methods
 * update the array and fire the message listeners. init must run before getInstance returns
 * anything but null, and most public methods reach state through vp, which is this same object.
 */
package syvario.common;

import ab.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Vector;

import syvario.Version;
import syvario.beans.CodeElement;
import syvario.beans.CodeElementList;
import syvario.beans.MessageElement;
import syvario.message.MessageSignalMan;
import syvario.message.TextMessage;

public class SyvarioProfile {

	/**
	 * The single instance, created on the first init call and then kept for the life of the class.
	 */
	private static SyvarioProfile vp;
	
	/**
	 * Null whenever no user is logged in; changed only by setProfile, which the state objects call
	 * from onStateChange.
	 */
	private UserProfile p;

	/**
	 * The listener registries are public Vectors; the fire methods walk them while holding this
	 * object's lock, and any null entry found during a walk is removed.
	 */
	public Vector vConnectionStateChangeListeners = new Vector();

	public Vector vMessageDeleteListener = new Vector();

	public Vector vMessageResponseListener = new Vector();

	public Vector vMessageAddListener = new Vector();

	public Vector vMessageListener = new Vector();

	/**
	 * Replaced, never mutated, by ConnectionState.changeState; isActive, isLoggedout and
	 * getDetailedName read its iState.
	 */
	public ConnectionState cs;

	public IPList ipl;

	public TextMessageList tml;

	public IPStore ipStore;

	/**
	 * Replaced as a whole by setQuickNotes, so a list returned earlier by getQuickNotes keeps its
	 * old contents.
	 */
	private CodeElementList celQuickNotes;

	private static final String atUserID = "userid";

	private static final String atSite = "site";

	/**
	 * Selectors for getMessagesAsCodeElements; any other value yields an empty list.
	 */
	public static final int iUnreadMessage = 0;

	public static final int iReadMessage = 1;

	/**
	 * Operation codes that choose which handler fireMessageListeners calls on each
	 * MessageSignalMan.Listener.
	 */
	public static final int mnAddMessage = 0;

	public static final int mnDeleteMessage = 1;

	public static final int mnClearMessage = 2;

	public static final int mnChangeMessageStatus = 3;

	public static final int mnMessageRetrieved = 4;

	/**
	 * Not synchronized, and null until init has completed once.
	 */
	static public SyvarioProfile getInstance() {
		return vp;
	}

	/**
	 * Calling init again reuses the singleton but replaces the store, the state, the IP list and
	 * the quick notes, and stops the old store's dispatcher; listeners stay registered.
	 * getInstance returns null until init has run.
	 */
	static public synchronized void init(String sIpServer) {
		if (vp == null) {
			vp = new SyvarioProfile();
		}
		vp.initVP(sIpServer);
	}

	/**
	 * Order matters: ipStore must exist before IPList, whose constructor reads it, and cs must be
	 * set before IPList, because with no IP available the constructor calls changeState on the
	 * current state. The old dispatcher is interrupted before the new store replaces it. The
	 * profile field is not touched here.
	 */
	private void initVP(String sIP) {
		vp.ipStore = new IPStore();
		if (vp.tml != null)
			vp.tml.dispatcher.interrupt();
		vp.tml = new TextMessageList();
		vp.cs = new NotConnectedState("Initializing...");
		vp.ipl = new IPList(sIP);
		vp.celQuickNotes = new CodeElementList();
	}

	/**
	 * Called only with the lock already available to the state objects, since each onStateChange
	 * calls it before notifying listeners.
	 */
	public synchronized void setProfile(UserProfile p) {
		// The state classes pass null to clear the profile when the user leaves.
		vp.p = p;
		Log.log(4, "setProfile " + vp.p);
	}

	public synchronized UserProfile getProfile() {
		return vp.p;
	}

	public synchronized boolean isEmptyProfile() {
		return vp.p == null;
	}

	/**
	 * Reads the connection state, not the profile; the two agree because LoggedinState sets the
	 * profile as it becomes current.
	 */
	public synchronized boolean isActive() {
		return vp.cs.iState == ConnectionState.csUserLoggedIn;
	}

	public synchronized boolean isLoggedout() {
		return vp.cs.iState == ConnectionState.csUserLoggedOut;
	}

	/**
	 * Keeps the current server even when it is not in the new list. Example: current A, new list
	 * "B,C"; setIPList stores "B,C" and makes B current, then setCurrentIP("A") finds head B
	 * differs and stores "A,B,C" with A current. With no current IP, setCurrentIP(null) just
	 * reloads the stored list.
	 */
	public synchronized void setClusterIP(String sIPList) throws IOException {
		String sCurrentIP;

		sCurrentIP = ipl.getCurrentIP();
		ipl.setIPList(sIPList);
		ipl.setCurrentIP(sCurrentIP);
	}

	/**
	 * In the logged-out state the profile has already been cleared by LoggedoutState, so the
	 * second branch applies and returns that state's name; other states without a profile give an
	 * empty string.
	 */
	public synchronized String getDetailedName() {
		if (!isEmptyProfile()) {
			return getProfile().getFullName();
		} else if (vp.cs.iState == ConnectionState.csUserLoggedOut) {
			return vp.cs.getStateAsString();
		}
		return "";
	}

	public String getSiteId() {
		return isEmptyProfile() ? "" : getProfile().getSite();
	}

	public String getSiteName() {
		return isEmptyProfile() ? "" : getProfile().getSiteName();
	}

	public synchronized CodeElementList getQuickNotes() {
		return vp.celQuickNotes;
	}

	// The format is a string containing elements separated by |.
	public synchronized void setQuickNotes(String sQuickNotes) {
		StringSet ssQuickNotes;

		if (Util.isNull(sQuickNotes)) {
			return;
		}

		ssQuickNotes = StringSet.fromDelimited(sQuickNotes, "|");
		vp.celQuickNotes = new CodeElementList(ssQuickNotes.toArray());
	}

	/**
	 * Reads the profile once into a local so the null check and the call use the same object even
	 * if another thread clears the profile between them.
	 */
	public boolean isAuthRequired() {
		UserProfile p = getProfile();
		if (p != null) {
			return p.isAuthRequired();
		}
		// Default, all users need to be authenticated.
		return true;
	}

	/**
	 * Same effect as setConnectionState. Only csNotConnected, csUserLoggedOut and csLostConnection
	 * change anything; logging in needs the seven-argument changeState.
	 */
	public synchronized void changeState(int iState, String sReason) {
		vp.cs.changeState(iState, sReason);
	}

	public synchronized String getIPList() {
		return vp.ipl.getIPList();
	}

	public synchronized String getNextIP() {
		return vp.ipl.getNextIP();
	}

	public synchronized String getCurrentIP() {
		return vp.ipl.getCurrentIP();
	}

	public synchronized int getIPCount() {
		return vp.ipl.getIPCount();
	}

	public synchronized void setCurrentIP(String sIP) {
		vp.ipl.setCurrentIP(sIP);
	}

	public synchronized void addConnectionStateChangeListener(
			ConnectionStateChangeListener l) {
		vp.vConnectionStateChangeListeners.addElement(l);
	}

	public synchronized void addMessageResponseListener(
			MessageResponseListener mrl) {
		vp.vMessageResponseListener.addElement(mrl);
	}

	public synchronized void addMessageDeleteListener(MessageDeleteListener mdl) {
		vp.vMessageDeleteListener.addElement(mdl);
	}

	public synchronized void addMessageAddListener(MessageAddListener l) {
		vp.vMessageAddListener.addElement(l);
	}

	public synchronized void addMessageListener(MessageSignalMan.Listener l) {
		vp.vMessageListener.addElement(l);
	}

	// synchronize to allow only one event at a time.
	private synchronized void fireMessageListeners(int iOperation,
			TextMessage tm, TextMessage tma[]) {
		for (int i = 0; i < vp.vMessageListener.size(); i++) {
			MessageSignalMan.Listener l = (MessageSignalMan.Listener) vp.vMessageListener
					.elementAt(i);
			if (l == null) {
				// null listener, drop it.
				vp.vMessageListener.removeElementAt(i);
			} else {
				switch (iOperation) {
				case mnAddMessage:
					l.handleIncomingMessage(tm);
					break;
				case mnDeleteMessage:
					l.handleDeleteMessage(tm.iSeqNo);
					break;
				case mnClearMessage:
					l.handleClear();
					break;
				case mnChangeMessageStatus:
					l.handleChangeMessageStatus(tm.iSeqNo, tm.byStatus);
					break;
				case mnMessageRetrieved:
					l.handleMessages(tma);
					break;
				}
			}
		}
	}

	// synchronize to allow only one event at a time.
	private synchronized void fireMessageAddListeners(TextMessage tm) {
		for (int i = 0; i < vp.vMessageAddListener.size(); i++) {
			MessageAddListener l = (MessageAddListener) vp.vMessageAddListener
					.elementAt(i);
			if (l != null) {
				// valid listener.
				l.handleAddMessage(tm);
			} else {
				vp.vMessageAddListener.removeElementAt(i);
			}
		}
	}

	// synchronize to allow only one event at a time.
	private synchronized void fireMessageDeleteListeners(int iSeqNo) {
		for (int i = 0; i < vp.vMessageDeleteListener.size(); i++) {
			MessageDeleteListener l = (MessageDeleteListener) vp.vMessageDeleteListener
					.elementAt(i);
			if (l != null) {
				// valid listener.
				l.handleDeleteMessage(iSeqNo);
			} else {
				vp.vMessageDeleteListener.removeElementAt(i);
			}
		}
	}

	// synchronize to allow only one event at a time.
	private synchronized void fireMessageResponseListeners(int iSeqNo,
			String sResponses) {
		for (int i = 0; i < vp.vMessageResponseListener.size(); i++) {
			MessageResponseListener l = (MessageResponseListener) vp.vMessageResponseListener
					.elementAt(i);
			if (l != null) {
				// valid listener.
				l.handleMessageResponses(iSeqNo, sResponses);
			} else {
				vp.vMessageResponseListener.removeElementAt(i);
			}
		}
	}

	// synchronize to allow only one event at a time.
	private synchronized void fireConnectionStateChangeListeners(int state,
			String sReason) {
		for (int i = 0; i < vp.vConnectionStateChangeListeners.size(); i++) {
			ConnectionStateChangeListener csl = (ConnectionStateChangeListener) vp.vConnectionStateChangeListeners
					.elementAt(i);
			if (csl != null) {
				// valid listener.
				csl.onConnectionStateChange(state, sReason);
			} else {
				vp.vConnectionStateChangeListeners.removeElementAt(i);
			}
		}
	}

	/**
	 * Removes the first entry equal to the listener; a listener added twice needs two calls.
	 */
	public synchronized void removeConnectionStateChangeListener(Object listener) {
		if (vp.vConnectionStateChangeListeners != null) {
			vp.vConnectionStateChangeListeners.removeElement(listener);
		}
	}

	public synchronized void removeMessageResponseListener(Object listener) {
		if (vp.vMessageResponseListener != null) {
			vp.vMessageResponseListener.removeElement(listener);
		}
	}

	public synchronized void removeMessageDeleteListener(Object listener) {
		if (vp.vMessageDeleteListener != null) {
			vp.vMessageDeleteListener.removeElement(listener);
		}
	}

	public synchronized void removeMessageListener(Object listener) {
		if (vp.vMessageListener != null) {
			vp.vMessageListener.removeElement(listener);
		}
	}

	public synchronized void removeMessageAddListener(Object listener) {
		if (vp.vMessageAddListener != null) {
			vp.vMessageAddListener.removeElement(listener);
		}
	}

	/**
	 * Builds a LoggedinState from these values; its onStateChange creates the UserProfile, so
	 * getProfile returns the new user only after this call.
	 */
	public synchronized void changeState(String sUserName, String sLogin,
			String sPassword, String sFullName, String sSite, String sSiteName,
			boolean bAuthRequired) {
		vp.cs.changeState(sUserName, sLogin, sPassword, sFullName, sSite,
				sSiteName, bAuthRequired);
	}

	/**
	 * Returns null rather than an element when nobody is logged in; callers must check.
	 */
	public CodeElement getUserIdElement() {
		if (isEmptyProfile()) {
			return null;
		}
		return new CodeElement(atUserID, getProfile().getUserName());
	}

	public CodeElement getSiteElement() {
		if (isEmptyProfile()) {
			return null;
		}
		return new CodeElement(atSite, getProfile().getSite());
	}

	/**
	 * Empty string when there is no profile; otherwise whatever getName reports for the element
	 * built from the "userid" key and the user name.
	 */
	public synchronized String getUserID() {
		CodeElement ceUser;

		ceUser = getUserIdElement();
		if (ceUser != null) {
			return ceUser.getName();
		}
		return "";
	}

	public synchronized void setConnectionState(int iState, String sReason) {
		vp.cs.changeState(iState, sReason);
	}

	// New messages: unread messages.
	public synchronized CodeElementList getMessagesAsCodeElements(int iType) {
		CodeElementList celMessages = new CodeElementList();
		TextMessage tm;

		if (vp.tml == null) {
			return celMessages;
		}

		for (int i = 0; i < vp.tml.tma.length; i++) {
			tm = vp.tml.tma[i];

			if ((iType == iUnreadMessage)
					&& (MessageElement
							.isUnreadMessage(TextMessage.getStatusString(tm.byStatus)))) {
				celMessages.addCodeElement(new MessageElement(tm));
			} else if ((iType == iReadMessage)
					&& (MessageElement
							.isReadMessage(TextMessage.getStatusString(tm.byStatus)))) {
				celMessages.addCodeElement(new MessageElement(tm));
			}
		}
		celMessages = celMessages.sort();

		return celMessages;

	}

	/**
	 * Hashes nonce, timestamp, form action, user name and password concatenated in that order, as
	 * UTF-8, with SHA-1, and hex-encodes the 20-byte digest. Changing the order or encoding
	 * changes the result. No profile, or any exception from the digest or encoding, yields an
	 * empty string.
	 */
	public synchronized String getAuthenticationInfo(String sFormAction,
			String sNonce, String sTimestamp) {
		UserProfile p;
		String sHashStr;
		MessageDigest md;
		byte[] byHashData;
		byte[] byDigestValue;

		if (isEmptyProfile()) {
			return "";
		}

		p = getProfile();

		sHashStr = sNonce + sTimestamp + sFormAction + p.sUserName + p.sPassword;

		try {
			md = MessageDigest.getInstance("sha-1");
			byHashData = sHashStr.getBytes("utf-8");
			md.update(byHashData, 0, byHashData.length);
			// SHA-1 output is 20 bytes, so the buffer exactly fits what digest writes into it.
			byDigestValue = new byte[20];
			md.digest(byDigestValue, 0, byDigestValue.length);
			return Util.byteArrayToHex(byDigestValue);
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * A snapshot of the logged-in user built by LoggedinState.onStateChange; getAuthenticationInfo
	 * reads sUserName and sPassword directly. toString prints only user name and login, so the log
	 * lines that print a profile never include the password.
	 */
	class UserProfile {
		String sUserName;
		String sLogin;
		String sPassword;
		String sFullName;
		String sSite;
		String sSiteName;
		boolean bAuthRequired;

		public UserProfile(String sUserName, String sLogin, String sPassword,
				String sFullName, String sSite, String sSiteName,
				boolean bAuthRequired) {
			this.sUserName = sUserName;
			this.sLogin = sLogin;
			this.sPassword = sPassword;
			this.sFullName = sFullName;
			this.sSite = sSite;
			this.sSiteName = sSiteName;
			this.bAuthRequired = bAuthRequired;
			Log.log(4, "UserProfile constructed " + toString());
		}

		public String getUserName() {
			return sUserName;
		}

		public String getLogin() {
			return sLogin;
		}

		public String getFullName() {
			return sFullName;
		}

		public String getSite() {
			return sSite;
		}

		public String getSiteName() {
			return sSiteName;
		}

		public boolean isAuthRequired() {
			return bAuthRequired;
		}

		public String toString() {
			return "userprofile sUserName " + sUserName + ", sLogin " + sLogin;
		}

	}

	/**
	 * Messages are held in an array that most operations replace rather than edit; only a status
	 * change writes into an element. Setters post an event and return; getMessage and
	 * getNewMessageCount post an event and wait on oMutex until its dispatch notifies.
	 */
	public class TextMessageList {
		public TextMessage tma[] = {};

		Q dispatcher;

		Object oMutex = new Object();

		public TextMessageList() {
			dispatcher = new Q("Message Dispatcher", 100);
			dispatcher.start();
		}

		private void postEvent(Q.Event e) {
			dispatcher.post(e);
		}

		// Incoming.
		public void setMessages(final TextMessage tmaMessage[]) {
			class SetMessages extends Q.Event {
				public void dispatch() {
					TextMessageList.this.tma = tmaMessage;
					fireMessageListeners(mnMessageRetrieved, null,
							TextMessageList.this.tma);
				}
			}
			postEvent(new SetMessages());// Asynchronous for GUI thread.
		}

		/**
		 * Uses an empty array rather than null so the length loops elsewhere keep working.
		 */
		public synchronized void clearMessages() {
			class ClearMessages extends Q.Event {
				public void dispatch() {
					TextMessageList.this.tma = new TextMessage[0];
					fireMessageListeners(mnClearMessage, null, null);
				}
			}
			postEvent(new ClearMessages());// Asynchronous for GUI thread.
		}

		/**
		 * If the wait is interrupted, the exception is only logged and whatever gm.tm holds at
		 * that moment, possibly null, is returned.
		 */
		public synchronized TextMessage getMessage(int iSeqNo) {
			class GetMessage extends Q.Event {
				int iSeqNo;

				TextMessage tm;

				GetMessage(int iSeqNo) {
					this.iSeqNo = iSeqNo;
				}

				public void dispatch() {
					int i = 0;
					synchronized (oMutex) {
						Util.logMessage("SyvarioProfile", "In GetMessage.Dispatch()");
						if ((i = findSeqNo(iSeqNo)) == -1) {
							Util.logMessage("SyvarioProfile",
							"Message with this SeqNo is not found in store!");
							tm = null;
							oMutex.notify();
							return;
						}
						tm = tma[i];
						oMutex.notify();
					}
				}
			}
			// Blocking query: the event runs on the dispatcher thread and notifies oMutex once the
			// lookup finishes. It is posted with oMutex held, so its notify comes only once the
			// caller waits.
			GetMessage gm = new GetMessage(iSeqNo);
			synchronized (oMutex) {
				postEvent(gm);
				try {
					oMutex.wait();
				} catch (InterruptedException ie) {
					Util.logMessage("SyvarioProfile", "InterruptedException caught");
				}
				return gm.tm;
			}
		}

		// Incoming.
		public synchronized void addMessage(final TextMessage tm) {
			class AddMessage extends Q.Event {
				TextMessage tm;

				AddMessage(TextMessage tm) {
					this.tm = tm;
				}

				public void dispatch() {

					Util.logMessage("SyvarioProfile", "In AddMessage.Dispatch()" + " Seq#" + tm.iSeqNo);
					if (SyvarioProfile.getInstance().isEmptyProfile()) {
						return;
					}

					// Grows by one: with three stored messages the new array has four slots,
					// copies indexes 0 to 2, and puts tm at index 3.
					TextMessage tmaNew[] = new TextMessage[tma.length + 1];
					System.arraycopy(tma, 0, tmaNew, 0, tma.length);
					tmaNew[tma.length] = tm;
					tma = tmaNew;
					// General message listeners are told first, then add listeners, then the
					// status request is sent for this sequence number.
					fireMessageListeners(mnAddMessage, tm, null);
					fireMessageAddListeners(tm);
					// Mark message as read.
					ApplicationBean.getInstance().changeMessageStatusASyncRequest(tm.iSeqNo, 1, true);

				}
			}
			postEvent(new AddMessage(tm));
		}

		/**
		 * Changes nothing in the store; it only relays to response listeners, and does nothing
		 * when there is no profile.
		 */
		public void handleMessageResponses(final int iSeqNo,
				final String sResponses) {
			class HandleMessageResponse extends Q.Event {
				public void dispatch() {
					if (SyvarioProfile.getInstance().isEmptyProfile()) {
						return;
					}
					fireMessageResponseListeners(iSeqNo, sResponses);
				}
			}
			postEvent(new HandleMessageResponse());// Asynchronous for GUI
			// thread.
		}

		/**
		 * Blocks like getMessage and returns the count the dispatch computed. Example: statuses
		 * classed unread, read, unread give 2. An interrupted wait may return a partial count.
		 */
		public synchronized int getNewMessageCount() {
			class GetMessageCount extends Q.Event {
				int iCount;

				GetMessageCount() {
				}

				public void dispatch() {
					synchronized (oMutex) {
						Util.logMessage("SyvarioProfile", "In GetMessageCount.Dispatch()");
						if (tma == null) {
							iCount = 0;
							oMutex.notify();
							return;
						}

						for (int i = 0; i < tma.length; i++) {
							if (MessageElement.isUnreadMessage(TextMessage
									.getStatusString(tma[i].byStatus))) {
								iCount++;
							}
						}
						Util.logMessage("SyvarioProfile", "New Message Count: " + iCount);
						oMutex.notify();
					}
				}
			}
			GetMessageCount gmc = new GetMessageCount();
			synchronized (oMutex) {
				postEvent(gmc);
				try {
					oMutex.wait();
				} catch (InterruptedException ie) {
					Util.logMessage("SyvarioProfile", "InterruptedException caught");
				}
				return gmc.iCount;
			}
		}

		/**
		 * Writes the status into the stored message object, so any array earlier handed to
		 * listeners through handleMessages sees the new status too.
		 */
		public synchronized void changeMessageStatus(final int iSeqNo,
				final byte byStatus) {
			class ChangeMessageStatus extends Q.Event {
				public void dispatch() {
					int i = 0;
					Util.logMessage("SyvarioProfile", "In ChangeMessageStatus.Dispatch()");

					if (SyvarioProfile.getInstance().isEmptyProfile()) {
						return;
					}

					if ((i = findSeqNo(iSeqNo)) == -1) {
						Util.logMessage("SyvarioProfile",
						"Message with this SeqNo is not found in store!");
						return;
					}
					tma[i].byStatus = byStatus;
					TextMessage tm = tma[i];
					fireMessageListeners(mnChangeMessageStatus, tm, null);
				}
			}
			postEvent(new ChangeMessageStatus());// Asynchronous for GUI thread.
		}

		// Incoming
		public synchronized void deleteMessagefromStore(final int iSeqNo) {
			class DeleteMessageFromStore extends Q.Event {
				int iSeqNo;

				DeleteMessageFromStore(int iSeqNo) {
					this.iSeqNo = iSeqNo;
				}

				public void dispatch() {
					int i = 0;
					Util.logMessage("SyvarioProfile", "In DeleteMessageFromStore.Dispatch()"
							+ " Seq#" + iSeqNo);

					if (SyvarioProfile.getInstance().isEmptyProfile()) {
						return;
					}

					if ((i = findSeqNo(iSeqNo)) == -1) {
						Util.logMessage("SyvarioProfile",
								"Message with this SeqNo is not found in store!");
						return;
					}

					TextMessage tm = tma[i];
					removeMessage(i);

					fireMessageListeners(mnDeleteMessage, tm, null);
					fireMessageDeleteListeners(iSeqNo);

				}
			}
			postEvent(new DeleteMessageFromStore(iSeqNo));
		}

		/**
		 * Linear scan returning the first match, so with duplicate sequence numbers only the
		 * earliest copy is found, changed or deleted.
		 */
		private int findSeqNo(int iSeqNo) {
			for (int i = 0; i < tma.length; i++) {
				if (tma[i].iSeqNo == iSeqNo) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * i must be a valid index. Example: four messages and i = 1 copy indexes 0, 2 and 3 into a
		 * new array of three.
		 */
		private void removeMessage(int i) {
			TextMessage tmaNew[];
			int c = 0;

			tmaNew = new TextMessage[tma.length - 1];
			for (int j = 0; j < tma.length; j++) {
				if (j == i) {
					continue;
				}
				tmaNew[c++] = tma[j];
			}
			tma = tmaNew;
		}

	}

	/**
	 * State codes index ssStates, so codes and names must stay in the same order; a code outside 0
	 * to 3 makes getStateAsString throw ArrayIndexOutOfBoundsException. A reason rejected by
	 * Util.isNull leaves sReason as the empty string.
	 */
	public abstract class ConnectionState {
		int iState;

		String sReason = "";

		public static final int csNotConnected = 0;

		public static final int csUserLoggedIn = 1;

		public static final int csUserLoggedOut = 2;

		public static final int csLostConnection = 3;

		public final String ssStates[] = { "Not Connected", "Logged In",
				"Logged Out", "Lost Connection" };

		public ConnectionState(int iState, String sReason) {
			this.iState = iState;
			if (!Util.isNull(sReason)) {
				this.sReason = sReason;
			}
		}

		public String getStateAsString() {
			return ssStates[iState];
		}

		public String getStateAsString(int iState) {
			return ssStates[iState];
		}

		/**
		 * A reason that passes Util.isNull replaces the state name, so (3, "Timeout") gives
		 * "Timeout"; otherwise the state name is shown.
		 */
		public String getDisplayMessage(int iState, String sReason) {
			String sMessage = getStateAsString(iState);
			if (!Util.isNull(sReason)) {
				sMessage = sReason;
			}
			return sMessage;
		}

		public void onStateChange() {
			Log.log(4, "SyvarioProfile Connection State Change: "
					+ getStateAsString() + " Reason: " + sReason);
			fireConnectionStateChangeListeners(iState, sReason);
		}

		// Changes states without data changes.
		private void changeState(int iState, String sReason) {
			ConnectionState csNew = null;

			switch (iState) {
			case csNotConnected:
				csNew = new NotConnectedState(sReason);
				break;

			case csUserLoggedOut:
				csNew = new LoggedoutState();
				break;

			case csLostConnection:
				csNew = new LostConnectionState(sReason);
				break;
			}

			if (csNew != null) {
				changeState(csNew);
			}
		}

		// Changes to logged in state, changes the profile.
		private void changeState(String sUserName, String sLogin,
				String sPassword, String sFullName, String sSite,
				String sSiteName, boolean bAuthRequired) {
			Log.log(4, "SyvarioProfile.changeState sUserName " + sUserName
					+ ", sLogin " + sLogin);
			changeState(new LoggedinState(sUserName, sLogin, sPassword,
					sFullName, sSite, sSiteName, bAuthRequired));
		}

		/**
		 * Locks the old state object, not the profile. cs is set before onStateChange, so
		 * listeners that call isActive or getDetailedName already see the new state.
		 */
		public synchronized void changeState(ConnectionState csNew) {
			vp.cs = csNew;
			vp.cs.onStateChange();
		}

	}

	public class NotConnectedState extends ConnectionState {
		public NotConnectedState(String sReason) {
			super(ConnectionState.csNotConnected, sReason);
		}

		/**
		 * Clears the profile before notifying, so listeners never see a profile while the state is
		 * not connected.
		 */
		public synchronized void onStateChange() {
			setProfile(null);
			super.onStateChange();
		}

	}

	/**
	 * Keeps the login details only until onStateChange copies them into a new UserProfile.
	 */
	public class LoggedinState extends ConnectionState {
		// Connection state at the time of login.
		// This keeps track of who logged in.
		String sUserName;

		String sLogin;

		String sPassword;

		String sFullName;

		String sSite;

		String sSiteName;

		boolean bAuthRequired;

		public LoggedinState(String sUserName, String sLogin, String sPassword,
				String sFullName, String sSite, String sSiteName,
				boolean bAuthRequired) {
			super(ConnectionState.csUserLoggedIn, "");
			this.sUserName = sUserName;
			this.sLogin = sLogin;
			this.sPassword = sPassword;
			this.sFullName = sFullName;
			this.sSite = sSite;
			this.sSiteName = sSiteName;
			this.bAuthRequired = bAuthRequired;
		}

		/**
		 * The profile is set before super.onStateChange fires the listeners, so they can read the
		 * new user's name and site.
		 */
		public synchronized void onStateChange() {
			setProfile(new UserProfile(sUserName, sLogin, sPassword, sFullName,
					sSite, sSiteName, bAuthRequired));
			super.onStateChange();
		}

	}

	public class LoggedoutState extends ConnectionState {
		public LoggedoutState() {
			super(ConnectionState.csUserLoggedOut, "");
		}

		public synchronized void onStateChange() {
			setProfile(null);
			super.onStateChange();
		}

	}

	public class LostConnectionState extends ConnectionState {
		public LostConnectionState(String sReason) {
			super(ConnectionState.csLostConnection, sReason);
		}

		public void onStateChange() {
			setProfile(null);
			super.onStateChange();
		}

	}

	/**
	 * Holds the de-duplicated server list and the current entry; the list is mirrored into ipStore
	 * each time setIPList accepts one.
	 */
	public class IPList {
		StringSet ssIPList;

		String sCurrentIP;

		/**
		 * May change the connection state: with neither a stored list nor a bootstrap IP,
		 * setCurrentIP moves to not connected.
		 */
		public IPList(String sBootstrapIPList) {
			setCurrentIP(sBootstrapIPList);
		}

		public synchronized void setIPList(String sIPList) throws IOException {
			if (Util.isNull(sIPList)) {
				return;
			}

			// After this, sCurrentIP is reset to the head of the new list, so callers that want to
			// keep the current IP must set it again, as setClusterIP does.
			this.ssIPList = StringSet.fromDelimitedTrimUnique(sIPList, ",");
			Log.log(4, "SyvarioProfile Setting IP List: "
					+ ssIPList.toDelimited(","));

			if (ssIPList.size() > 0) {
				this.sCurrentIP = ssIPList.elementAt(0);
			}
			ipStore.setIPList(ssIPList.toDelimited(","));
		}

		/**
		 * Combines the stored list with sIP. Example: stored "B,C", no list parsed yet and sIP A
		 * give "A,B,C". With no stored list, sIP alone becomes the list; with sIP null the stored
		 * list is reloaded. An IOException from the store is ignored and leaves the list
		 * unchanged.
		 */
		public synchronized void setCurrentIP(String sIP) {
			String sIPList = null;

			try {
				sIPList = ipStore.getIPList();
				Log.log(4, "SyvarioProfile IP List saved:" + sIPList
						+ " setCurrent:" + sIP);

				if (Util.isNull(sIPList) && Util.isNull(sIP)) {
					getInstance().changeState(
							ConnectionState.csNotConnected,
							"Server IP not available");
					return;
				}

				if (sIPList == null && sIP != null) {
					// No saved list, use the given ip.
					sIPList = sIP;
				} else if (sIPList != null && sIP != null
						&& (ssIPList == null
						|| !ssIPList.elementAt(0).equals(sIP))) {
					// See if current matches top of list.
					// If not, add it to the head of the list.
					sIPList = sIP + "," + sIPList;
				}

				setIPList(sIPList);

			} catch (IOException ex) {
			}

		}

		public synchronized String getCurrentIP() {
			return sCurrentIP;
		}

		public synchronized int getIPCount() {
			if (ssIPList == null) {
				return 0;
			}
			return ssIPList.size();
		}

		/**
		 * Moves to the next entry and wraps. Example: list A,B,C with current C gives A; a current
		 * not in the list gives A; a null current skips indexOf, so A,B,C gives B. A missing or
		 * empty list gives null.
		 */
		public synchronized String getNextIP() {
			int iCurrentIndex = 0;

			if (ssIPList == null) {
				return null;
			}

			if (sCurrentIP != null) {
				iCurrentIndex = ssIPList.indexOf(sCurrentIP);
			}

			if (iCurrentIndex == -1) {
				iCurrentIndex = 0;
			} else {
				if (iCurrentIndex == (ssIPList.size() - 1)) {
					iCurrentIndex = 0;
				} else {
					iCurrentIndex++;
				}
			}

			// if there are no IP's
			if (ssIPList.size() == 0) {
				return null;
			}
			sCurrentIP = ssIPList.elementAt(iCurrentIndex);

			return sCurrentIP;
		}

		/**
		 * Not synchronized, unlike the other accessors here; an empty string means no list has
		 * been set.
		 */
		public String getIPList() {
			if (ssIPList == null) {
				return "";
			}
			return ssIPList.toDelimited(",");
		}
	}

	/**
	 * Static helpers; getIPAddresses and getCurrentIP throw NullPointerException if called before
	 * init, since getInstance is null then.
	 */
	public static class SystemInfo {
		public static String getProductVersion() {
			return Version.sProductName + " build# " + Version.iMinor;
		}

		public static String getPort() {
			return "8080";
		}

		public static String getIPAddresses() {
			return SyvarioProfile.getInstance().getIPList();
		}

		public static String getCurrentIP() {
			return SyvarioProfile.getInstance().getCurrentIP();
		}

	}

	/**
	 * Created fresh by each init, so a list set before a re-init is lost and the environment
	 * variable is read again.
	 */
	public class IPStore {
		public static final String fnServerIP = "voceraip.txt";

		private String sIPList;

		public synchronized String getIPList() throws IOException {
			// The list set last, else this environment variable's; null when neither is there.
			return sIPList != null ? sIPList : System.getenv("SYVARIO_SERVER_IP_ADDRESS");
		}

		// The list is kept for this run only, not persisted.
		public synchronized void setIPList(String sData) throws IOException {
			sIPList = sData;
		}

	}

	/**
	 * Called during AddMessage dispatch after the general message listeners, with the appended
	 * message.
	 */
	public interface MessageAddListener {
		public void handleAddMessage(TextMessage tm);
	}

	public interface MessageDeleteListener {
		public void handleDeleteMessage(int iSeqNo);
	}

	/**
	 * Invoked with the sequence number and response text passed to handleMessageResponses.
	 */
	public interface MessageResponseListener {
		public void handleMessageResponses(int iSeqNo, String sResponses);
	}

	/**
	 * Receives the new state code and its reason, which is the empty string when none was given.
	 */
	public interface ConnectionStateChangeListener {
		public void onConnectionStateChange(int iState, String sCause);
	}
	
	public int iNewMessageDialogCount;

}
