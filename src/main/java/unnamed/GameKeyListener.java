/*
 * Routes every screen change through one state number: changeState records the state and any data
 * for it, and showState turns the state into a screen, building list screens in buildView from
 * that stored data or from the controller's lists. Each list row carries a listener value (an
 * Integer state, a Message2, a Contact or a String key), and onGameAction, onOptionSelected and
 * commandAction dispatch on those values and on the current state. Dialogs queue in front;
 * navigate pops them and shows the state's screen once the queue is empty. The fields state,
 * stateData, dialogs, view and currentForm are shared by all of these methods.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

import pa.mobile.midlet.Controller;

/**
 * Screen navigator. Each state number names one screen: 1 splash, 2 wait, -1 login, 5 add contacts,
 * 6 contact list, 7 inbox page, 8 main menu, 9 settings, 10 message, 12 recipients, -11 compose,
 * -8 profile, -15, -16, -17 and -18 the add and invite forms, 20 chat, 21 chat members and 22
 * invite more. Alerts and dialogs queue in front of the state's screen, which shows again once the
 * last of them is closed. The network threads, timers and keys all come here, so showing a screen
 * and the check for a dialog in front of it happen under one lock.
 */
public final class GameKeyListener implements CommandListener {

    /**
     * The same image path serves the splash of state 1, the header of every list made by newView
     * and the invite form of state -17.
     */
    private static final String LOGO = "/yoober_logo_bw.png";

    /** Row options by contact status: 0 friend, 1 asks to be a friend, 2 blocked, 3 invited. */
    private static final String[][] OPTIONS = {
        {"Chat", "Send", "Block", "Delete"}, {"Approve", "Decline", "Block"}, {"Delete"}, {"Cancel"}
    };

    /**
     * Built once in the constructor and refilled by buildView for state 6; onOptionSelected reads
     * the selected row from this instance.
     */
    public ScreenBase contactView;
    /**
     * The screen now wanted; it can change while a dialog covers the display and then takes effect
     * when navigate empties the queue.
     */
    public int state = 0;
    /**
     * Last screen shown for a state, never a dialog; onGameAction compares it with view so FIRE
     * acts only while a list is the state's screen.
     */
    public Displayable currentForm = null;

    private final Controller controller;
    private final Display display;
    /**
     * Element 0 is the dialog on screen; the state's screen is shown only when this is empty.
     */
    private final Vector dialogs = new Vector();
    /**
     * Keyed by state number and kept across visits: state 7 holds a Vector of Message2, state 10 a
     * Hashtable with entries message and body.
     */
    private final Hashtable stateData = new Hashtable();
    /**
     * Last list built by buildView; FIRE and the send and invite commands read its items.
     */
    private ScreenBase view = null;
    /**
     * State that a wait (2) interrupted, restored by showError.
     */
    private int resumeState = -1;
    private String loginType = "M";
    /**
     * Milliseconds before which showState defers any screen; zero until the splash has been shown.
     */
    private long splashUntil = 0;
    private final Timer timer = new Timer();

    /**
     * The chat canvas gets this navigator as its right menu and command target, and the menu
     * command it gains is answered in commandAction with the main menu.
     */
    public GameKeyListener(Controller controller, Display display) {
        this.controller = controller;
        this.display = display;
        contactView = newView("Contacts");
        ChatCanvas.instance.rightMenu = this;
        ChatCanvas.instance.commandTarget = this;
        ChatCanvas.instance.addCommand(Commands.menuCommand);
    }

    public void setState(int state) {
        changeState(state, null);
    }

    /**
     * Data given with a state is kept, so coming back to the state later shows the same content.
     * Waiting (2) remembers the state it interrupted, so an error can end the wait.
     */
    public synchronized void changeState(int state, Object data) {
        // From contacts (6) a wait stores 6; from the splash (1) it stores -1 so an error leads to
        // the login form; a second wait while already waiting keeps the first saved state.
        if (state == 2 && this.state != 2) resumeState = this.state == 1 ? -1 : this.state;
        this.state = state;
        // Null data leaves what the state stored before, so setState revisits a state with its old
        // content.
        if (data != null) stateData.put(new Integer(state), data);
        // While a dialog is queued only the state is recorded; navigate shows it later.
        if (dialogs.isEmpty()) showState();
    }

