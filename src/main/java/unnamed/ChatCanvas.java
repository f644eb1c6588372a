/*
 * Singleton canvas that shows one chat conversation at a time, taken from the sessions list at
 * currentIndex. startSession adds a session and wakes the sender thread. ChatSender works through
 * the same list, fills each session's messages and calls repaint on this instance. paint picks the
 * soft keys from the shown session's state and draws its messages bottom-up into an offscreen
 * image, setting the scroll flags that keyPressed checks through the session's scroll methods.
 * controller and sender start out null and must be set before startSession, commandAction or paint
 * runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pa.mobile.midlet.Controller;

/**
 * Shows the conversation of the current chat session.
 */
public final class ChatCanvas extends ScreenBase {

    /**
     * ChatSender and the reply handling reach the canvas through this single instance; the
     * constructor is private.
     */
    public static ChatCanvas instance = new ChatCanvas();

    /**
     * Supplies the username, mainScreen and contextPath; dereferenced without a null check.
     */
    public Controller controller;

    /**
     * Woken after a session is added or a close is queued, so requests go out without waiting for
     * its 10-second poll.
     */
    public ChatSender sender;

    /**
     * Holds ChatSession objects. Additions and removals here synchronize on the vector itself, and
     * ChatSender enumerates the same vector from its own thread.
     */
    public Vector sessions;

    /**
     * Index of the shown session. Paint shows it as "Conversation n", with n one higher.
     */
    public int currentIndex;

    public ReplyScreen sessionForm = null;

    /** State of the session that the soft keys were last set for; -1 for none. */
    private int commandState = -2;

    /**
     * Computed once, from the canvas height when the instance is created. Every UP or DOWN press
     * moves the session's scrollOffset by this amount.
     */
    public int scrollAmount = KeyValueCodec.divide(height, 2);

    private ChatCanvas() {
        this.sessions = new Vector();
        this.currentIndex = 0;
    }    

