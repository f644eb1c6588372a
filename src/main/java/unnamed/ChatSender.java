/*
 * Background thread that keeps every chat session in ChatCanvas.instance.sessions talking to the
 * server. Each pass sends each session one POST request under the shared LOCK. The request is
 * either one that failed earlier or one built from the session's state and outbox. The one UTF
 * reply is read and split into records, and handleCommand applies each record to the session's
 * state, members and messages and repaints the canvas when it is shown. Between passes the thread
 * waits up to 10 seconds while sessions exist, or until wakeUp when there are none.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Exchanges the pending commands of every chat session with the server.
 */
public final class ChatSender extends NetworkThread {
    /**
     * Ends the wait at the bottom of run early, so new sessions or queued commands are sent right
     * away.
     */
    public final void wakeUp() {
        synchronized (this) {
            notifyAll();
        }
    }
    
    public final void run() {
        while (running) {
            /* Process all connected sessions */
            Enumeration sessions = ChatCanvas.instance.sessions.elements();
            while (sessions.hasMoreElements()) {
                ChatSession session = (ChatSession)sessions.nextElement();
                
                // Built before taking LOCK, so draining the outbox does not hold the shared
                // network lock. A request whose exchange failed goes out again first.
                String data = session.unsent != null ? session.unsent : buildRequest(session);
                // Cleared before sending and set again only by the IOException branch, so one
                // failed request is kept for the next pass. A SecurityException or any other error
                // drops it.
                session.unsent = null;
                HttpConnection conn = null;
                try {
                    String response = null;
                    synchronized (LOCK) {
                        DataOutputStream dout;
                        // A session that already has a cookie sends it, so the server can match
                        // requests to that session.
                        conn = openPostConnection(session.host, session.port, session.cookie, ChatCanvas.instance.controller.contextPath);
                        dout = conn.openDataOutputStream();
                        try {
                            dout.writeUTF(data);
                            dout.flush();
                        }
                        finally {
                            dout.close();
                        }
                        // A non-OK status is handled like a network failure: the request is kept
                        // in unsent and sent again on the next pass.
                        if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                            throw new IOException("http status was not equal to OK.");
                        }
                        
                        int retries = 0;
                        // The cookie is read only for a session without one. findSessionCookie is
                        // tried up to five times: failures at retries 0 to 3 loop again, and the
                        // fifth one throws.
                        while (true) {
                            try {
                                if (session.cookie == null) {
                                    if (conn != null) {
                                        session.cookie = findSessionCookie(conn);
                                    }
                                }
                                break;
                            }
                            catch (IOException ex) {
                                if (retries++ > 3) {
                                    throw ex;
                                }
                            }
                        }
                        
                        DataInputStream din = conn.openDataInputStream();
                        try {
                            response = din.readUTF();
                        }
                        finally {
                            din.close();
                        }
                    }                            
                    // The reply is handled after LOCK is released, so screen updates do not hold
                    // up other network threads.
                    processReply(session, response);
                }
                catch (IOException ex) {
                    session.unsent = data;
                }
                catch (SecurityException ex) {
                    ChatCanvas.instance.controller.mainScreen.showError("", "Network access is required. Please start application again and enable network access.", true);                        
                }
                catch (Throwable ex) {
                    ChatCanvas.instance.controller.mainScreen.showError("","Unexpected Error", true);
                }
                finally {
                    if (conn != null) {
                        try {
                            conn.close();
                        }
                        catch (IOException ignore) {
                        }
                    }
                }
            }
            
            /* Wait for new work, or poll again after 10 seconds while sessions exist. */
            try {                
                synchronized (this) {
                    // The emptiness check and the wait both run inside the monitor that wakeUp
                    // synchronizes on, so a wakeUp cannot slip in between them.
                    if (!ChatCanvas.instance.sessions.isEmpty()) {
                        wait(10000L);
                    }
                    else {
                        wait();
                    }
                }
            }
            catch (InterruptedException ignore) {
            }
        }
    }
    
    /** Handles every record of the server reply */
    private void processReply(ChatSession session, String data) {
        // Each record is dispatched on its own, so a reply can start a session, update members and
        // deliver messages at once.
        final String RECORD_SEPARATOR = "\uf0008";
        Tokenizer records = new Tokenizer(data, RECORD_SEPARATOR);
        while (records.hasMoreElements()) {
            String record = (String)records.nextElement();
            handleCommand(session, record);
        }
    }
    
    private void handleCommand(ChatSession session, String record) {
        if (record != null && record.length() != 0) {
            final String FIELD_SEPARATOR = "\uf0001"; 
            // The first field is the command code; a record with no fields keeps the "0" error
            // code. The second field, if present, is decoded into a Hashtable of parameters.
            String commandCode = "0";            
            Tokenizer fields = new Tokenizer(record, FIELD_SEPARATOR);
            if (fields.hasMoreElements()) {
                commandCode = (String)fields.nextElement();
            }
            
            Hashtable params = null;
            if (fields.hasMoreElements()) {
                String sparams = (String)fields.nextElement();
                params = KeyValueCodec.decodeFields(sparams);
            }
            
            if (commandCode.equals("0")) {
                String errorCode = (String)params.get("code");
                logError(errorCode);
            }
            else if (commandCode.equals("R4")) {
                // State 1 gives the canvas the reply, user list and invite keys at its next paint.
                // The repaint happens only when the chat screen (state 20) shows this very
                // session.
                session.state = 1;
                session.addMessage("", "Chat Session Started.", System.currentTimeMillis());
                if (ChatCanvas.instance.controller.mainScreen.state == 20) {
                    if (ChatCanvas.instance.currentSession().equals(session)) {
                        ChatCanvas.instance.repaint();
                    }
                }
            }
            else if (commandCode.equals("R7")) {
                // Each pk_cp entry gives a member id (cpu), display name (cpd) and online flag
                // (cpi). Existing members are updated and unknown ones added.
                Vector tokens = (Vector) params.get("pk_cp");
                Hashtable map;
                for (int i=0; tokens != null && i < tokens.size(); i++) {
                    map = (Hashtable) tokens.elementAt(i);
                    session.updateMember((String)map.get("cpu"), (String)map.get("cpd"), (String)map.get("cpi"));
                }
            }
            else if (commandCode.equals("R3")) {
                Vector tokens = (Vector)params.get("pk_m");
                Hashtable map = null;
                
                for (int i = 0; tokens != null && i < tokens.size(); i++) {
                    map = (Hashtable) tokens.elementAt(i);
                    if (map != null ) {
                        String msu = (String) map.get("msu");
                        String mt = (String) map.get("mt");
                        String mc = (String) map.get("mc");
                        // Entries missing the sender, type or content are skipped.
                        if (msu != null && msu.length() >  0 &&
                            mt != null && mt.length() > 0 &&
                            mc != null && mc.length() > 0) {
                            // Type "c" carries membership events in mc, which update the member
                            // list and add a status line without a sender. mc values other than
                            // the five handled ones are ignored. Any other type is chat text from
                            // msu.
                            if (mt.equals("c")) {
                                if (mc.equals("js")) {
                                    session.updateMember(msu, null, "1");
                                    session.addMessage(null, msu + " joins the chat.", System.currentTimeMillis());                                    
                                }
                                else if (mc.equals("cs")) {
                                    session.removeMember(msu);
                                    session.addMessage(null, msu + " has left the chat.", System.currentTimeMillis());                                                                    
                                }
                                else if (mc.equals("inv")) {
                                    session.updateMember(msu, null, "0");
                                    session.addMessage(null, msu + " was invited to chat.", System.currentTimeMillis());                                                                    
                                }
                                else if (mc.equals("di")) {
                                    session.removeMember(msu);
                                    session.addMessage(null, msu + " didn't response to your invitation.", System.currentTimeMillis());                                                                                                        
                                }
                                else if (mc.equals("cd")) {                                
                                    session.removeMember(msu);
                                    session.addMessage(null, msu + "'s connection was dropped.", System.currentTimeMillis());                                                                                                                                            
                                }
                            }
                            else {
                                session.addMessage(msu, mc, System.currentTimeMillis());
                            }                        
                        }
                    }
                }
                // Unlike R4, this repaints whenever the chat screen is up, whichever session it
                // shows.
                if (ChatCanvas.instance.controller.mainScreen.state == 20) {
                    ChatCanvas.instance.repaint();
                }
            }    
            else if (commandCode.equals("R5")) {
                // The server confirms the close, and the session leaves the canvas list;
                // currentIndex resets to 0 there.
                String sessionKey = session.sessionKey;
                ChatCanvas.instance.endSession(sessionKey);
            }
        }
    }
    private static void logError(String errorCode) {
        System.out.println("exception:"+ errorCode);
    }
    
    /**
     * A request is the session key, a separator and then the body. A session in state 0 sends only
     * the C2 join, with room, key and username, and its outbox stays queued. For other states the
     * outbox becomes C3 message records followed by a closing C1. For example, one queued "m" item
     * "hi" gives the key, then C3 with message hi, then C1, each record ending in a separator.
     */
    private static String buildRequest(ChatSession session) {
        StringBuffer data  = new StringBuffer();
        
        /* st key to identify session */
        data.append(session.sessionKey);
        data.append("\uf0010");
        
        if (session.state == 0) {
            KeyValueCodec.appendValue(data, "C2");
            KeyValueCodec.appendField(data, "RID", session.roomId);
            KeyValueCodec.appendField(data, "st", session.sessionKey);
            KeyValueCodec.appendField(data, "username", session.username);
        }
        else {
            // The outbox is emptied here, so queued commands are sent once; if the exchange fails,
            // run sends this request again.
            Vector tokens = session.drainOutbox();            
            if (tokens != null) {
                StringTriple cmd;
                for (int i = 0; tokens != null && i < tokens.size(); i++) {
                    cmd = (StringTriple) tokens.elementAt(i);
                    if (cmd.extra.equals("m")) {                
                        KeyValueCodec.appendValue(data, "C3") ;
                        KeyValueCodec.appendField(data, "message", cmd.value);                    
                        data.append("\uf0008");                                                
                    }
                    else if (cmd.extra.equals("c")) {
                        // A close request ends the body at once: later queued items and the C1 are
                        // not added, and those items are already out of the outbox.
                        if ("cs".equals(cmd.value)) {
                            KeyValueCodec.appendValue(data, "C5");
                            data.append("\uf0008");
                            return data.toString();                        
                        }
                    }
                }
            }
            KeyValueCodec.appendValue(data, "C1");            
            data.append("\uf0008");
        }
        
        return data.toString();
    }
}
