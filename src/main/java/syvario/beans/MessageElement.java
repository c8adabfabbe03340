/*
 * Wraps a TextMessage as a CodeElement. The sequence number becomes the code, the sender the name
 * and the text the description, while the numeric type and status are stored as strings. Read,
 * archived and urgent states are tested by searching the status string for markers from
 * TextMessage.getStatusString. The send time is held as a GMT Calendar that feeds the date, time
 * and title strings built for a new-message display.
 */
package syvario.beans;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import syvario.common.Util;
import syvario.message.TextMessage;

/**
 * Wrapper class for text messages.
 */
public class MessageElement extends CodeElement {
    /**
     * Send time in GMT. Every date and time formatter below reads its fields from this calendar,
     * so the output is GMT, not local time.
     */
    Calendar cSent;
    String sSyvarioPhoneNo;
    String sStatus;
    
    private MessageElement(int iSeqNo, int iType, String sFrom,
                           String sPhone, String sSubject,
                           int iStatus, long iTimeStamp) {
        super(String.valueOf(iSeqNo), sFrom, sSubject);
        setType(String.valueOf(iType));
        // The byte cast keeps only the low eight bits of iStatus before it is turned into text.
        setStatus(TextMessage.getStatusString((byte)iStatus));
        
        sSyvarioPhoneNo = sPhone;
        Date d = new Date (iTimeStamp);
        cSent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cSent.setTime(d);
    }

    public MessageElement(TextMessage tm) {
    	// tm.sFromUserName is stored as sSyvarioPhoneNo, and tm.sText becomes the description.
    	this(tm.iSeqNo, tm.iType, tm.sFrom, tm.sFromUserName, tm.sText,
    	     tm.byStatus, tm.iTimeStamp);
    }

    public boolean isArchived() {
        return isMessageArchived(getStatus());
    }

    public void setStatus(String sStatus) {
        this.sStatus = sStatus;
    }

    public String getStatus() {
        return sStatus;
    }

    public boolean isUnread() {
        return isUnreadMessage(getStatus());
    }

    public boolean isRead() {
        return isReadMessage(getStatus());
    }

    public static boolean isUnreadMessage(String sMessageStatus) {
        // Any status lacking the read marker counts as unread, archived messages included.
        return !isReadMessage(sMessageStatus);
    }
    
    public static boolean isReadMessage(String sMessageStatus) {
        String sStatus = TextMessage.getStatusString(TextMessage.tmRead);
        // Substring test, so a status string combining several markers still matches. A null
        // status throws NullPointerException.
        return sMessageStatus.indexOf(sStatus) >= 0;
    }

    public static boolean isMessageArchived(String sMessageStatus) {
        String sStatus = TextMessage.getStatusString(TextMessage.tmArchived);
        return sMessageStatus.indexOf(sStatus) >= 0;
    }

    public static boolean isUrgent(String sMessageStatus) {
        String sStatus = TextMessage.getStatusString(TextMessage.tmUrgent);
        return sMessageStatus.indexOf(sStatus) >= 0;
    }

    public boolean isUrgentMessage() {
        return isUrgent(getStatus());
    }

    public String getSentDateTime() {
    	return getSentDate() + " " + getSentTime();
    }

    public Calendar getSentDateAsCalendar () {
        return cSent;
    }
    public boolean equalsSentDate (Calendar c) {
        if(c.get(Calendar.YEAR) == cSent.get(Calendar.YEAR) &&
                c.get(Calendar.MONTH) == cSent.get(Calendar.MONTH) &&
                    c.get(Calendar.DAY_OF_MONTH) == cSent.get(Calendar.DAY_OF_MONTH))
            return true;
        return false;
    }

    public String getSentDate () {
        // Calendar.MONTH is zero-based, hence +1. Month 2 and day 5 give "3/5/" followed by the
        // year, with no zero padding.
        int iMonth = cSent.get(Calendar.MONTH) + 1;
        int iDay = cSent.get(Calendar.DAY_OF_MONTH);
        int iYear = cSent.get(Calendar.YEAR);
        StringBuffer sb = new StringBuffer ();
        sb.append(iMonth).append("/").append(iDay).append("/").append(iYear);
        return sb.toString();
    }

    public String getSentTime() {
        int iHour = cSent.get(Calendar.HOUR);
        // HOUR runs 0 to 11, so 0 is shown as 12. Seven minutes past midnight GMT becomes 12:07
        // AM, with minutes padded to two digits by Util.preFixString.
        iHour = (iHour==0 ? 12 : iHour);
        int iMinutes = cSent.get(Calendar.MINUTE);
        int iAMPM = cSent.get(Calendar.AM_PM);
        StringBuffer sb = new StringBuffer ();
        sb.append(iHour).append(":");
        sb.append(Util.preFixString(String.valueOf(iMinutes),"0",2)).append(" ");
        sb.append(iAMPM==0?"AM":"PM");
        return sb.toString();
    }

    /**
     * @see CodeElement#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object obj1) {
        MessageElement me = (MessageElement) obj1;
        // Returns 1 when this message was sent at or before the other, otherwise 0, and never a
        // negative value. CodeElementList.insertionSort shifts while compareTo is positive, so
        // this puts the newest messages first.
        if (cSent.getTime().getTime()<=me.cSent.getTime().getTime()) {
            return 1;
        }

        return 0;
    }

    public String getMessageTitle() {
        StringBuffer sbTitle = new StringBuffer ();
        String sFrom = getName();
        String sQualifier = "";
        // The Urgent/New qualifier only reaches the title when there is no sender name. Otherwise
        // the title is "Message from" plus the sender.
        if (isUrgentMessage())
            sQualifier = "Urgent ";
        else
            sQualifier = "New ";
        if(Util.isNull(sFrom))
            sbTitle.append(sQualifier).append("message");
        else
            sbTitle.append("Message from " + sFrom);
        return sbTitle.toString();
    }

    public String getNewMessageString() {
        StringBuffer sbMessage = new StringBuffer (getSentDateTime() + "\n");
        String sDescription = getDescription();
        if(!Util.isNull(sDescription)) {
            // Descriptions over 60 characters are cut to the first 60 plus "...", so a
            // 75-character text shows 63 characters.
            sbMessage.append(sDescription.length() > 60?sDescription.substring(0,60)+"...":sDescription);
        }
        return sbMessage.toString();
    }
}
