/*
 * Runs the chat client MIDlet. It reads server settings from the application descriptor and builds
 * the screen controller, uploader, request sender and chat sender, then logs in with stored
 * credentials or shows state -1. Server replies come in as text through handleServerReply. Each
 * reply is split into records, and each record into a pack type and encoded fields; the record is
 * then routed to a handler that updates the contact list, the message store or the current screen.
 * Outgoing requests are built with KeyValueCodec and queued on the MessageUploader. Message paging
 * shares state among pageSize, messageStore.pageIndex, subjectKeys and count. initialize must run
 * before any handler, because they all use the objects it creates.
 */
package pa.mobile.midlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.ComposeScreen;
import unnamed.ChatCanvas;
import unnamed.ChatSender;
import unnamed.Commands;
import unnamed.ConfirmAlert;
import unnamed.Contact;
import unnamed.Fonts;
import unnamed.GameKeyListener;
import unnamed.KeyValueCodec;
import unnamed.Message;
import unnamed.Message2;
import unnamed.MessageStore;
import unnamed.MessageUploader;
import unnamed.NameConstants;
import unnamed.ProfileForm;
import unnamed.RecordStores;
import unnamed.RegisterForm;
import unnamed.RequestSender;
import unnamed.SortedItemList;
import unnamed.TextItem;
import unnamed.Tokenizer;

public class Controller extends MIDlet {
    private Display display;
    /**
     * Replaced on every initialize; handlers and the public send methods go through whichever
     * instance is current.
     */
    public RequestSender serverClient;
    /**
     * Its state field is read by many handlers below to decide whether to redraw, change screens
     * or only show a notice.
     */
    public GameKeyListener mainScreen = null;
    /**
     * Set to null by pauseApp and destroyApp, and rebuilt by initialize and by error codes -4 and
     * 1. Requests are queued here with enqueue.
     */
    public MessageUploader network = null;
    public String serverHttpUrl = null;
    /**
     * Falls back to "/.cc" in the constructor when the descriptor has no Chat.ContextPath.
     */
    public String contextPath = null;
    /**
     * True only when the "settings" store holds exactly "true" for inboxNotification; gates the
     * new-message notice in handleNewMessages.
     */
    public boolean inboxNotification = false;
    /**
     * Gates the "moved online" notice in handleContactStatus; read the same way as
     * inboxNotification.
     */
    public boolean onlineNotification = false;
    public String username = null;
    public String name = null;
    public String firstName = null;
    public String lastName = null;
    /**
     * Kept in memory so handleLoginSuccess can write it to the store after a successful login.
     */
    private String password = null;
    /**
     * Besides the contacts, its extras vector collects recipient names picked for composing or a
     * room update; sendTypedMessage and sendRoomUpdate empty it after use.
     */
    public SortedItemList contactList = null;
    public MessageStore messageStore = null;
    /**
     * Number of message subjects per page; set in initialize and shared with MessageStore and
     * getCurrentPage.
     */
    public int pageSize;
    /**
     * Its pendingType holds the screen state to return to after a send, guarded by synchronizing
     * on the box itself.
     */
    public ComposeScreen inputBox = null;
    public ProfileForm profileForm = null;
    public boolean loggedIn = false;

    /**
     * Only reads descriptor properties and gets the Display, so no screens or network objects
     * exist until startApp calls initialize.
     */
    public Controller() {
        serverHttpUrl = getAppProperty("Server.HttpURL");
        getAppProperty("Server.SocketURL");
        getAppProperty("Server.SocketPort");
        contextPath = getAppProperty("Chat.ContextPath");
        if (contextPath == null) contextPath = "/.cc";
        display = Display.getDisplay(this);
    }

    /**
     * Builds every collaborator, then either logs in with stored credentials or moves to state -1.
     * Runs from startApp and again through reinitialize after an invalid-handshake alert.
     */
    private void initialize() {
        mainScreen = new GameKeyListener(this, display);
        // The viewport height of the contact view and twice the default font height go to
        // KeyValueCodec.divide; the result sizes every message page.
        pageSize = KeyValueCodec.divide(mainScreen.contactView.viewportHeight, Fonts.defaultFont.getHeight() * 2);
        contactList = new SortedItemList();
        messageStore = new MessageStore(pageSize);
        // A reinitialize replaces the running uploader and chat sender, so they are stopped first.
        if (network != null) network.stopWorker();
        network = new MessageUploader(this);
        serverClient = new RequestSender(this);
        inputBox = new ComposeScreen(this);
        // ChatCanvas.instance is shared; it is pointed at this controller and given a freshly
        // started sender, and any previous sender is stopped first so that two workers never run
        // at once.
        ChatCanvas.instance.controller = this;
        if (ChatCanvas.instance.sender != null) ChatCanvas.instance.sender.stopWorker();
        ChatCanvas.instance.sender = new ChatSender();
        ChatCanvas.instance.sender.startWorker();
        try {
            // The stored username wins and the descriptor's Username property is only a fallback;
            // the password comes only from the store.
            username = RecordStores.getKeyedValue("settings", "username");
            if (username == null) {
                username = getAppProperty("Username");
            }

            password = RecordStores.getKeyedValue("settings", "password");
        } catch (RecordStoreException ex) {
            // not found
        }
        // State 1 is set before the credential check; handleMessagePack later treats states 1 and
        // 2 as the cue to show a page instead of the main menu.
        mainScreen.setState(1);
        // Auto-login needs both values. If either is missing, the default notification settings
        // are seeded and the user lands on state -1; otherwise login sets state 2 and queues the
        // request.
        if (username == null || password == null) {
            try {
                // set default values for display settings
                RecordStores.addKeyedRecord("settings", "inboxNotification", "true");
                RecordStores.addKeyedRecord("settings", "userOnlineNotification", "true");
            } catch (RecordStoreException ex) {
                // thrown if not new keys
            }
            mainScreen.setState(-1);
        } else {
            login(username, password);
        }
        try {
            // A missing value gives false, since "true".equals(null) is false. If the store throws
            // instead, defaults are written but the flags keep their previous values.
            inboxNotification = "true".equals(RecordStores.getKeyedValue("settings", "inboxNotification"));
            onlineNotification = "true".equals(RecordStores.getKeyedValue("settings", "userOnlineNotification"));

        } catch (RecordStoreException ex) {
            try {
                // set default values for display settings
                RecordStores.addKeyedRecord("settings", "inboxNotification", "true");
                RecordStores.addKeyedRecord("settings", "userOnlineNotification", "true");
            } catch (RecordStoreException ex1) {
            }
        }
    }

