package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Stack;

import javax.microedition.io.HttpConnection;

import pa.mobile.midlet.Controller;

/** 
 * Uploads pending messages through http.
 *
 * No multiple connections; only one thread for 
 * sending requests. Polling request after 
 * 10 seconds of idle time.
 */
public final class MessageUploader extends NetworkThread {
	
	/**
	 * Decides the idle poll payload: "0" until enableHeartbeat() is called, then the heart beat command.
	 */
	private boolean sendEmpty = true;
	
	/** Poll boolean determines when to stop polling */
	private boolean pollEnabled = false;
	
	/** Session cookie */
	public String sessionId = null;
	
	/** Pending uploads */
	private Stack pending = null;
	
	/** Shared HTTP connection */
	private HttpConnection connection = null;
    
    public Controller controller;
    
    /** Performs Chat message uploads */
    public MessageUploader(Controller controller) {
        this.controller = controller;
        pending = new Stack();
    }
	
	/** Makes further poll requests send the heart beat
	 * command instead of an empty request. */
	public final void enableHeartbeat() {
		sendEmpty = false;
	}
	
	/*========================================================
		! Threaded loop !
	=========================================================*/
	
	public final void run() {        
		try {
			StringBuffer b = new StringBuffer();
			while (running) {
				// The stack is popped, so queued events are sent newest first. A batch that could not
				// be sent is still in b and goes out again with them.
				synchronized (pending) {
					while (!pending.empty()) {
						b.append(pending.pop());
						b.append("\uf0008");
					}
				}
				
				// Only send when the event queue is not empty
				if (b.length() > 0) {
					try {
						synchronized (LOCK) {
							// Shares LOCK with ChatSender so the two threads never hold
							// connections at the same time.
							connection = openPostConnection(controller.serverHttpUrl, -1, sessionId, "/mob.mob");
							send(b.toString());
						}
						b.setLength(0);
					}
					catch (IOException ex) {
						// Kept for the next pass, unless too long to be written at all.
						if (ex instanceof UTFDataFormatException) b.setLength(0);
					}
                    catch (Exception e) {
                        b.setLength(0);
                    }
					finally {
						closeConnection();
					}
				}
				
				// See if we have some more pending data
				boolean gotMoreData = false;
				synchronized (pending) {
					if (!pending.empty()) {
						gotMoreData = true;
					}
				}
				
				// Wait after processing all the events
				if (!gotMoreData) {
					try {
						synchronized (this) {
							// Up to 10 seconds; enqueue wakes it early. The poll payload is queued
							// even if woken by a new event, but not while a failed batch waits.
							wait(10000L);
							if (pollEnabled && b.length() == 0) {
								if (sendEmpty) {
									enqueue("0");
								}
								else {
									enqueue(HEART_BEAT_COMMAND_STRING);
								}
							}
						}
					}
					catch (InterruptedException ignore) {
					}
				}
			}
            
		}
		catch (SecurityException e) {
            controller.mainScreen.showError("", "Network access is required. Please start application again and enable network access.", true);				
        }
        catch (Throwable ex) {
            controller.mainScreen.showError("", ">>>" + ex.getMessage(), true);
        }
		finally {
			closeConnection();
		}
	}
    
    private static final String HEART_BEAT_COMMAND_STRING;
    
    static {
        StringBuffer s = new StringBuffer();
        // Each code ends with the record separator, like the batches built in run.
        s.append("29").append("\uf0008");
        s.append("11").append("\uf0008");
        s.append("21").append("\uf0008");
        s.append("28").append("\uf0008");
        KeyValueCodec.appendValue(s, "M1");
        KeyValueCodec.appendField(s, "S1", "t");
        HEART_BEAT_COMMAND_STRING = s.toString();        
    }
    
    /*==========================================================
        Polling/ Connection management
    ===========================================================*/
    
    /** Enables polling, so the MessageUploader
     * periodically sends PING requests to server. */
    public final synchronized void enablePolling() {
        pollEnabled = true;
    }
    
    /** Disables polling so the MessageUploader
     * no longer sends PING requests. */
    public final synchronized void disablePolling() {
        pollEnabled = false;
    }
    
    /** Closes current connection */
    private synchronized void closeConnection() {
        try {
            if (connection != null) connection.close();
        }
        catch (IOException ignore) {
        }
    }
    
    /*==========================================================
        Queueing events
    ===========================================================*/
    
    public final void enqueue(String eventData) {
        try {
            synchronized (pending) {
                pending.push(eventData);
            }
            synchronized (this) {
                notifyAll();
            }
        }
        catch (Throwable ex) {}
    }
    
	/*==========================================================
		Sending events
	===========================================================*/
	
	/** Sends all pending data to server */
	private void send(String content) throws IOException {
		DataOutputStream dos = null;
		DataInputStream din = null;
		
		dos = connection.openDataOutputStream();
		try {
			dos.writeUTF(content);
			dos.flush();
		}
		finally {
			dos.close();
		}
		
		// The first reply supplies the cookie that later connections send.
		if (sessionId == null) {
			if (connection != null) {
				sessionId = findSessionCookie(connection);
			}
		}
		
		// Handle response 
		din = connection.openDataInputStream();
		String response;
		try {
			response = din.readUTF();
		}
		finally {
			din.close();
		}
        
		controller.handleServerReply(response);		
	}	
}
