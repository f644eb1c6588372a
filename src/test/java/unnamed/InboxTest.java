package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StandInServer;
import stubs.Wire;

public class InboxTest {

    /**
     * Phone.start clears the emulator's stored data, so every test begins with no saved login and
     * the inbox's first page loaded.
     */
    @Before
    public void loginAsAlice() throws Exception {
        Phone.start();
        Phone.login("alice", "alice1");
        Phone.waitForRows("Carol White: Birthday");
    }

    @After
    public void stopServer() {
        Phone.server.stop();
    }

    /**
     * Reads the public "lines" field of the header panel by reflection and returns its first
     * entry, the title line such as "< Inbox 1/3 >".
     */
    private static String header(ScreenBase view) throws Exception {
        return ((String[]) view.headerPanel.getClass().getField("lines").get(view.headerPanel))[0];
    }

    @Test
    public void leftAndRightTurnThePagesAskingForMissingSubjects() throws Exception {
        ScreenBase page = (ScreenBase) Phone.current();
        // The first page shows five rows out of three pages.
        assertEquals("< Inbox 1/3 >", header(page));
        assertEquals(5, page.getItemCount());
        Phone.key(page, Canvas.RIGHT);
        // waitForRows polls for up to 15 s, because the next page's subjects may first have to be
        // fetched from the server.
        ScreenBase second = Phone.waitForRows("Bob Jones: Holiday");
        assertEquals("< Inbox 2/3 >", header(second));
        Phone.key(second, Canvas.RIGHT);
        ScreenBase third = Phone.waitForRows("Carol White: Lunch");
        assertEquals("< Inbox 3/3 >", header(third));
        Phone.key(third, Canvas.LEFT);
        Phone.waitForRows("Bob Jones: Holiday");
    }

    @Test
    public void readingAMessageFetchesItsBodyAndMarksItRead() throws Exception {
        MessageItem row = (MessageItem) Phone.select((ScreenBase) Phone.current(), "Bob Jones: Football");
        // An unread row carries the unread icon, which the test checks again after reading.
        assertEquals("/message_new_bw.png", row.imagePath);
        Phone.key(Phone.current(), Canvas.FIRE);
        // The message view's rows are neither text nor checkbox items, so Phone.row renders them
        // as String.valueOf of a null listener, and "null" matches that screen.
        ScreenBase view = Phone.waitForRows("null");
        MessageItem2 message = (MessageItem2) view.getItem(0);
        assertEquals("Bob Jones", message.subject.messageSenderName);
        assertEquals("Did you see the match?", message.message.body);
        StandInServer.Message football = Phone.server.accounts.get("alice").inbox.get(1);
        // The server's viewed flag is polled for up to 100 × 50 ms = 5 s instead of being asserted
        // at once.
        for (int i = 0; i < 100 && !football.viewed; i++) Thread.sleep(50);
        assertTrue(football.viewed);

        // Going back rebuilds the inbox row, whose icon should now be the read one.
        Phone.press(view, Commands.backCommand);
        row = (MessageItem) Phone.select(Phone.waitForRows("Bob Jones: Football"), "Bob Jones: Football");
        assertEquals("/message_read_bw.png", row.imagePath);
    }

    @Test
    public void aDeletedMessageLeavesThePageAndTheServer() throws Exception {
        Phone.choose("Carol White: Garden");
        // The delete command is pressed on the opened message, and the page is then expected to
        // reload without that subject.
        Phone.press(Phone.waitForRows("null"), Commands.deleteCommand);
        ScreenBase page = Phone.waitForRows("Bob Jones: Car");
        assertFalse(Phone.rows(page).contains("Garden"));
        // The message must be gone from the server's copy of alice's inbox too, not only from the
        // screen.
        for (StandInServer.Message m : Phone.server.accounts.get("alice").inbox) assertFalse(m.subject.equals("Garden"));
    }

    @Test
    public void composeSendsTheTypedTextToTheChosenContactsAndReturns() throws Exception {
        Phone.press(Phone.current(), Commands.menuCommand);
        Phone.choose("Compose Message");
        TextBox compose = Phone.waitFor(ComposeScreen.class);
        compose.setString("See you at noon");
        // Cancel on the compose box leads to the recipient list with every contact unchecked
        // ("=off") rather than back to the inbox.
        Phone.press(compose, Commands.cancelCommand);
        ScreenBase recipients = Phone.waitForRows("bob=off");
        Phone.select(recipients, "bob");
        // FIRE on the selected row toggles bob's checkbox before the send command.
        Phone.key(recipients, Canvas.FIRE);
        Phone.press(recipients, Commands.sendCommand);
        Phone.alert("Message sent to Bob Jones");
        Phone.waitForRows("Compose Message");
        assertEquals("See you at noon", Phone.server.accounts.get("bob").inbox.get(0).body);
    }

