/*
 * STAND-IN: the part of the Wireless Messaging API (JSR 120) that the program uses. No registry
 * serves it; the phone's SMS is a device, replaced by org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

/**
 * The stub declares only getAddress; JSR 120 also has setAddress and getTimestamp.
 */
public interface Message {
    String getAddress();
}
