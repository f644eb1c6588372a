package unnamed;

import java.util.Hashtable;

public final class Message2 {

    public String messageId;
    public long messageSessionId;
    public String messageSenderName;
    public String messageStatus;
    public boolean minimized;
    public boolean mine;

    /**
     * The keys must match those read in decode. Booleans travel as 1 or 0, and null string fields
     * are written as the text null.
     */
    public static String encode(Message2 messageToEncode) {

        final StringBuffer EncodedData = new StringBuffer();
        KeyValueCodec.appendField(EncodedData, "MID", messageToEncode.messageId);
        KeyValueCodec.appendField(EncodedData, "MSI", String.valueOf(messageToEncode.messageSessionId));
        KeyValueCodec.appendField(EncodedData, "MSN", messageToEncode.messageSenderName);
        KeyValueCodec.appendField(EncodedData, "MS", messageToEncode.messageStatus);
        KeyValueCodec.appendField(EncodedData, "MIN", messageToEncode.minimized ? "1" : "0");
        KeyValueCodec.appendField(EncodedData, "MY", messageToEncode.mine ? "1" : "0");

        return EncodedData.toString();
    }

    /**
     * A missing or non-numeric MSI throws. Other missing fields stay null, and a flag is true only
     * for exactly 1.
     */
    public static Message2 decode(String encodedMessage) {

        final Hashtable DecodedMessage = KeyValueCodec.decodeFields(encodedMessage);
        final Message2 returnedMessageInstance = new Message2();
        returnedMessageInstance.messageId = (String) DecodedMessage.get("MID");
        returnedMessageInstance.messageSessionId = Long.parseLong((String) DecodedMessage.get("MSI"));
        returnedMessageInstance.messageSenderName = (String) DecodedMessage.get("MSN");
        returnedMessageInstance.messageStatus = (String) DecodedMessage.get("MS");
        returnedMessageInstance.minimized = "1".equals((String) DecodedMessage.get("MIN"));
        returnedMessageInstance.mine = "1".equals((String) DecodedMessage.get("MY"));

        return returnedMessageInstance;
    }
}