    @Test
    public void aMessageSentWhileTheServerIsUnreachableGoesOutOnceItIsBack() throws Exception {
        // Recipients are put straight into the contact list's extras, and state -11 opens the
        // compose box without going through the menu.
        Phone.controller.contactList.extras.addElement("bob");
        Phone.controller.mainScreen.setState(-11);
        TextBox compose = Phone.waitFor(ComposeScreen.class);
        compose.setString("Sent while offline");
        // The port is saved because restart() fixed the phone's server URL to this port, so the
        // server must come back on the same one.
        int port = Phone.server.port();
        Phone.server.stop();
        Phone.press(compose, Commands.okCommand);
        // The pause lets the send be attempted while nothing is listening.
        Thread.sleep(1000);
        Phone.server.start(port);
        Phone.alert("Message sent to Bob Jones");
        assertEquals("Sent while offline", Phone.server.accounts.get("bob").inbox.get(0).body);
    }

    @Test
    public void cancelOnTheRecipientsLeavesComposingWithNothingChosen() throws Exception {
        Phone.press(Phone.current(), Commands.menuCommand);
        Phone.choose("Compose Message");
        Phone.press(Phone.waitFor(ComposeScreen.class), Commands.cancelCommand);
        ScreenBase recipients = Phone.waitForRows("bob=off");
        Phone.select(recipients, "bob");
        Phone.key(recipients, Canvas.FIRE);
        Phone.press(recipients, Commands.cancelListCommand);
        Phone.choose("Compose Message");
        Phone.press(Phone.waitFor(ComposeScreen.class), Commands.cancelCommand);
        assertEquals("[bob=off][carol=off]", Phone.rows(Phone.waitForRows("bob=off")));
    }

    @Test
    public void aSendToAFormerOrBlockingFriendSaysSo() throws Exception {
        // Bob's entry for alice gets the value 2, and carol and alice drop each other, so one
        // message meets both refusal cases.
        Phone.server.accounts.get("bob").contacts.put("alice", 2);
        Phone.server.accounts.get("carol").contacts.remove("alice");
        Phone.server.accounts.get("alice").contacts.remove("carol");
        Phone.controller.contactList.extras.addElement("bob");
        Phone.controller.contactList.extras.addElement("carol");
        Phone.controller.mainScreen.setState(-11);
        TextBox compose = Phone.waitFor(ComposeScreen.class);
        compose.setString("Hello?");
        Phone.press(compose, Commands.okCommand);
        // A single dialog is expected to report both recipients, one per reason.
        String text = Phone.text(Phone.dialog("are blocked contacts"));
        assertTrue(text, text.contains("Carol White are not on your contact list"));
        assertTrue(text, text.contains("Bob Jones are blocked contacts"));
    }

    @Test
    public void replyWritesToTheSenderAndReturnsToTheMessage() throws Exception {
        Phone.choose("Bob Jones: Football");
        Phone.press(Phone.waitForRows("null"), Commands.replyCommand);
        TextBox compose = Phone.waitFor(ComposeScreen.class);
        // Reply fills the extras with exactly the sender's key and no other recipient.
        assertEquals(Arrays.asList("bob"), Arrays.asList(Phone.controller.contactList.extras.toArray()));
        compose.setString("Yes, great match");
        Phone.press(compose, Commands.okCommand);
        Phone.alert("Message sent to Bob Jones");
        // After the sent alert the controller is back in state 10, the message view.
        assertEquals(10, Phone.controller.mainScreen.state);
        assertEquals("Yes, great match", Phone.server.accounts.get("bob").inbox.get(0).body);
    }

    @Test
    public void aNewMessageIsAnnouncedAndShownOnThePage() throws Exception {
        Phone.Peer bob = new Phone.Peer();
        // The peer first logs in as bob over its own cookie session and then sends a message
        // addressed to alice.
        bob.send(Wire.record("2", "username", "bob", "password", "bob1"));
        bob.send(Wire.record("13", "body", "Dinner tonight?", "to", Arrays.asList(Wire.tuple("alice", ""))));
        Phone.alert("1 new message(s) arrived");
        Phone.waitForRows("Bob Jones: Dinner tonight?");
    }

    @Test
    public void aNewMessageStillArrivesWhenManyOlderSubjectsAreStored() throws Exception {
        // Sixty subject records, with ids 1 to 60, are written into the subject store before the
        // app restarts.
        for (int i = 1; i <= 60; i++) {
            Message2 old = new Message2();
            old.messageId = String.valueOf(i);
            old.messageSenderName = "Bob Jones";
            old.messageSubject = "Old news " + i;
            RecordStores.addKeyedRecord("MSG_SUBJECTS", old.messageId, Message2.encode(old));
        }
        // Exit then restart keeps the record store (only start() deletes it), so the phone loads
        // the stored subjects before the new message arrives.
        Phone.controller.exitApp();
        Phone.restart();
        Phone.waitForRows("Carol White: Birthday");
        Phone.Peer bob = new Phone.Peer();
        bob.send(Wire.record("2", "username", "bob", "password", "bob1"));
        bob.send(Wire.record("13", "body", "Still there?", "to", Arrays.asList(Wire.tuple("alice", ""))));
        Phone.alert("1 new message(s) arrived");
    }
}