    /** Sets the state without showing it, so the alert on screen stays. */
    public void setStateQuiet(int state) {
        this.state = state;
    }

    public void showMainMenu() {
        setState(8);
    }

    /** Shows view n again when it is the current state and nothing covers it. */
    public synchronized void refreshView(int n) {
        // The splash timer calls this with the state current when it fires, so for it the state
        // check always passes and only the dialog check matters.
        if (state == n && dialogs.isEmpty()) showState();
    }

    public void showInfo(String title, String text, int kind, boolean modal) {
        showDialog(new TimedAlertForm(title, text, null, controller, kind));
    }

    public void showWarning(String title, String text, int kind, boolean modal) {
        showInfo(title, text, kind, modal);
    }

    /** An error ends a wait: the interrupted state shows once the alert is closed. */
    public synchronized void showError(String title, String text, boolean modal) {
        // With resumeState -1, from a wait begun on the splash, closing the alert shows the login
        // form.
        if (state == 2) state = resumeState;
        showInfo(title, text, 0, modal);
    }

    public synchronized void showDialog(Displayable dialog) {
        dialogs.addElement(dialog);
        // Only the first dialog queued is shown at once; later ones wait for navigate.
        if (dialogs.size() == 1) showFirstDialog();
    }

    /** Closes the alert or dialog on screen; the next one, or else the state's screen, follows. */
    public synchronized void navigate() {
        // Drops the dialog just closed; with an empty queue the call only shows the state's screen
        // again.
        if (!dialogs.isEmpty()) dialogs.removeElementAt(0);
        if (dialogs.isEmpty()) showState();
        else showFirstDialog();
    }

    private void showFirstDialog() {
        // The head of the queue is cast to TimedAlertForm, and its timeout starts when it is
        // shown, not when it was queued.
        TimedAlertForm alert = (TimedAlertForm) dialogs.firstElement();
        display.setCurrent(alert);
        alert.startTimeout();
    }

    private void showState() {
        // Example: a screen asked for 400 ms after the splash began gets wait 1100 and is
        // deferred; when the timer fires, wait is no longer positive and the screen is built.
        long wait = splashUntil - System.currentTimeMillis();
        if (wait > 0) {
            // The splash stays up for a moment before the next screen replaces it.
            timer.schedule(new TimerTask() {
                public void run() {
                    // Reads state as the task runs, so a state set during the delay is the one
                    // shown.
                    refreshView(state);
                }
            }, wait);
            return;
        }
        Displayable screen;
        switch (state) {
            case 1:
                screen = new SplashCanvas(LOGO, -1);
                // Opens the 1.5 second window checked at the top of this method.
                splashUntil = System.currentTimeMillis() + 1500;
                break;
            case 2:
                Form wait2 = new Form("please wait");
                wait2.append("Processing...");
                screen = wait2;
                break;
            case -1:
                screen = new LoginForm(controller);
                break;
            case -8:
                // Profile and compose reuse objects held by the controller; open makes a fresh
                // ProfileForm before -8 is shown.
                screen = controller.profileForm;
                break;
            case -11:
                screen = controller.inputBox;
                break;
            case -15:
                screen = new AddUsernameContactForm(controller);
                break;
            case -16:
                screen = new AddContactForm(controller);
                break;
            case -17:
                // Title and form type follow loginType, the M or W chosen on the add-contacts
                // list.
                screen = new RegisterForm(loginType.equals("W") ? "Invite Email Friends" : "Invite IM Friends", loginType, LOGO, controller);
                break;
            case -18:
                screen = new InviteFriendForm(controller);
                break;
            case 20:
                ChatCanvas.instance.repaint();
                // A chat session form, when set, is shown instead of the canvas.
                screen = ChatCanvas.instance.sessionForm != null ? ChatCanvas.instance.sessionForm : ChatCanvas.instance;
                break;
            default:
                // Every other state, known or not, becomes a list built from the data stored for
                // it.
                screen = buildView(stateData.get(new Integer(state)));
        }
        // Recorded before display so onGameAction can tell a list from a form or the chat canvas.
        currentForm = screen;
        display.setCurrent(screen);
    }