    /**
     * Also runs when the MIDlet resumes after pauseApp, which leaves network null, so a resume
     * rebuilds all collaborators and logs in again if credentials are stored.
     */
    public void startApp() throws MIDletStateChangeException {
        initialize();
    }

    /**
     * Stops both workers and drops the references; it does not call notifyDestroyed, because the
     * platform drives this path.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (network != null) {
            network.stopWorker();
            network = null;
        }
        if (ChatCanvas.instance != null && ChatCanvas.instance.sender != null) {
            ChatCanvas.instance.sender.stopWorker();
            ChatCanvas.instance.sender = null;
        }
    }

    /**
     * Stops both workers but keeps the references, then asks the platform to end the MIDlet; pack
     * type "4" from the server ends up here.
     */
    public final void exitApp() {
        if (network != null) {
            network.stopWorker();
        }
        if (ChatCanvas.instance != null && ChatCanvas.instance.sender != null) {
            ChatCanvas.instance.sender.stopWorker();
        }

        notifyDestroyed();
    }

    /**
     * The session id is cleared before the worker stops. network then stays null until startApp
     * runs initialize again.
     */
    public void pauseApp() {
        if (network != null) {
            network.sessionId = null;
            network.stopWorker();
        }
        network = null;
    }

    /**
     * Synchronized on the controller while it scans the contacts. Only the first contact whose
     * userId matches is added to the recipients, followed by a switch to state -11; with no match
     * nothing changes.
     */
    public final void composeTo(long userId) {
        synchronized (this) {
            for (int i = 0; i < contactList.items.size(); i++) {
                if (((Contact) contactList.items.elementAt(i)).userId == userId) {
                    contactList.extras.addElement(((Contact) contactList.items.elementAt(i)).name);
                    mainScreen.setState(-11);
                    break;
                }
            }
        }
    }

    public final void deleteMessage(Message2 subject) {
        // The subject is removed locally before the server is told, so the page rebuilt by
        // showNextPage no longer lists it.
        messageStore.removeSubject(subject.messageId);
        serverClient.sendDeleteMessage(subject.messageId);
        showNextPage();
    }

    public final void sendTypedMessage() {
        // All names gathered in extras receive the typed text in one group request, and extras is
        // emptied right after so the next compose starts with no recipients.
        serverClient.sendGroupMessage(inputBox.getString(), contactList.extras.elements());
        contactList.extras.removeAllElements();

        // Uses the same lock as handleMessageStatus, so only one of the two restores pendingType
        // and clears it.
        synchronized (inputBox) {
            inputBox.setString("");

            // move back to previous screen
            if (mainScreen.state == 12 && inputBox.pendingType != null) {
                int pt = inputBox.pendingType.intValue();
                if (pt == 7) {
                    showNextPage();
                } else {
                    mainScreen.setState(pt);
                }

                inputBox.pendingType = null;
            }
        }
    }

    /**
     * Three cases: with subject and body, state 10 is shown with a table holding both; with only a
     * subject, the body is looked up locally; with no subject, the current page is shown.
     */
    public final void showMessage(Message2 subject, Message body) {
        if (subject != null) {
            if (body != null) {
                // Message is available to be shown
                Hashtable data = new Hashtable();
                data.put("message", subject);
                data.put("body", body);
                mainScreen.changeState(10, data);

                // Only unread subjects are reported and re-stored, so opening a message again
                // sends no second mark-viewed request.
                if (subject.unread) {
                    storeMessageSubject(subject);
                }
                // Done for both the fresh and the stored body, so every message actually opened
                // reaches markNewest.
                messageStore.markNewest(body);
            } else {
                showStoredMessage(subject);
            }
        } else {
            showNextPage();
        }
    }

    /**
     * Bodies are keyed by messageId. On a miss the screen goes to state 2 and the body is
     * requested; the server's type "14" reply comes back through handleMessageReply, which calls
     * showMessage with the body filled in.
     */
    public final void showStoredMessage(Message2 subject) {
        Message body = (Message) messageStore.bodies.get(subject.messageId);
        if (body != null) {
            // This message body is stored locally; show it
            Hashtable data = new Hashtable();
            data.put("message", subject);
            data.put("body", body);
            mainScreen.changeState(10, data);
            if (subject.unread) {
                storeMessageSubject(subject);
            }
            messageStore.markNewest(body);
        } else {
            // The message body is not stored locally, so request it from the server
            mainScreen.setState(2);
            serverClient.sendGetMessageBody(subject.messageId);
        }
    }

