/*
 * Holds a message summary and converts it to and from KeyValueCodec's field format. Each member is
 * written as a plain key-value field under a short key and read back from the decoded Hashtable.
 */
package unnamed;

import java.util.Hashtable;

public final class Message2 {

    public String messageId;
    public long messageSenderId;
    public String messageSenderName;
    public String messageSubject;
    public boolean unread;
    public boolean mine;

    /**
     * StringBuffer.append writes a null string as the text null, and booleans are written as 1 or
     * 0.
     */
    public static String encode(Message2 messageToEncode) {

        final StringBuffer EncodedData = new StringBuffer();
        KeyValueCodec.appendField(EncodedData, "MID", messageToEncode.messageId);
        KeyValueCodec.appendField(EncodedData, "MSI", String.valueOf(messageToEncode.messageSenderId));
        KeyValueCodec.appendField(EncodedData, "MSN", messageToEncode.messageSenderName);
        KeyValueCodec.appendField(EncodedData, "MS", messageToEncode.messageSubject);
        KeyValueCodec.appendField(EncodedData, "MIN", messageToEncode.unread ? "1" : "0");
        KeyValueCodec.appendField(EncodedData, "MY", messageToEncode.mine ? "1" : "0");

        return EncodedData.toString();
    }

    public static Message2 decode(String encodedMessage) {

        final Hashtable DecodedMessage = KeyValueCodec.decodeFields(encodedMessage);
        final Message2 returnedMessageInstance = new Message2();
        returnedMessageInstance.messageId = (String) DecodedMessage.get("MID");
        // A missing or non-numeric MSI field makes parseLong throw NumberFormatException.
        returnedMessageInstance.messageSenderId = Long.parseLong((String) DecodedMessage.get("MSI"));
        returnedMessageInstance.messageSenderName = (String) DecodedMessage.get("MSN");
        returnedMessageInstance.messageSubject = (String) DecodedMessage.get("MS");
        // Only the exact string 1 reads as true, so an absent flag decodes as false.
        returnedMessageInstance.unread = "1".equals(DecodedMessage.get("MIN"));
        returnedMessageInstance.mine = "1".equals(DecodedMessage.get("MY"));

        return returnedMessageInstance;
    }
}