    /** Builds the list screen of the current state; an unknown state gets the main menu. */
    private ScreenBase buildView(Object data) {
        ScreenBase v;
        // The one contacts view is cleared and refilled, and cancelCommand, which a row's open
        // popup added, is dropped.
        if (state == 6) {
            v = contactView;
            v.clearItems();
            v.removeCommand(Commands.cancelCommand);
            addRow(v, "/friend_invite_bw.png", "Add Contact(s)", new Integer(5));
            // Sorting first makes the rows follow SortedItemList order, which ContactOrderTest
            // pins as requests, online friends, other friends, then invitations.
            controller.contactList.sortItems();
            for (int i = 0; i < controller.contactList.items.size(); i++) {
                Contact c = controller.contactList.getItem(i);
                TextItem item = createContactItem(c);
                v.addItem(item);
            }
            v.addCommand(Commands.backCommand);
        } else if (state == 5) {
            v = newView("Add Contact(s)");
            addRow(v, null, "Username", new Integer(-15));
            addRow(v, null, "Mobile", new Integer(-16));
            addRow(v, null, "Invite Friend By Email", new Integer(-18));
            addRow(v, null, "Invite IM Friends", "M");
            addRow(v, null, "Invite Email Friends", "W");
            v.addCommand(Commands.backCommand);
        } else if (state == 7) {
            MessageStore store = controller.messageStore;
            // Ceiling of count over pageSize, at least 1: count 25 with pageSize 10 gives (25 + 9)
            // / 10 = 3 pages; count 0 gives 1.
            int pages = Math.max(1, (store.count + controller.pageSize - 1) / controller.pageSize);
            v = newView(TemplateFormatter.format(0, new String[]{String.valueOf(store.pageIndex + 1), String.valueOf(pages)}));
            // Each row's listener is its Message2, so FIRE on it opens that stored message.
            for (Enumeration e = ((Vector) data).elements(); e.hasMoreElements();) {
                Message2 subject = (Message2) e.nextElement();
                MessageItem item = new MessageItem(subject, Fonts.defaultFont);
                item.listener = subject;
                v.addItem(item);
            }
            v.addCommand(Commands.menuCommand);
        } else if (state == 9) {
            v = newView("Settings");
            // The listener key doubles as the record key that onGameAction writes in the settings
            // store.
            addCheckBox(v, "Inbox notification", controller.inboxNotification, "inboxNotification");
            addCheckBox(v, "Online notification", controller.onlineNotification, "userOnlineNotification");
            v.addCommand(Commands.backCommand);
        } else if (state == 10) {
            v = newView("Message");
            MessageItem2 item = new MessageItem2();
            item.subject = (Message2) ((Hashtable) data).get("message");
            item.message = (Message) ((Hashtable) data).get("body");
            v.addItem(item);
            v.addCommand(Commands.backCommand);
            v.addCommand(Commands.replyCommand);
            v.addCommand(Commands.deleteCommand);
        } else if (state == 12 || state == 22) {
            // The current session is used only for Invite More (22).
            ChatSession session = ChatCanvas.instance.currentSession();
            v = newView(state == 12 ? "Send To" : "Invite More");
            for (int i = 0; i < controller.contactList.items.size(); i++) {
                Contact c = controller.contactList.getItem(i);
                // Only friends (type 0) appear; Send To lists all of them, Invite More leaves out
                // members of the current session unless there is none. A box starts checked when
                // its name is already in extras.
                if (c.type == 0 && (state == 12 || session == null || !session.hasMember(c))) {
                    addCheckBox(v, c.displayName, controller.contactList.extras.contains(c.name), c.name);
                }
            }
            // Every row here is a CheckBoxItem, which commandAction's send and invite branch
            // relies on when it casts each item.
            v.addCommand(state == 12 ? Commands.sendCommand : Commands.inviteCommand);
            v.addCommand(state == 12 ? Commands.cancelListCommand : Commands.backCommand);
        } else if (state == 21) {
            v = newView("User List");
            // No current session gives an empty member list.
            Vector members = ChatCanvas.instance.currentSession() == null ? new Vector() : ChatCanvas.instance.currentSession().members;
            for (int i = 0; i < members.size(); i++) {
                ContactEntry member = (ContactEntry) members.elementAt(i);
                // Rows get a null listener, so FIRE on a member matches no branch of onGameAction
                // and does nothing.
                addRow(v, member.selected ? "/friend_online_bw.png" : "/friend_offline_bw.png", member.label != null ? member.label : member.id, null);
            }
            v.addCommand(Commands.backCommand);
        } else {
            // The main menu, also the fallback for any state without its own branch.
            v = newView("Menu");
            addRow(v, null, "Inbox", new Integer(7));
            addRow(v, null, "Contacts", new Integer(6));
            addRow(v, null, "Compose Message", new Integer(-11));
            // Conversation is offered only while at least one chat session exists.
            if (!ChatCanvas.instance.sessions.isEmpty()) addRow(v, null, "Conversation", new Integer(20));
            addRow(v, null, "Add Contact(s)", new Integer(5));
            addRow(v, null, "Profile", new Integer(-8));
            addRow(v, null, "Settings", new Integer(9));
            v.addCommand(Commands.exitCommand);
        }
        view = v;
        return v;
    }