    private void storeMessageSubject(Message2 subject) {
        // The server hears first; the flag is then cleared so that the encoded copy saved under
        // MSG_SUBJECTS is stored as read.
        serverClient.sendMarkViewed(subject.messageId);

        // clear the unread flag before storing the subject
        subject.unread = false;
        try {
            RecordStores.updateKeyedRecord("MSG_SUBJECTS", subject.messageId, Message2.encode(subject));
        } catch (RecordStoreException ex) {
            // A failed update discards the whole MSG_SUBJECTS store, not just this record.
            RecordStores.deleteStore("MSG_SUBJECTS");
        }
    }

    /**
     * Reads MID, MB and MT from the reply. A body is built only when the subject is already in the
     * store; otherwise the page is shown again. A non-numeric MT makes Long.parseLong throw out of
     * this handler.
     */
    public final void handleMessageReply(Hashtable data) {
        String mid = (String) data.get("MID");
        String messageBody = (String) data.get("MB");
        String mdt = (String) data.get("MT");
        Message2 subject = (Message2) messageStore.subjects.get(mid);
        if (subject != null) {
            Message body = new Message();
            body.subjectKey = mid;
            body.body = messageBody;
            body.timestamp = Long.parseLong(mdt);
            messageStore.saveMessage(body);
            showMessage(subject, body);
        } else {
            showNextPage();
        }
    }

    public final void startChat(Contact contact) {
        serverClient.sendChatRequest(contact.name);
    }

    public final void sendNameUpdate(String firstName, String lastName) {
        serverClient.sendNameUpdate(firstName, lastName);
    }

    /**
     * Stores the credentials in fields before the request so handleLoginSuccess can save them. The
     * request opens with the number 2, followed by encoding, username, password, device and
     * version fields. The worker is started before the request is queued.
     */
    public final void login(String un, String pw) {
        mainScreen.setState(2);
        password = pw;
        username = un;
        StringBuffer sb = new StringBuffer();
        KeyValueCodec.appendInt(sb, 2);
        KeyValueCodec.appendField(sb, "encoding", System.getProperty("microedition.encoding"));
        KeyValueCodec.appendField(sb, "username", un);
        KeyValueCodec.appendField(sb, "password", pw);
        KeyValueCodec.appendField(sb, "device", getAppProperty("Device"));
        KeyValueCodec.appendField(sb, "_VN_", getAppProperty("MIDlet-Version"));
        network.startWorker();
        network.enqueue(sb.toString());
    }

    public final void quit() {
        notifyDestroyed();
        // After the platform is told to end the MIDlet, polling is turned off and the heartbeat
        // on, and exitApp then stops both workers.
        network.disablePolling();
        network.enableHeartbeat();
        this.exitApp();
    }

    /**
     * Records are handled one at a time in arrival order, so a later record in the same reply sees
     * the screen and store changes made by earlier ones. Empty records between separators are
     * skipped.
     */
    public final void handleServerReply(String response) {
        if (response != null && response.length() > 0) {
            Enumeration records = new Tokenizer(response, "\uf0008");
            while (records.hasMoreElements()) {
                String record = (String) records.nextElement();
                if (record != null && record.length() > 0) {
                    handleServerRecord(record);
                }
            }
        }
    }

    /**
     * Splits a record on its field separator: the first field is the pack type and the second is
     * decoded into a Hashtable. Pack types not listed below are ignored.
     */
    private void handleServerRecord(String responseRecord) {
        if (responseRecord == null || responseRecord.length() == 0) return;

        Enumeration fields = new Tokenizer(responseRecord, "\uf0001");
        // Defaults to "0", so a record with no fields at all is routed to error handling.
        String packType = "0";

        if (fields.hasMoreElements()) packType = (String) fields.nextElement();

        Hashtable rd = null;
        if (fields.hasMoreElements()) {
            String rs = (String) fields.nextElement();

            rd = KeyValueCodec.decodeFields(rs);
        }
        if (packType.equals("0")) {
            String code = (String) rd.get("code");
            String emsg = (String) rd.get("emsg");
            // The whole raw record is passed on so that codes without their own message can still
            // show what arrived.
            handleErrorCode(code, emsg, responseRecord);
        } else if (packType.equals("4")) {
            exitApp();
        } else if (packType.equals("1")) {
            handleLoginSuccess(rd);
        } else if (packType.equals("2")) {
            firstName = (String) rd.get("firstName");
            // Uses the lower-case "lastname" key, the same key handleLoginSuccess reads; the
            // profile form is then rebuilt after the names are set.
            lastName = (String) rd.get("lastname");
            profileForm = new ProfileForm(this);
        } else if (packType.equals("13")) {
            handleMessagePack(rd);
        } else if (packType.equals("20")) {
            handleContactList(rd);
        } else if (packType.equals("25")) {
            handleContactsDeleted(rd);
        } else if (packType.equals("21")) {
            handleContactStatus(rd);
        } else if (packType.equals("12")) {
            handleMessageStatus(rd);
        } else if (packType.equals("30")) {
            handleFriendRequest(rd);
        } else if (packType.equals("22")
                || packType.equals("31")) {
            // User added to contacts by other party
            if (-16 == mainScreen.state
                    || -15 == mainScreen.state) {
                mainScreen.setState(5);
            }
            mainScreen.showInfo("", "Contact added to your contact list.", 0, true);
        } else if (packType.equals("32")) {
            sendSmsInvitation(rd);
        } else if (packType.equals("11")) {
            handleNewMessages(rd);
        } else if (packType.equals("R2")) {
            handleChatRoomInfo(rd);
        } else if (packType.equals("R1")) {
            handleChatInvitations(rd);
        } else if (packType.equals("14")) {
            handleMessageReply(rd);
        } else if (packType.equals("RLMS")) {
            handleMoreMessageIds(rd);
        } else if (packType.equals("30_OK")) {
            onInviteSucceeded();
        } else if (packType.equals("4_OK")) {
            onProfileUpdated();
        }
    }

