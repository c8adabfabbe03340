package syvario.message;

/**
 * One text message of the user's message store.
 */
public class TextMessage {

    // Status flags, one bit each; the other bits have no name of their own
    public static final byte tmRead = 2;
    public static final byte tmArchived = 8;
    public static final byte tmUrgent = 32;

    /**
     * Indexed by bit number. No name contains another, so a flag is found in a status string by
     * substring.
     */
    private static final String[] ssStatusNames = {
        "Bit0", "Read", "Bit2", "Archived", "Bit4", "Urgent", "Bit6", "Bit7"
    };

    public int iSeqNo;
    public int iType;
    public String sFrom;
    public String sFromUserName;
    public String sText;
    public String sHeader;
    public byte byStatus;
    public long iTimeStamp;

    /**
     * The names of the flags set in byStatus joined by commas, e.g. "Read,Urgent"; "" if none.
     */
    public static String getStatusString(byte byStatus) {
        StringBuffer sb = new StringBuffer();
        // Bit i of byStatus maps to ssStatusNames[i]. For example, 34 (bits 1 and 5) gives
        // "Read,Urgent", and 0 gives "".
        for (int i = 0; i < ssStatusNames.length; i++) {
            if ((byStatus & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? "," : "").append(ssStatusNames[i]);
            }
        }
        return sb.toString();
    }
}
