/*
 * Per-conversation data shared by the ChatSender thread and the ChatCanvas painting thread. The
 * members, messages and outbox vectors are each locked on the vector itself. The scalar fields,
 * such as state, scrollOffset, cookie and the scroll flags, are read and written by both sides
 * without a lock.
 */
package unnamed;

import java.util.Vector;

/**
 * A chat session holds the state of one chat conversation.
 * Instances of this class are manipulated by the ChatSender
 * and ChatCanvas that use it.
*/
public final class ChatSession {

    public String serverId;

    public String roomId;

    public String sessionKey;

    /** Host for this session */
    public String host;

    /** Port number for this session */
    public int port;
    
    /** Chat members */
    public Vector members = new Vector();
    
    /** List of chat messages, newest first */
    public Vector messages = new Vector();

    /** Outgoing commands for this session */
    public Vector outbox = new Vector();

    /** Session state: 0 not started, 1 started, 2 stopped */
    public int state = 0;
    
    public String username;
    
    public String cookie = null;

    /** A request whose exchange failed; the next pass sends it again. */
    public String unsent = null;

    public boolean canScrollUp = false;

    public boolean canScrollDown = false;

    /** Scroll offset from bottom */
    public int scrollOffset = -1;

    /**
     * Inserted at index 0, so index 0 is always the newest message, and paint draws from there
     * upwards.
     */
    public final void addMessage(String key, String value, long timeMillis) {
        StringTriple triple = new StringTriple();
        triple.key = key;
        triple.value = value;
        synchronized (messages) {
            messages.insertElementAt(triple, 0);
        }
    }

    /**
     * operation "m" marks a chat message and "c" a control command. Only "c" with value "cs" has
     * an effect in buildRequest.
     */
    public final void queueOutgoing(String data, String operation) {
        StringTriple message = new StringTriple();
        message.value = data;
        message.extra = operation;
        synchronized (outbox) {
            outbox.addElement(message);
        }
    }

    /**
     * The copy and the clear happen under one lock. An item queued concurrently therefore lands
     * either in this batch or in the outbox for the next one, and is never lost or sent twice by
     * this method.
     */
    public final Vector drainOutbox() {
        Vector outgoing = new Vector();
        synchronized (outbox) {
            StringTriple message;
            for (int i = 0; i < outbox.size(); i++) {
                message = (StringTriple) outbox.elementAt(i);
                outgoing.addElement(message);
            }
            outbox.removeAllElements();
        }
        return outgoing;
    }

    /**
     * If there's not such contact in this room it
     * is added.
     */
    public final void updateMember(String jid, String displayName, String isOnline) {
        ContactEntry contact;
        synchronized (members) {
            for (int i = 0; i < members.size(); i++) {
                contact = (ContactEntry) members.elementAt(i);
                if (contact.id.equals(jid)) {
                    if (displayName != null && displayName.length() > 0) {
                        contact.label = displayName;
                    }
                    if (isOnline != null && isOnline.length() > 0) {
                        contact.selected = isOnline.equals("1");
                    }
                    return;
                }
            }
            contact = new ContactEntry();
            contact.id = jid;
            contact.label = displayName;
            contact.selected = "1".equals(isOnline);
            members.addElement(contact);
        }
    }

    /**
     * Removes only the first member whose id matches and reports whether one was found.
     */
    public final boolean removeMember(String jid) {
        synchronized (members) {
            ContactEntry contact;
            for (int i = 0; i < members.size(); i++) {
                contact = (ContactEntry) members.elementAt(i);
                if (contact.id.equals(jid)) {
                    members.removeElementAt(i);
                    return true;
                }
            }
            return false;
        }        
    }


    /**
     * Matches the member id against the contact's name.
     */
    public final boolean hasMember(Contact c) {
        synchronized (members) {
            ContactEntry tmp;
            for (int i = 0; i < members.size(); i++) {
                tmp = (ContactEntry) members.elementAt(i);
                if (tmp.id.equals(c.name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only allowed when the last paint found older messages above the top. A larger offset pushes
     * the messages down to reveal them.
     */
    public final boolean scrollUp(int height) {
        if (canScrollDown) {
            scrollOffset += height;
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Moves back toward the newest messages, but never below -1, the bottom position. From offset
     * 99, a step of 100 would give -1; from -1, it would give -101, which is clamped to -1 and
     * clears the flag.
     */
    public final boolean scrollDown(int height) {
        if (canScrollUp) {
            scrollOffset -= height;
            if (scrollOffset < -1) {
                scrollOffset = -1;
                canScrollUp = false;
            }
            return true;
        }
        else {
            return false;
        }
    }
}