    /**
     * Copies the names the user entered into the controller fields once the server confirms. This
     * needs profileForm, which is set by handleLoginSuccess or pack type "2".
     */
    private void onProfileUpdated() {
        firstName = profileForm.firstName;
        lastName = profileForm.lastName;
        profileForm.showProgress("Update succeed.");
        profileForm.addCommand(Commands.okCommand);
    }

    private void onInviteSucceeded() {
        // Only the invite screen state -17 is left for state 5; the success notice is shown in
        // every state.
        if (mainScreen.state == -17) {
            mainScreen.changeState(5, null);
        }
        mainScreen.showWarning("", "Inviting operation succeed.", 0, false);
    }

    /**
     * TNM, when present, sets the total message count used for paging. Each entry of pk_m becomes
     * a subject. Unlike handleNewMessages, no insertSubjectKey call is made here.
     */
    private void handleMessagePack(Hashtable data) {
        if (data != null) {
            String tnm = (String) data.get("TNM");
            if (tnm != null) {
                messageStore.count = Integer.parseInt((String) data.get("TNM"));
            }
            String key = null;
            // add a subject for each message in the pack
            Vector pack = (Vector) data.get("pk_m");
            if (pack != null) {
                Enumeration mess = pack.elements();
                while (mess.hasMoreElements()) {
                    Hashtable m = (Hashtable) mess.nextElement();
                    key = (String) m.get("MID");
                    String ssi = (String) m.get("MSI");
                    String sn = (String) m.get("MSN");
                    String ms = (String) m.get("MS");
                    String min = (String) m.get("MIN");
                    String mdt = (String) m.get("MT");
                    String mb = (String) m.get("MB");
                    String mu = (String) m.get("MY");

                    try {
                        // A bad MSI or MT value, or any other failure, drops only that message and
                        // the loop goes on with the next one.
                        messageStore.addSubject(key, Long.parseLong(ssi), sn, ms, mb, "true".equals(min), "true".equals(mu), Long.parseLong(mdt));
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // While the screen is still in state 1 or 2, the page is shown; from any other state the
        // main menu opens.
        if (mainScreen.state == 1 || mainScreen.state == 2) {
            showNextPage();
        } else {
            mainScreen.showMainMenu();
        }
    }

    /**
     * Each invitation is checked and shown as its own confirm dialog. The first invalid one shows
     * an error and returns, so later invitations in the same record are not shown. contactId is
     * read from the outer record, not from each invitation.
     */
    private void handleChatInvitations(Hashtable data) {
        Vector invitations = null;
        if (data != null && data.size() > 0) {
            invitations = (Vector) data.get("INS");
        }
        for (int i = 0; invitations != null && i < invitations.size(); i++) {
            Hashtable invitation = (Hashtable) invitations.elementAt(i);

            final String serverId = (String) invitation.get("serverId");
            final String serverIp = (String) invitation.get("serverIp");
            final String serverHttpPort = (String) invitation.get("serverHttpPort");
            final String serverSocketPort = (String) invitation.get("serverSocketPort");
            final String securityToken = (String) invitation.get("securityToken");
            final String roomId = (String) invitation.get("roomId");

            final String inviterName = (String) invitation.get("inviterName");
            int iHttpPort = 0;
            int iSocketPort = 0;
            try {
                iHttpPort =
                        Integer.parseInt(serverHttpPort);
                iSocketPort =
                        Integer.parseInt(serverSocketPort);
                // A null port string makes Integer.parseInt throw NumberFormatException, and
                // missing fields throw here, so both failures share the catch below. Both ports
                // must be above zero, for example "80" and "5222" pass while "0" fails.
                if (!(serverIp != null && iHttpPort > 0 && iSocketPort > 0 && securityToken != null && roomId != null && inviterName != null)) throw new Exception();
            } catch (Exception ex) {
                mainScreen.showError("", "error occursed while retrieving chat invitations", true);
                return;
            }
            final int httpPort = iHttpPort;
            final int socketPort = iSocketPort;

            String contactId = (String) data.get("contactId");
            String text = inviterName + " wants to chat with you.";

            ConfirmAlert alert = new ConfirmAlert("", text,
                    AlertType.CONFIRMATION,
                    new Command[]{Commands.chatCommand, Commands.declineCommand}, this, 11) {
                // The per-invitation values are copied into fields of the alert so each dialog
                // joins its own room, no matter how many invitations the loop shows.
                private final String chatServerId = serverId;
                private final String chatServerIp = serverIp;
                private final int chatHttpPort = httpPort;
                private final int chatSocketPort = socketPort;
                private final String chatRoomId = roomId;
                private final String chatSecurityToken = securityToken;

                public final void commandAction(Command command, Displayable displayable) {
                    // The base handler runs first. Only the chat command joins, through the
                    // controller reference the alert inherits; decline does nothing more here.
                    super.commandAction(command, displayable);
                    if (command == Commands.chatCommand) {
                        Controller.joinChatRoomFromInvite(controller,
                                chatServerId, chatServerIp,
                                chatHttpPort, chatSocketPort,
                                chatRoomId, chatSecurityToken);
                    }
                }
            };
            alert.detailText = contactId;
            mainScreen.showDialog(alert);
        }
    }

    private void joinChatRoom(String serverId, String serverIp,
            int httpPort, int socketPort,
            String roomId, String securityToken) {
        // The chat session starts before the switch to state 20, so the chat screen opens with a
        // session in place.
        ChatCanvas.instance.startSession(serverId, serverIp, httpPort, socketPort, roomId, securityToken);
        mainScreen.setState(20);
    }

    /**
     * Same checks as chat invitations minus the inviter name; serverId may be null. Any failure
     * shows "Chat Error" and the room is not joined.
     */
    private void handleChatRoomInfo(Hashtable data) {
        String serverId = (String) data.get("serverId");
        String serverIp = (String) data.get("serverIp");
        String serverHttpPort = (String) data.get("serverHttpPort");
        String serverSocketPort = (String) data.get("serverSocketPort");
        String securityToken = (String) data.get("securityToken");
        String roomId = (String) data.get("roomId");

        int httpPort = 0;
        int socketPort = 0;
        try {
            httpPort = Integer.parseInt(serverHttpPort);
            socketPort = Integer.parseInt(serverSocketPort);
            if (!(serverIp != null && httpPort > 0 && socketPort > 0 && securityToken != null && roomId != null)) throw new Exception();
        } catch (Exception ex) {
            mainScreen.showError("", "Chat Error", true);
            return;
        }

        joinChatRoom(serverId, serverIp, httpPort, socketPort, roomId, securityToken);
    }

    /**
     * Contacts are matched by the "i" field. A new one is added to the list, and an existing one
     * is updated in place. The view is touched only in state 6. The display names of online
     * contacts of type 0 are joined, for example "A, B", into a single notice.
     */
    private void handleContactStatus(Hashtable data) {
        Enumeration contactStatii = ((Vector) data.get("contacts")).elements();
        StringBuffer onlineFriends = new StringBuffer();
        while (contactStatii.hasMoreElements()) {
            Hashtable cs = (Hashtable) contactStatii.nextElement();
            Contact existingContact = contactList.findByKey((String) cs.get("i"));
            boolean newContact = false;

            if (existingContact == null) {
                // A type 1 contact only produces the friend-request notice when it is new, so
                // repeated status updates for it stay quiet.
                newContact = true;
                existingContact = new Contact();
            }

            existingContact.name = (String) cs.get("i");
            existingContact.sortKey = (String) cs.get(NameConstants.TAG);

            existingContact.userId = Long.parseLong((String) cs.get("u"));
            existingContact.displayName = (String) cs.get("d");
            existingContact.type = Integer.parseInt((String) cs.get("s"));
            existingContact.online = "true".equals(cs.get("o"));

            TextItem item = null;
            try {
                if (newContact) {
                    contactList.addItem(existingContact);
                    // warn the user about a friend request
                    if (existingContact.type == 1) {
                        mainScreen.showInfo("", existingContact.displayName + " wants to add you to the friends list.", 0, false);
                    }

                    // show the full line item if the user is already looking at the contact list
                    if (mainScreen.state == 6) {
                        item = mainScreen.createContactItem(existingContact);
                        mainScreen.contactView.addItem(item);
                    }
                } else if (mainScreen.state == 6) {
                    // update the icon of the existing contact view line item
                    item = (TextItem) mainScreen.contactView.getItem(contactList.indexOf(existingContact.name) + 1);
                    String imagePath = null;
                    // Types 1 and 3 share one icon, and type 0 picks its icon by online flag; any
                    // other type leaves imagePath null.
                    switch (existingContact.type) {
                        case 1:
                            imagePath = "/friend_invited_bw.png";
                            break;
                        case 0:
                            imagePath = existingContact.online ? "/friend_online_bw.png" : "/friend_offline_bw.png";
                            break;
                        case 2:
                            imagePath = "/friend_blocked.png";
                            break;
                        case 3:
                            imagePath = "/friend_invited_bw.png";
                            break;
                    }
                    item.setImagePath(imagePath);
                }

                if (mainScreen.state == 6) GameKeyListener.updateContactItem(existingContact, item);

                if (existingContact.online && existingContact.type == 0) {
                    if (onlineFriends.length() > 0) onlineFriends.append(", ");
                    onlineFriends.append(existingContact.displayName);
                }
            } catch (Exception ex) {
                mainScreen.showError("", "Controller:413:" + ex.getMessage(), true);
            }
        }

        if (onlineNotification && onlineFriends.length() > 0) {
            mainScreen.showInfo("", onlineFriends + " user(s) moved online", 0, false);
        }

        // refresh the contact list view
        mainScreen.refreshView(6);
    }

    /**
     * Works in two passes. The first collects the display names of listed contacts that are known;
     * only if at least one is known does the second pass remove every listed id and repaint. A
     * record naming only unknown contacts changes nothing.
     */
    private void handleContactsDeleted(Hashtable data) {
        // Record the names of all contacts deleted in the message
        StringBuffer deletedFriends = new StringBuffer();
        Enumeration deleteContacts = ((Vector) data.get("contacts")).elements();
        while (deleteContacts.hasMoreElements()) {
            Hashtable nextContact = (Hashtable) deleteContacts.nextElement();
            String deletedContactId = (String) nextContact.get("contactId");
            if (contactList.findByKey(deletedContactId) != null) {
                if (deletedFriends.length() > 0) deletedFriends.append(", ");
                deletedFriends.append(contactList.findByKey(deletedContactId).displayName);
            }
        }

        // Display a message indicating the names of the deleted contacts
        if (deletedFriends.length() > 0) {
            mainScreen.showInfo("", deletedFriends + " contact(s) have been deleted", 0, false);

            // Now actually delete the contacts
            deleteContacts = ((Vector) data.get("contacts")).elements();
            while (deleteContacts.hasMoreElements()) {
                Hashtable nextContact = (Hashtable) deleteContacts.nextElement();
                String deletedContactId = (String) nextContact.get("contactId");
                contactList.remove(deletedContactId);
            }

            // repaint the contact view
            mainScreen.contactView.repaint();
        }
    }

    /**
     * The list is cleared first, so a null record or one without contacts leaves it empty and does
     * not trigger a refresh.
     */
    private void handleContactList(Hashtable data) {
        contactList.clear();
        Vector contacts = null;
        if (data != null) {
            contacts = (Vector) data.get("contacts");
            if (contacts != null) {
                Enumeration e = contacts.elements();
                while (e.hasMoreElements()) {
                    Hashtable t = (Hashtable) e.nextElement();
                    Contact c = new Contact();
                    c.name = (String) t.get("i");
                    c.userId = Long.parseLong((String) t.get("u"));
                    c.sortKey = (String) t.get(NameConstants.TAG);
                    c.displayName = (String) t.get("d");
                    c.type = Integer.parseInt((String) t.get("s"));
                    c.online = "true".equals(t.get("o"));
                    contactList.addItem(c);
                }
                mainScreen.refreshView(6);
            }
        }
    }

    /**
     * Queues one block with two records. The first is a "15" request that carries the missing keys
     * among the first 5 subjects, or no mids when none are missing; the second is a bare "20". A
     * separator follows each record.
     */
    private void requestMessageList() {
        // request the missing subjects of the first messages, then the contact list
        Vector missing = messageStore.getMissingKeys(0, 5);

        StringBuffer messageBlock = new StringBuffer();
        KeyValueCodec.appendValue(messageBlock, "15");

        if (missing.size() > 0) messageBlock.append(KeyValueCodec.encodeList("mids", missing.elements()));
        messageBlock.append("\uf0008");
        messageBlock.append("20");
        messageBlock.append("\uf0008");
        network.enqueue(messageBlock.toString());
    }

    /**
     * Each entry is a Hashtable whose first key is a message id; only that key is inserted. The
     * paging step that asked for more ids is then retried through showNextPage.
     */
    private void handleMoreMessageIds(Hashtable data) {
        Vector deleted = (Vector) data.get("mids");
        for (int i = 0; deleted != null && i < deleted.size(); i++) {
            Hashtable nextDeleted = (Hashtable) deleted.elementAt(i);
            Enumeration de = nextDeleted.keys();
            if (de.hasMoreElements()) {
                String mid = (String) de.nextElement();
                messageStore.insertSubjectKey(mid);
            }
        }
        showNextPage();
    }

    /**
     * A null page means getCurrentPage has queued a request and the screen waits in state 2;
     * otherwise state 7 gets the page.
     */
    public final void showNextPage() {
        if (getCurrentPage() == null) {
            mainScreen.setState(2);
        } else {
            mainScreen.changeState(7, getCurrentPage());
        }
    }

    /**
     * Works in three steps. With pageSize 6, pageIndex 1, 10 keys and a count of 25: 12 is over 10
     * and 10 is under 25, so an LMS request asks for 12 more ids after the last key. With enough
     * keys, a "15" request fetches the subjects missing in the slice 6 to 11. Otherwise the
     * present subjects in that slice are returned, stopping at the end of the keys.
     */
    private Vector getCurrentPage() {
        String requestKey = null;
        Vector vec;

        // The lock covers only the size check and the read of the last key, which other code may
        // change.
        synchronized (messageStore.subjectKeys) {
            if ((messageStore.pageIndex + 1) * pageSize > messageStore.subjectKeys.size() && messageStore.subjectKeys.size() < messageStore.count) {
                requestKey = (String) messageStore.subjectKeys.elementAt(messageStore.subjectKeys.size() - 1);
            }
        }

        if (requestKey != null) {
            StringBuffer s = new StringBuffer();

            KeyValueCodec.appendValue(s, "LMS");
            KeyValueCodec.appendField(s, "MID", requestKey);
            KeyValueCodec.appendField(s, "NML", String.valueOf(pageSize * 2));
            network.enqueue(s.toString());
            mainScreen.setState(2);
            return null;
        }

        vec = messageStore.getMissingKeys(messageStore.pageIndex * pageSize, pageSize);

        if (vec.size() > 0) {
            StringBuffer s = new StringBuffer();

            KeyValueCodec.appendValue(s, "15");
            s.append(KeyValueCodec.encodeList("mids", vec.elements()));
            network.enqueue(s.toString());
            mainScreen.setState(2);
            return null;
        }

        vec = new Vector();

        // generate the next page list; do not over-run the array
        for (int i = messageStore.pageIndex * pageSize; i < (messageStore.pageIndex + 1) * pageSize && i < messageStore.subjectKeys.size(); i++) {
            Message2 msg = messageStore.getSubject(i);

            if (msg != null) {
                vec.addElement(msg);
            }
        }

        return vec;
    }

    /**
     * Sets the names and the profile form, marks the session logged in, and inserts every returned
     * message id. It then saves credentials, requests the first subjects and contacts, and starts
     * polling and the heartbeat.
     */
    private void handleLoginSuccess(final Hashtable data) {
        name = (String) data.get("name");
        firstName = (String) data.get("firstName");
        lastName = (String) data.get("lastname");
        profileForm = new ProfileForm(this);
        loggedIn = true;
        String key = null;

        Vector returnedKeys = (Vector) data.get("mids");
        for (int i = 0; returnedKeys != null && i < returnedKeys.size(); i++) {
            Hashtable nextKey = (Hashtable) returnedKeys.elementAt(i);
            Enumeration e = nextKey.keys();
            if (e.hasMoreElements()) {
                key = (String) e.nextElement();
                messageStore.insertSubjectKey(key);
            }
        }

        try {
            // Each credential is written only when none is stored, so an existing record is never
            // overwritten here.
            if (null == RecordStores.getKeyedValue("settings", "username")) {
                RecordStores.addKeyedRecord("settings", "username", username);
            }
            if (null == RecordStores.getKeyedValue("settings", "password")) {
                RecordStores.addKeyedRecord("settings", "password", password);
            }
        } catch (RecordStoreException rsEx) {
        }
        requestMessageList();
        network.enablePolling();
        network.enableHeartbeat();
    }

    /**
     * Builds the text from three optional fields. For example, ok="x" with blocked="y" gives
     * "Message sent to x", a newline, then "y are blocked contacts". It is shown as info when "ok"
     * is present and as a warning otherwise.
     */
    private void handleMessageStatus(Hashtable data) {
        StringBuffer buff = new StringBuffer();
        if (data.get("notFound") != null) {
            String s = (String) data.get("notFound");
            buff.append(s + " are not on your contact list");
            buff.append("\n");
        }

        if (data.get("ok") != null) {
            String s = (String) data.get("ok");
            buff.append("Message sent to " + s);
            buff.append("\n");
        }

        if (data.get("blocked") != null) {
            String s = (String) data.get("blocked");
            buff.append(s + " are blocked contacts");
        }

        if (data.get("ok") != null) {
            mainScreen.showInfo("", buff.toString(), 0, true);
        } else {
            mainScreen.showWarning("", buff.toString(), 0, true);
        }

        // Restores the screen the same way as sendTypedMessage, but a pending state of 7 is set
        // directly instead of rebuilding the page.
        synchronized (inputBox) {
            // move back to previous screen
            if (mainScreen.state == 12 && inputBox.pendingType != null) {
                mainScreen.setState(inputBox.pendingType.intValue());
                inputBox.pendingType = null;
            }
        }
    }

    /**
     * Shows a confirm dialog naming the requester. Approve sends sendCancelRequest and any other
     * command sends sendFriendRemove; both are sent before the base handler runs.
     */
    private void handleFriendRequest(Hashtable data) {
        final String[] names = new String[]{
            (String) data.get("name"), (String) data.get("username")
        };

        final String contactId = (String) data.get("contactId");

        String text = names[0] + " wants to add you to the friends list.";

        ConfirmAlert alert = new ConfirmAlert("", text,
                AlertType.CONFIRMATION,
                new Command[]{Commands.approveCommand, Commands.declineCommand}, this,
                10) {
            private final String contactKey = contactId;
            private final Controller controller = Controller.this;

            public final void commandAction(Command command, Displayable displayable) {
                if (command == Commands.approveCommand) {
                    controller.serverClient.sendCancelRequest(contactKey);
                } else {
                    controller.serverClient.sendFriendRemove(contactKey);
                }

                super.commandAction(command, displayable);
            }
        };
        alert.detailText = contactId;
        mainScreen.showDialog(alert);
    }

    private void handleNewMessages(Hashtable data) {
        // TNM must be present here: a missing value makes parseInt throw, and unlike
        // handleMessagePack no parse error is caught. msgs counts the entries for the notice.
        messageStore.count = Integer.parseInt((String) data.get("TNM"));
        int msgs = 0;
        Enumeration msgList = ((Vector) data.get("pk_m")).elements();
        while (msgList.hasMoreElements()) {
            Hashtable messageSubject = (Hashtable) msgList.nextElement();
            msgs++;
            String key = (String) messageSubject.get("MID");
            String ssi = (String) messageSubject.get("MSI");
            String sn = (String) messageSubject.get("MSN");
            String ms = (String) messageSubject.get("MS");
            String min = (String) messageSubject.get("MIN");
            String mdt = (String) messageSubject.get("MT");
            String mb = (String) messageSubject.get("MB");
            String mu = (String) messageSubject.get("MY");
            // The key is inserted before the subject is added, so new messages join the key list
            // used for paging.
            messageStore.insertSubjectKey(key);
            messageStore.addSubject(key, Long.parseLong(ssi), sn, ms, mb, "true".equals(min), "true".equals(mu), Long.parseLong(mdt));
        }
        if (inboxNotification) {
            mainScreen.showInfo("", msgs + " new message(s) arrived", 0, false);
        }
        // Only a visible message list, state 7, is rebuilt; other screens get just the notice.
        if (mainScreen.state == 7) {
            showNextPage();
        }
    }

    /**
     * Opens a message connection on port 5000 and sends one text message to the given mobile
     * number on the same port. The text is a download link built around authCode. A network or
     * permission failure shows a warning and quietly sets state -16, and the connection is closed
     * in every case, ignoring close errors.
     */
    private void sendSmsInvitation(Hashtable data) {
        MessageConnection conn = null;
        try {
            TextMessage smsConn;
            StringBuffer dest;
            StringBuffer text;
            conn = (MessageConnection) Connector.open("sms://:5000");
            smsConn = null;
            dest = new StringBuffer();
            dest.append("sms://");
            dest.append(data.get("mobile"));
            dest.append(":5000");
            text = new StringBuffer();
            text.append("http://downloads.example/");
            text.append(data.get("authCode"));
            text.append(".jad");
            smsConn = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE, dest.toString());
            smsConn.setPayloadText(text.toString());
            conn.send(smsConn);
        } catch (IOException e) {
            mainScreen.showWarning("", "SMS was not sent due to the network failure.", 0, false);
            mainScreen.setStateQuiet(-16);
        } catch (SecurityException e) {
            mainScreen.showWarning("", "Invitation SMS was not send.", 0, false);
            mainScreen.setStateQuiet(-16);
        } finally {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Maps each server error code to a screen reaction. Codes -4 and 1 replace the uploader and
     * return to state -1; code 1 also deletes the stored password, so the next initialize skips
     * auto-login. Any unlisted code shows the raw record.
     */
    private void handleErrorCode(String code, String error, String err2) {
        if ("-4".equals(code)) {
            network.stopWorker();
            network = new MessageUploader(this);
            mainScreen.showError("", "Your session has expired or you have logged in from another place.", false);
            mainScreen.setState(-1);
        } else if ("-3".equals(code)) {
            mainScreen.setState(-2);
        } else if ("3".equals(code)) {
            mainScreen.showError("", "Invalid application installation. You will need to re-install the application.", true);
        } else if ("4".equals(code)) {
            mainScreen.showError("", "Invalid Device ID", true);
        } else if ("5".equals(code)) {
            // The dismiss command rebuilds the whole controller through reinitialize instead of
            // only closing the alert.
            ConfirmAlert alert = new ConfirmAlert("Error", "Invalid handshake",
                    AlertType.ERROR,
                    new Command[]{Commands.dismissCommand}, this, 2) {
                private final Controller controller = Controller.this;

                public final void commandAction(Command command, Displayable displayable) {
                    Controller.reinitialize(controller);
                }
            };
            mainScreen.showDialog(alert);
        } else if ("1".equals(code)) {
            mainScreen.showError("", "Invalid password", true);
            try {
                RecordStores.removeKeyedRecords("settings", "password");
            } catch (RecordStoreException rse) {
            }
            network.stopWorker();
            network = new MessageUploader(this);
            mainScreen.setState(-1);
        } else if ("0".equals(code)) {
            if (mainScreen.state == -15) {
                mainScreen.showError("", "User not found", true);
            } else {
                mainScreen.showError("", "Invalid username", true);
            }
        } else if ("11".equals(code)) {
            mainScreen.showError("", "You cannot invite yourself", true);
        } else if ("12".equals(code)) {
            mainScreen.showError("", "SMS invitation has been sent to the user.", true);
        } else if ("2".equals(code)) {
            mainScreen.showError("", "Inactive account", true);
        } else if ("10".equals(code)) {
            mainScreen.showError("", "Contact is already on your list", true);
        } else if ("6".equals(code)) {
            mainScreen.showError("", "The mobile number that you have entered seems to be invalid. Please enter it again.", true);
        } else if ("301".equals(code)) {
            boolean handled = false;
            // In state -17 the error is shown on the current RegisterForm. If that form is not a
            // RegisterForm the cast throws, handled stays false, and a general error is shown.
            if (mainScreen.state == -17) {
                try {
                    RegisterForm form = ((RegisterForm) mainScreen.currentForm);
                    form.showError("Inviting failed, incorrect login or password.");
                    form.addCommand(Commands.addCommand);
                    handled = true;
                } catch (Exception ex) {
                }
            }
            if (!handled) {
                mainScreen.showError("", "Inviting failed, incorrect login or password.", true);
            }
        } else if ("302".equals(code)) {
            boolean handled = false;
            if (mainScreen.state == -17) {
                try {
                    RegisterForm form = ((RegisterForm) mainScreen.currentForm);
                    form.showError("Inviting failed, our records indicate that you have performed this operation recently, please wait and try again.");
                    handled = true;
                } catch (Exception ex) {
                }
            }
            if (!handled) {
                mainScreen.showError("", "Inviting failed, our records indicate that you have performed this operation recently, please wait and try again.", true);
            }
        } else if ("101".equals(code) || "102".equals(code)) {
            // Code 101 names the first name and 102 the last name. The server's text is added in
            // parentheses and the form's OK command is restored.
            String field = "101".equals(code) ? "First" : "Last";
            String message = field + "name is invalid. (" + error + ")";
            profileForm.showError(message);
            profileForm.addCommand(Commands.okCommand);
        } else {
            mainScreen.showError("", "Problem occcured " + err2, true);
        }
    }

    /**
     * Needs both a non-empty room id and a session key from the current chat session. The "M9"
     * request lists the selected contact names, and the selection is cleared even when nothing is
     * sent.
     */
    public final void sendRoomUpdate() {
        String roomId = ChatCanvas.instance.currentSession().roomId;
        String sid = ChatCanvas.instance.currentSession().sessionKey;
        if (roomId != null && roomId.length() > 0
                && sid != null && sid.length() > 0) {
            StringBuffer messageBlock = new StringBuffer();
            // mark this request as a chat command
            KeyValueCodec.appendValue(messageBlock, "M9");
            // include the chat room id
            KeyValueCodec.appendField(messageBlock, "RID", roomId);
            // include the session id
            KeyValueCodec.appendField(messageBlock, "SID", sid);
            // include each selected contact id
            messageBlock.append(KeyValueCodec.encodeList("cuId",
                    contactList.extras.elements()));
            network.enqueue(messageBlock.toString());
        }
        contactList.extras.removeAllElements();
    }

    /**
     * Static entry the chat-invitation alert calls to reach the private joinChatRoom on a given
     * controller.
     */
    public static void joinChatRoomFromInvite(Controller controller, String serverId, String serverIp, int httpPort, int socketPort, String roomId, String securityToken) {
        controller.joinChatRoom(serverId, serverIp, httpPort, socketPort, roomId, securityToken);
    }

    /**
     * Static entry the invalid-handshake alert calls; it reruns initialize, so every collaborator
     * is rebuilt and the stored-credential login is tried again.
     */
    public static void reinitialize(Controller controller) {
        controller.initialize();
    }
}
