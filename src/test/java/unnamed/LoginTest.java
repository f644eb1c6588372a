package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

import stubs.PhoneLauncher;
import stubs.StandInServer;
import stubs.Wire;

public class LoginTest {

    @After
    public void stopServer() {
        Phone.server.stop();
    }

    @Test
    public void loginStoresCredentialsShowsTheInboxAndPolls() throws Exception {
        Phone.start();
        Phone.login("alice", "alice1");
        ScreenBase inbox = Phone.waitForRows("Carol White: Birthday");
        // State 7 is the value the controller holds once the inbox is shown after login.
        assertEquals(7, Phone.controller.mainScreen.state);
        assertEquals("alice", RecordStores.getKeyedValue("settings", "username"));
        assertEquals("alice1", RecordStores.getKeyedValue("settings", "password"));
        assertEquals(2, Phone.controller.contactList.size());
        assertTrue(inbox.getItemCount() > 0);

        StandInServer.Account alice = Phone.server.accounts.get("alice");
        long lastPoll = alice.lastPoll;
        // Waits 12 s and expects the server to have recorded a newer poll from alice in that time.
        Thread.sleep(12000);
        assertTrue("a heartbeat within 12 s", alice.lastPoll > lastPoll);
    }

    @Test
    public void storedCredentialsLogInByThemselvesAtTheNextStart() throws Exception {
        Phone.start();
        Phone.login("bob", "bob1");
        Phone.waitForRows("Alice Smith: Welcome");
        Phone.controller.exitApp();
        // Because restart keeps the "settings" store, the inbox must appear without the login form
        // being filled in.
        Phone.restart();
        Phone.waitForRows("Alice Smith: Welcome");
    }

    @Test
    public void eachLoginErrorShowsItsOwnMessage() throws Exception {
        Phone.start();
        LoginForm form = Phone.waitFor(LoginForm.class);
        // The empty form is checked on the phone itself, before anything is sent.
        Phone.press(form, "Login");
        assertTrue(Phone.text(form).contains("Username required"));
        Phone.type(form, "Username", "alice");
        Phone.press(form, "Login");
        assertTrue(Phone.text(form).contains("Password required"));

        // The bad logins run in order, each alert closed with OK, and a correct login at the end
        // still works after all of them.
        Phone.login("nobody", "x");
        Phone.alert("Invalid username");
        Phone.login("dave", "dave1");
        Phone.alert("Inactive account");
        Phone.login("alice", "wrong");
        Phone.alert("Invalid password");
        Phone.login("alice", "alice1");
        Phone.waitForRows("Carol White: Birthday");
    }

    @Test
    public void aWrongStoredPasswordIsRemovedAndTheLoginFormShows() throws Exception {
        Phone.start();
        Phone.login("alice", "alice1");
        Phone.waitForRows("Carol White");
        Phone.controller.exitApp();
        // The password is changed on the server while the phone is stopped, so the stored one
        // fails at the next start.
        Phone.server.accounts.get("alice").password = "changed";
        Phone.restart();
        Phone.alert("Invalid password");
        Phone.waitFor(LoginForm.class);
        // Only the stored password is expected to be cleared.
        assertNull(RecordStores.getKeyedValue("settings", "password"));
    }

    @Test
    public void registerAsksThePhoneToOpenTheRegistrationPage() throws Exception {
        Phone.start();
        Phone.press(Phone.waitFor(LoginForm.class), "Register");
        // The register command is expected to hand exactly this URL to the platform, as recorded
        // by the launcher stub.
        assertEquals("http://localhost:18080/register", PhoneLauncher.platformRequests.get(0));
    }

    @Test
    public void aLoginOnAnotherPhoneEndsTheSession() throws Exception {
        Phone.start();
        Phone.login("alice", "alice1");
        Phone.waitForRows("Carol White");
        // The peer logs in as alice over its own connection while the phone's session is still
        // open.
        String reply = new Phone.Peer().send(Wire.record("2", "username", "alice", "password", "alice1"));
        assertTrue(reply.startsWith("1"));
        Phone.alert("Your session has expired or you have logged in from another place.");
        Phone.waitFor(LoginForm.class);
    }

    @Test
    public void theMainMenuReachesEveryJobAndExitStopsBothThreads() throws Exception {
        Phone.start();
        Phone.login("alice", "alice1");
        Phone.waitForRows("Carol White");
        Phone.press(Phone.current(), Commands.menuCommand);
        ScreenBase menu = Phone.waitForRows("Inbox");
        assertEquals("[Inbox][Contacts][Compose Message][Add Contact(s)][Profile][Settings]", Phone.rows(menu));

        Phone.press(menu, Commands.exitCommand);
        // Joins wait up to 12 s for the network thread and 2 s for the chat sender before checking
        // that both have ended.
        Phone.controller.network.join(12000);
        ChatCanvas.instance.sender.join(2000);
        assertFalse(Phone.controller.network.isAlive());
        assertFalse(ChatCanvas.instance.sender.isAlive());
    }

}