    /**
     * Wraps around: stepping past the last session goes back to index 0 and returns false. With 3
     * sessions, index 2 becomes 3, which is greater than 2, so it resets to 0.
     */
    public final boolean nextSession() {
        if (++this.currentIndex > sessions.size()-1) {
            this.currentIndex = 0;
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Does not wrap: stepping below 0 stays at 0 and returns false.
     */
    public final boolean previousSession() {
        if (--this.currentIndex < 0) {
            this.currentIndex = 0;
            return false;
        } 
        else {
            return true;
        }
    }

    /**
     * Returns null rather than throwing when the list is empty or the index is out of range, for
     * example after endSession shrinks the list. Every caller in this class checks for that null.
     */
    public final ChatSession currentSession() {
        try {
            return (ChatSession)sessions.elementAt(currentIndex);
        }
        catch (Exception ex) {
            return null;
        }
    }

	/*=======================================================
	  METHOD DEFINITION
      ======================================================= */


	/** Adds new chat session */
	public final void startSession(String serverId, String host, int port, int socketPort, String roomId, String securityToken) {
		ChatSession session = new ChatSession();
		session.serverId = serverId;
		session.host = host;
		session.port = port;
        // The session key is the security token; the socket port is not used.
        session.sessionKey = securityToken;
        session.roomId = roomId;
        session.username = this.controller.username;
        // The placeholder stays in the history. The sender replaces nothing and only appends "Chat
        // Session Started." once the server answers with R4.
        session.addMessage(null, "Starting chat session, please wait ...", System.currentTimeMillis());
        synchronized(sessions) {
		    this.sessions.addElement(session);
        }
        // The new session has state 0, so the sender's next request for it is the C2 join request.
        this.sender.wakeUp();
	}
	
	/** Ends chat session */
	public final void endSession(String sessionKey) {
        // Only the first session with a matching key is removed; if none matches, the list and
        // currentIndex stay as they are.
        synchronized (sessions) {
            for (int i=0; i < sessions.size(); i++) {
                ChatSession session = (ChatSession)sessions.elementAt(i);
                if (session.sessionKey.equals(sessionKey)) {
                    sessions.removeElementAt(i);
                    // Always goes back to the first session, because the removed one may have been
                    // the shown one or lain before it.
                    this.currentIndex = 0;
                    break;
                }
                
            }
        }
	}
	
	/*=======================================================
	  Handlers
      ======================================================= */

	public final void paint(Graphics g1) {        

        // Commands are removed and re-added below when the shown session's state changed, so the
        // soft keys always match the shown session. Changing them repaints, so not on every paint.
        int shownState = currentSession() == null ? -1 : currentSession().state;
        // commandState starts at -2, which neither a session state nor the -1 for no session can
        // equal, so the first paint always sets up the soft keys.
        boolean updateCommands = shownState != commandState;
        commandState = shownState;
        if (updateCommands) {
        removeCommand(Commands.replyCommand);
        removeCommand(Commands.userListCommand);
        removeCommand(Commands.inviteMoreCommand);
        removeCommand(Commands.closeConversationCommand);
        }
        
        //main panel. 
        if (footerPanel != null) {
            footerPanel.draw(g1, height - footerHeight);
        }
		
		//let the global header/footer draw if specified.
        String subject = Integer.toString(currentIndex + 1);
        // The header text changes with currentIndex, so it is set again on every paint before the
        // header is drawn.
        setHeader("/yoober_logo_bw.png","< Conversation " + subject + " >", 0, 0xffffff, Fonts2.smallFont);
        
        headerPanel.draw(g1, 0);

        int hPos;
        Image img;
        Graphics g;
        // Drawn into an offscreen image first, then copied below the header at headerHeight.
        img = Image.createImage(width, height);
        g = img.getGraphics();

        g.setColor(0x000000);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

        Vector messages;
        ChatSession session = currentSession();
        if (session != null) {
            synchronized (session.messages) {
                // Close is offered until the session is stopped (state 2), so it also appears
                // while the session is still starting.
                if (updateCommands && session.state != 2) {
                    addCommand(Commands.closeConversationCommand);
                }
                // Reply, user list and invite need a started session (state 1).
                if (updateCommands && session.state == 1) {
                    addCommand(Commands.replyCommand);
                    addCommand(Commands.userListCommand);
                    addCommand(Commands.inviteMoreCommand);
                }

                // Both flags are cleared and set again by the drawing loop below, so they always
                // describe the latest paint.
                session.canScrollUp = false;
                session.canScrollDown = false;

                messages = session.messages;
                // scrollOffset is -1 at the bottom, so hPos starts just above viewportHeight and
                // moves up. With a 15-pixel font, a 2-line message has lh 32. From hPos 199 with
                // viewportHeight 200, the bubble spans 167 to 199. Its lines are drawn at 184 and
                // 168, and the next message starts from 162.
                hPos = viewportHeight + currentSession().scrollOffset;
                g.setFont(Fonts2.bodyFont);

                // Messages are drawn from the bottom upwards, newest first
                for (int i=0; i < messages.size(); i++) {
                    String[] s = wrapMessage((StringTriple)messages.elementAt(i));
                    if (s != null) {
                        int lh = (Fonts2.bodyFont.getHeight() + 1) * s.length;
                        // A bubble whose top is still below the viewport is skipped whole; see the
                        // else branch.
                        if ((hPos - lh) < viewportHeight) {
                            g.setColor(((StringTriple)messages.elementAt(i)).key != null && ((StringTriple)messages.elementAt(i)).key.equals("Me")?0xcccccc : 0xffffff);
                            g.fillRoundRect(5, hPos - lh, width - 10, lh, 15, 15);
                            g.setColor(0x0);
                            for (int j=s.length - 1; j >=0; j--) {
                                hPos -= Fonts2.bodyFont.getHeight();
                                // Lines that fall below the visible area are not drawn and mark
                                // that there is more content below.
                                if (hPos > viewportHeight) {
                                    session.canScrollUp = true;
                                }
                                else {
                                    g.drawString(s[j], 15, hPos, Graphics.TOP|Graphics.LEFT);
                                }
                                hPos--;
                            }
                            hPos -= 5;
                            // Once the drawing position is a full line above the top, older
                            // messages are out of view. They are flagged for scrolling, and the
                            // loop stops early.
                            if (hPos <= -Fonts2.bodyFont.getHeight()) {
                                session.canScrollDown = true;
                                break;
                            }
                        }
                        else {
                            // The skipped message still uses up its height, so the messages above
                            // it keep their positions.
                            hPos -= lh;
                            session.canScrollUp = true;
                        }
                    }
                }
            }
        }
        g1.drawImage(img, 0, headerHeight, Graphics.TOP|Graphics.LEFT);
	}
	
	public final void commandAction(Command c, Displayable d) {
        if (c == Commands.replyCommand) {
            // Replies always go to the session at currentIndex; screen state 20 is the one
            // ChatSender checks before repainting.
            sessionForm = new ReplyScreen((ChatSession)sessions.elementAt(currentIndex), this.controller.mainScreen);
            this.controller.mainScreen.refreshView(20);
        }
        else if (c == Commands.userListCommand) {
            this.controller.mainScreen.setState(21);        
        }
        else if (c == Commands.inviteMoreCommand) {
            this.controller.mainScreen.setState(22);
        }
        else if (c == Commands.closeConversationCommand) {
            // Either button first navigates away from the dialog; only OK closes the session.
            ConfirmAlert confirmAlert = new ConfirmAlert("", "Leave Chatroom?", null, new Command[]{Commands.okCommand, Commands.cancelCommand}, this.controller, 2) {
                public final void commandAction(Command command, Displayable displayable) {
                    controller.mainScreen.navigate();
                    if (command == Commands.okCommand) {
                        ChatSession session = (ChatSession)ChatCanvas.this.sessions.elementAt(ChatCanvas.this.currentIndex);
                        // Queued as operation "c" with value "cs", which buildRequest turns into a
                        // C5 request. Setting state 2 removes the reply and close keys at the next
                        // paint.
                        session.queueOutgoing("cs", "c");
                        session.addMessage(null, "Closing chat session...", System.currentTimeMillis());
                        session.state = 2;
                        ChatCanvas.this.sender.wakeUp();
                        // With other sessions open, the view moves to the next one, wrapping to
                        // index 0 from the last. The closed session stays in the list until the
                        // server's R5 reply removes it.
                        if (ChatCanvas.this.sessions.size() > 1) {
                            ChatCanvas.this.nextSession();
                            controller.mainScreen.setState(20);
                        }
                        else {
                            controller.mainScreen.setState(6);
                        }
                    }
                }
            };
            this.controller.mainScreen.showDialog(confirmAlert);
        }
        else {
            // Other commands go to commandTarget, as on every ScreenBase.
            super.commandAction(c, d);
        }
           
	}

	public final void keyPressed(int key) {
        // UP and DOWN are always consumed here, even when nothing can scroll. Every other game
        // action goes to the right menu.
        int gameAction = getGameAction(key);
        boolean drawText = false;
        if (gameAction == UP) {
            // currentSession() returns null with no sessions; then there is nothing to scroll.
            if (currentSession() != null && currentSession().scrollUp(scrollAmount)) {
                drawText = true;
            }
        } else if (gameAction == DOWN) {
            if (currentSession() != null && currentSession().scrollDown(scrollAmount)) {
                drawText = true;
            }
        }

        if (drawText) {
            repaint();
        } 
        else if (gameAction == DOWN || gameAction == UP) {
            //do nothing
        }
        else {
            rightMenu.onGameAction(gameAction);
        }

	}

    // Keep in mind we may represent messages without a name
    private String[] wrapMessage(StringTriple t) {
        StringBuffer buff = new StringBuffer();
        // A null or empty key gives a line without a sender, as used for status messages.
        // Otherwise the text becomes "name : text".
        if (t.key != null && t.key.length() > 0) {
            buff.append(t.key + " : ");
        }
        buff.append(t.value);
        // Wrapped 30 pixels narrower than the canvas, because paint draws text at x 15 inside a
        // bubble inset by 5 on each side.
        return TextWrap.wrapText(Fonts2.bodyFont, buff.toString(), width - 30);
    }
}