    /**
     * Every list gets the shared header and sends its menus and commands to this navigator.
     */
    private ScreenBase newView(String title) {
        ScreenBase v = new ScreenBase();
        v.setHeader(LOGO, title, 0, 0xffffff, Fonts2.smallFont);
        v.leftMenu = this;
        v.rightMenu = this;
        v.commandTarget = this;
        return v;
    }

    /**
     * target becomes the row's listener for onGameAction: an Integer opens that state, a String is
     * read in state 5, null does nothing.
     */
    private static void addRow(ScreenBase v, String imagePath, String text, Object target) {
        TextItem item = new TextItem(imagePath, text, Fonts.defaultFont);
        item.listener = target;
        v.addItem(item);
    }

    private static void addCheckBox(ScreenBase v, String label, boolean checked, String key) {
        CheckBoxItem box = new CheckBoxItem(label, Fonts.defaultFont, checked);
        box.listener = key;
        v.addItem(box);
    }

    public TextItem createContactItem(Contact contact) {
        // Types 1 and 3 keep the invited icon; friends show online or offline, blocked contacts
        // their own icon.
        String imagePath = "/friend_invited_bw.png";
        if (contact.type == 0) imagePath = contact.online ? "/friend_online_bw.png" : "/friend_offline_bw.png";
        else if (contact.type == 2) imagePath = "/friend_blocked.png";
        TextItem item = new TextItem(imagePath, contact.displayName, Fonts.defaultFont);
        updateContactItem(contact, item);
        return item;
    }

    /** Gives the row the actions that the contact's status allows. */
    public static void updateContactItem(Contact contact, TextItem item) {
        item.listener = contact;
        item.options = OPTIONS[contact.type];
    }

    /** Game actions that the list screens and the chat did not use themselves. */
    public void onGameAction(int action) {
        boolean left = action == Canvas.LEFT;
        // In chat, LEFT and RIGHT switch sessions; ChatTest shows LEFT at the first session stays
        // there.
        if (state == 20 && (left || action == Canvas.RIGHT)) {
            if (left) ChatCanvas.instance.previousSession();
            else ChatCanvas.instance.nextSession();
            ChatCanvas.instance.repaint();
        } else if (state == 7 && (left || action == Canvas.RIGHT)) {
            // The page moves only when previousPage or nextPage returns true, and only then is
            // showNextPage called.
            if (left ? controller.messageStore.previousPage() : controller.messageStore.nextPage()) controller.showNextPage();
        } else if (action == Canvas.FIRE && view == currentForm && view.getItemCount() > 0) {
            FormItem item = view.getSelectedItem();
            Object target = item.listener;
            if (target instanceof Integer) {
                open(((Integer) target).intValue());
            } else if (target instanceof Message2) {
                controller.showStoredMessage((Message2) target);
            } else if (target instanceof Contact) {
                // A contact row opens its option popup and gains cancelCommand, which
                // onOptionSelected or the next rebuild of the contacts list removes.
                view.togglePopup();
                view.addCommand(Commands.cancelCommand);
            } else if (state == 5) {
                loginType = (String) target;
                setState(-17);
            } else if (state == 9) {
                // Takes the box's checked flag as it is when this runs, stores it as text under
                // the row's key, and sets the controller flag even when the store fails.
                boolean on = ((CheckBoxItem) item).checked;
                try {
                    RecordStores.updateKeyedRecord("settings", (String) target, String.valueOf(on));
                } catch (RecordStoreException ex) {
                }
                // Any key other than inboxNotification sets the online flag.
                if (target.equals("inboxNotification")) controller.inboxNotification = on;
                else controller.onlineNotification = on;
            }
        }
    }

