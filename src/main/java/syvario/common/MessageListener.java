/*
 * Adapter with empty bodies for the info, clear, message, status, deletion, response and
 * connection-failure callbacks, so a subclass overrides only the events it handles.
 */
package syvario.common;

import java.io.IOException;

import syvario.message.MessageSignalMan;
import syvario.message.TextMessage;

public abstract class MessageListener implements MessageSignalMan.Listener {
    public void handleInfo(String sUserName, String sServerIPAddr) {}
	public void handleClear() {}
	public void handleMessages(TextMessage[] tma) {}
	public void handleIncomingMessage(TextMessage tm) {}
	public void handleChangeMessageStatus(int iSeqNo, byte byStatus) {}
	public void handleDeleteMessage(int iSeqNo) {}
    public void handleMessageResponses(int iSeqNo, String sResponses) {}
	public void handleConnectionFailed(IOException e) {}
}
