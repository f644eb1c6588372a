/*
 * Drives the contact screens of the emulated phone against a stub server whose account tables the
 * tests read and edit directly. Each test logs in and opens the list through contacts(), then acts
 * through rows, popup options, forms and peers signed in as other accounts, polling the phone's
 * contact status or the server's records after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

import stubs.Wire;

public class ContactsTest {

    @After
    public void stopServer() {
        Phone.server.stop();
    }

    /**
     * Waits for a row containing a colon before opening the menu, then for the given row on the
     * contacts list.
     */
    private static ScreenBase contacts(String user, String password, String row) throws Exception {
        Phone.start();
        Phone.login(user, password);
        Phone.waitForRows(":");
        Phone.press(Phone.current(), Commands.menuCommand);
        Phone.choose("Contacts");
        return Phone.waitForRows(row);
    }

    /** Waits until the phone's contact has the status (-1: gone). */
    private static void status(String id, int type) throws Exception {
        for (int i = 0; i < 300 && status(id) != type; i++) Thread.sleep(50);
        assertEquals(type, status(id));
        Thread.sleep(200);
    }

    private static int status(String id) {
        Contact c = Phone.controller.contactList.findByKey(id);
        return c == null ? -1 : c.type;
    }

    private static Phone.Peer peer(String user, String password) throws Exception {
        Phone.Peer peer = new Phone.Peer();
        peer.send(Wire.record("2", "username", user, "password", password));
        return peer;
    }

    @Test
    public void theListShowsEachStatusAndFollowsPollsAndDeletions() throws Exception {
        ScreenBase view = contacts("alice", "alice1", "Bob Jones");
        assertEquals("[Add Contact(s)][Bob Jones][Carol White]", Phone.rows(view));
        // Item 0 is the Add Contact(s) row, so item 1 is the first contact.
        assertEquals("/friend_offline_bw.png", ((TextItem) view.getItem(1)).imagePath);

        Phone.select(view, "Bob Jones");
        // FIRE opens the row's popup and adds cancelCommand.
        Phone.key(view, Canvas.FIRE);
        Phone.Peer bob = peer("bob", "bob1");
        // The friend logging in brings an online alert, and the rebuilt list shows the online
        // icon.
        Phone.alert("Bob Jones user(s) moved online");
        view = Phone.waitForRows("Bob Jones");
        assertEquals("/friend_online_bw.png", ((TextItem) view.getItem(1)).imagePath);
        // getCommands is not public, so reflection reads the command list to show the rebuild
        // dropped cancelCommand.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertFalse(((Vector) commands.invoke(view)).contains(Commands.cancelCommand));

        Phone.Peer carol = peer("carol", "carol1");
        carol.send(Wire.record("24", "i", "alice"));
        // A deletion from the other side removes the row after its alert.
        Phone.alert("Carol White contact(s) have been deleted");
        assertEquals("[Add Contact(s)][Bob Jones]", Phone.rows(Phone.waitForRows("Bob Jones")));
        bob.send(Wire.record("27", "i", "alice"));
    }

    @Test
    public void friendRequestsAreAnsweredFromTheDialogAndTheRows() throws Exception {
        contacts("bob", "bob1", "Alice Smith");
        Phone.Peer carol = peer("carol", "carol1");
        carol.send(Wire.record("22", "MD", "1", "username", "bob"));
        // Declining the request dialog removes the pending entry from the requester's server
        // account.
        Phone.press(Phone.dialog("Carol White wants to add you to the friends list.", ConfirmAlert.class), Commands.declineCommand);
        for (int i = 0; i < 200 && Phone.server.accounts.get("carol").contacts.containsKey("bob"); i++) Thread.sleep(50);
        assertFalse(Phone.server.accounts.get("carol").contacts.containsKey("bob"));

        carol.send(Wire.record("22", "MD", "1", "username", "bob"));
        Phone.press(Phone.dialog("Carol White wants to add you to the friends list.", ConfirmAlert.class), Commands.approveCommand);
        // Approving makes the friendship status 0 on both server accounts.
        for (int i = 0; i < 200 && Phone.server.accounts.get("carol").contacts.get("bob") != 0; i++) Thread.sleep(50);
        assertEquals(Integer.valueOf(0), Phone.server.accounts.get("bob").contacts.get("carol"));

        status("carol", 0);
        // Block moves the phone's copy to status 2, whose only option is Delete.
        Phone.option("Carol White", "Block");
        status("carol", 2);
        Phone.option("Carol White", "Delete");
        status("carol", -1);
        assertFalse(Phone.server.accounts.get("bob").contacts.containsKey("carol"));

        // Editing the server tables makes an incoming request (1) on this side and an invitation
        // (3) on the other; status() waits until the phone shows it.
        Phone.server.accounts.get("bob").contacts.put("carol", 1);
        Phone.server.accounts.get("carol").contacts.put("bob", 3);
        status("carol", 1);
        Phone.option("Carol White", "Approve");
        status("carol", 0);
        assertEquals(Integer.valueOf(0), Phone.server.accounts.get("carol").contacts.get("bob"));

        Phone.server.accounts.get("bob").contacts.put("carol", 3);
        Phone.server.accounts.get("carol").contacts.put("bob", 1);
        status("carol", 3);
        // Cancel, the only option of an invited contact, removes it from the phone and from the
        // other account.
        Phone.option("Carol White", "Cancel");
        status("carol", -1);
        assertFalse(Phone.server.accounts.get("carol").contacts.containsKey("bob"));
    }

    @Test
    public void addByUsernameShowsTheResultOrItsError() throws Exception {
        contacts("bob", "bob1", "Alice Smith");
        Phone.choose("Add Contact(s)");
        Phone.choose("Username");
        AddUsernameContactForm form = Phone.waitFor(AddUsernameContactForm.class);
        // An empty username is reported inside the form rather than in an alert.
        Phone.press(form, Commands.addCommand);
        assertTrue(Phone.text(form).contains("Username is required"));
        // An unknown user, a contact already listed and the own username each give an alert and
        // return to the form.
        String[][] cases = {{"nobody", "User not found"}, {"alice", "Contact is already on your list"}, {"bob", "You cannot invite yourself"}};
        for (String[] c : cases) {
            form = Phone.waitFor(AddUsernameContactForm.class);
            Phone.type(form, "Username", c[0]);
            Phone.press(form, Commands.addCommand);
            Phone.alert(c[1]);
        }
        form = Phone.waitFor(AddUsernameContactForm.class);
        Phone.type(form, "Username", "carol");
        Phone.press(form, Commands.addCommand);
        Phone.alert("Contact added to your contact list.");
        // After success the add-contacts list (state 5) shows again.
        Phone.waitForRows("Invite Friend By Email");
        // The added account records a request (1) from the adder.
        assertEquals(Integer.valueOf(1), Phone.server.accounts.get("carol").contacts.get("bob"));
    }

    @Test
    public void addByMobileAddsTheAccountOrTextsAnInvitation() throws Exception {
        contacts("bob", "bob1", "Alice Smith");
        Phone.choose("Add Contact(s)");
        Phone.choose("Mobile");
        AddContactForm form = Phone.waitFor(AddContactForm.class);
        Phone.type(form, "Username", "someone");
        Phone.type(form, "Mobile", "12ab");
        Phone.press(form, Commands.addCommand);
        // A number with letters is rejected before anything is sent.
        Phone.alert("The mobile number that you have entered seems to be invalid.");

        form = Phone.waitFor(AddContactForm.class);
        Phone.type(form, "Username", "someone");
        Phone.type(form, "Mobile", "+61499999999");
        Phone.press(form, Commands.addCommand);
        // For a number without an account an SMS invitation is sent; the test polls the emulator's
        // sent list.
        for (int i = 0; i < 200 && org.microemu.cldc.sms.Connection.SENT.isEmpty(); i++) Thread.sleep(50);
        String sms = org.microemu.cldc.sms.Connection.SENT.get(0);
        assertTrue(sms, sms.matches("sms://\\+61499999999:5000\thttp://downloads\\.example/[0-9a-z]+\\.jad"));

        Phone.press(form, Commands.backCommand);
        Phone.choose("Mobile");
        form = Phone.waitFor(AddContactForm.class);
        Phone.type(form, "Username", "someone");
        Phone.type(form, "Mobile", "+61400000003");
        Phone.press(form, Commands.addCommand);
        // A number that matches an existing account adds it as a contact instead.
        Phone.alert("Contact added to your contact list.");
        assertEquals(Integer.valueOf(1), Phone.server.accounts.get("carol").contacts.get("bob"));
    }

    @Test
    public void inviteByEmailSendsOneAddress() throws Exception {
        contacts("bob", "bob1", "Alice Smith");
        Phone.choose("Add Contact(s)");
        Phone.choose("Invite Friend By Email");
        InviteFriendForm form = Phone.waitFor(InviteFriendForm.class);
        Phone.press(form, Commands.inviteCommand);
        // Empty input and two addresses stay in the form with a message; a single address is sent
        // and recorded by the server.
        assertTrue(Phone.text(form).contains("Please enter an email address to invite."));
        Phone.type(form, "Your friend's email.(You may invite one at a time.)", "a@x.example b@x.example");
        Phone.press(form, Commands.inviteCommand);
        assertTrue(Phone.text(form).contains("Please enter one and only one email address to invite."));
        Phone.type(form, "Your friend's email.(You may invite one at a time.)", "sam@x.example");
        Phone.press(form, Commands.inviteCommand);
        Phone.alert("Inviting operation succeed.");
        Phone.waitForRows("Invite Friend By Email");
        assertEquals(Arrays.asList("email sam@x.example from bob"), Phone.server.invitations);
    }

    @Test
    public void inviteFromAnImAccountNeedsItsPasswordAndWaitsBetweenTries() throws Exception {
        contacts("alice", "alice1", "Bob Jones");
        Phone.choose("Add Contact(s)");
        Phone.choose("Invite IM Friends");
        RegisterForm form = Phone.waitFor(RegisterForm.class);
        Phone.type(form, "Your IM Login:", "alice.im");
        Phone.type(form, "Password:", "wrong");
        Phone.press(form, Commands.addCommand);
        for (int i = 0; i < 200 && !Phone.text(form).contains("Inviting failed"); i++) Thread.sleep(50);
        // A wrong IM password fails inside the form.
        assertTrue(Phone.text(form), Phone.text(form).contains("Inviting failed, incorrect login or password."));

        Phone.type(form, "Password:", "impass1");
        Phone.press(form, Commands.addCommand);
        Phone.alert("Inviting operation succeed.");
        Phone.waitForRows("Invite IM Friends");
        // The right password invites two addresses, recorded in order.
        assertEquals(Arrays.asList("email tom@example.com from alice", "email ann@example.com from alice"), Phone.server.invitations);

        Phone.choose("Invite IM Friends");
        form = Phone.waitFor(RegisterForm.class);
        Phone.type(form, "Your IM Login:", "alice.im");
        Phone.type(form, "Password:", "impass1");
        Phone.press(form, Commands.addCommand);
        for (int i = 0; i < 200 && !Phone.text(form).contains("recently"); i++) Thread.sleep(50);
        // Repeating at once is refused as done recently.
        assertTrue(Phone.text(form), Phone.text(form).contains("performed this operation recently"));
    }
}
