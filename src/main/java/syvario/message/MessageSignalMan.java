package syvario.message;

import java.io.IOException;

/**
 * Holds the interface through which the message store tells its listeners of changes.
 */
public class MessageSignalMan {

    /**
     * Every change to the store reaches a listener through exactly one of these calls. iSeqNo
     * names the message concerned.
     */
    public interface Listener {
        public void handleInfo(String sUserName, String sServerIPAddr);
        public void handleClear();
        public void handleMessages(TextMessage[] tma);
        public void handleIncomingMessage(TextMessage tm);
        public void handleChangeMessageStatus(int iSeqNo, byte byStatus);
        public void handleDeleteMessage(int iSeqNo);
        public void handleMessageResponses(int iSeqNo, String sResponses);
        public void handleConnectionFailed(IOException e);
    }
}
