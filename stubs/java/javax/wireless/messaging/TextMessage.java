/*
 * STAND-IN: the part of the Wireless Messaging API (JSR 120) that the program uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);

    String getPayloadText();
}
