/*
 * STAND-IN: the phone's SMS. MicroEmulator opens "sms://" through the class
 * org.microemu.cldc.sms.Connection; this one sends nothing over the air. It records each text it is
 * asked to send: in SENT, and as a line "SMS to <address>: <text>" on standard output.
 */
package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** Each sent text as "address" TAB "text". */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    /**
     * newMessage ignores the type and always gives a TextMessage, whereas in the Wireless
     * Messaging API a binary type gives a BinaryMessage.
     */
    public Message newMessage(String type, final String address) {
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return address;
            }

            public void setPayloadText(String data) {
                text = data;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        SENT.add(message.getAddress() + "\t" + text);
        System.out.println("SMS to " + message.getAddress() + ": " + text);
    }

    public void close() {
    }
}