    private void open(int target) {
        // The inbox is reached through showNextPage rather than setState.
        if (target == 7) {
            controller.showNextPage();
            return;
        }
        if (target == -8) controller.profileForm = new ProfileForm(controller);
        if (target == -11) controller.inputBox.setPendingType(8);
        setState(target);
    }

    /** FIRE on an option of a contact row's popup. */
    public void onOptionSelected(String option) {
        // The contact is read from the selected row before the popup closes.
        Contact contact = (Contact) contactView.getSelectedItem().listener;
        contactView.togglePopup();
        contactView.removeCommand(Commands.cancelCommand);
        // Approve, Decline and Block send this entry with the contact's name as id; Delete and
        // Cancel send the name itself, and Send composes to userId.
        ContactEntry entry = new ContactEntry();
        entry.id = contact.name;
        if (option.equals("Chat")) {
            controller.startChat(contact);
        } else if (option.equals("Send")) {
            controller.inputBox.setPendingType(6);
            controller.composeTo(contact.userId);
        } else if (option.equals("Approve")) {
            controller.serverClient.sendFriendAccept(entry);
        } else if (option.equals("Decline")) {
            controller.serverClient.sendFriendDecline(entry);
        } else if (option.equals("Block")) {
            controller.serverClient.sendFriendBlock(entry);
        } else if (option.equals("Delete")) {
            controller.serverClient.sendFriendRemove(contact.name);
        } else if (option.equals("Cancel")) {
            controller.serverClient.sendCancelRequest(contact.name);
        }
    }

    /** Commands of the list screens. */
    public void commandAction(Command command, Displayable displayable) {
        // Data of the last message opened, read by Reply and Delete.
        Hashtable shown = (Hashtable) stateData.get(new Integer(10));
        if (command == Commands.exitCommand) {
            controller.quit();
        } else if (command == Commands.menuCommand) {
            showMainMenu();
        } else if (command == Commands.replyCommand) {
            controller.inputBox.setPendingType(10);
            controller.inputBox.pendingData = shown;
            // The reply goes to that message's sender, with the whole message data kept as
            // pendingData.
            controller.composeTo(((Message2) shown.get("message")).messageSenderId);
        } else if (command == Commands.deleteCommand) {
            controller.deleteMessage((Message2) shown.get("message"));
        } else if (command == Commands.cancelListCommand) {
            // Choices are dropped before the input box's pending screen returns.
            controller.contactList.extras.removeAllElements();
            controller.inputBox.showPendingScreen();
        } else if (command == Commands.sendCommand || command == Commands.inviteCommand) {
            // extras is rebuilt from the boxes checked now, so unticking a box removes a
            // recipient.
            controller.contactList.extras.removeAllElements();
            for (int i = 0; i < view.getItemCount(); i++) {
                CheckBoxItem box = (CheckBoxItem) view.getItem(i);
                if (box.checked) controller.contactList.extras.addElement(box.listener);
            }
            if (command == Commands.sendCommand) {
                controller.sendTypedMessage();
            } else {
                controller.sendRoomUpdate();
                // After an invite the chat screen returns.
                setState(20);
            }
        } else if (state == 10) {
            // Back from a message returns to an inbox page.
            controller.showNextPage();
        } else {
            // Any other command, such as Back: member and invite-more lists go back to the chat,
            // every other state to the main menu.
            setState(state == 21 || state == 22 ? 20 : 8);
        }
    }
}
