/*
 * Drives chats on the emulated phone against a stub server: setup logs one account in on the phone
 * and a second in as a Peer, and each test opens chats from the contact list, polls the peer for
 * an invitation, joins with its token and reads the session's lines. Most waits are bounded
 * polling loops; fixed sleeps appear only where time must pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Wire;

public class ChatTest {
    /**
     * Record the peer sends to poll; invitation() scans the replies for a token.
     */
    private static final String HEARTBEAT = "29" + Wire.RS + "11" + Wire.RS + "21" + Wire.RS + "28" + Wire.RS + Wire.record("M1", "S1", "t");

    private Phone.Peer bob;

    @Before
    public void aliceAndBob() throws Exception {
        // A short invite timeout lets anInvitationIsAcceptedOrLeftUnanswered see an invitation
        // expire after an 8.5 s sleep.
        System.setProperty("stubs.inviteTimeout", "8");
        Phone.start();
        // ChatCanvas is one shared instance, so sessions left by an earlier test are cleared
        // before login.
        ChatCanvas.instance.sessions.removeAllElements();
        ChatCanvas.instance.currentIndex = 0;
        Phone.login("alice", "alice1");
        // Waits for an inbox row so the phone is past login before the peer signs in.
        Phone.waitForRows("Carol White: Birthday");
        bob = new Phone.Peer();
        bob.send(Wire.record("2", "username", "bob", "password", "bob1"));
    }

    @After
    public void stopServer() {
        Phone.server.stop();
    }

    /** Opens the contacts and starts a chat from the contact's row. */
    private static ChatSession chatWith(String contact) throws Exception {
        Phone.press(Phone.current(), Commands.menuCommand);
        Phone.choose("Contacts");
        int before = ChatCanvas.instance.sessions.size();
        Phone.option(contact, "Chat");
        Phone.waitFor(ChatCanvas.class);
        for (int i = 0; i < 200 && ChatCanvas.instance.sessions.size() == before; i++) Thread.sleep(50);
        ChatSession session = (ChatSession) ChatCanvas.instance.sessions.lastElement();
        waitForLine(session, "Chat Session Started.");
        return session;
    }

    /**
     * Joins lines from the last element to the first as [key : value], or [value] when the key is
     * empty, so both spoken lines and system lines can be matched.
     */
    private static String lines(ChatSession session) {
        StringBuilder sb = new StringBuilder();
        for (int i = session.messages.size() - 1; i >= 0; i--) {
            StringTriple line = (StringTriple) session.messages.elementAt(i);
            sb.append('[').append(line.key == null || line.key.length() == 0 ? "" : line.key + " : ").append(line.value).append(']');
        }
        return sb.toString();
    }

    private static void waitForLine(ChatSession session, String line) throws Exception {
        // 400 tries of 50 ms, about 20 s.
        for (int i = 0; i < 400 && !lines(session).contains(line); i++) Thread.sleep(50);
        assertTrue(line + " in " + lines(session), lines(session).contains(line));
    }

    /** Polls as the peer until a chat invitation comes; returns its security token. */
    private static String invitation(Phone.Peer peer) throws Exception {
        // Up to 50 polls 200 ms apart; the group captures what follows the securityToken field
        // name up to the next separator character.
        for (int i = 0; i < 50; i++) {
            Matcher m = Pattern.compile("securityToken\uf0006([^\uf000]+)").matcher(peer.send(HEARTBEAT));
            if (m.find()) return m.group(1);
            Thread.sleep(200);
        }
        throw new AssertionError("no invitation");
    }

    private static String join(Phone.Peer peer, String token, String username) throws Exception {
        return peer.chat(token, Wire.record("C2", "RID", "", "st", token, "username", username));
    }

    @Test
    public void aChatStartedFromAContactInvitesTheFriend() throws Exception {
        ChatSession session = chatWith("Bob Jones");
        // 20 is the chat state of GameKeyListener.
        assertEquals(20, Phone.controller.mainScreen.state);
        assertEquals("alice", session.username);
        String reply = join(bob, invitation(bob), "bob");
        assertTrue(reply.startsWith("R4"));
        waitForLine(session, "bob joins the chat.");
    }

    @Test
    public void anInvitationIsAcceptedOrLeftUnanswered() throws Exception {
        Phone.Peer carol = new Phone.Peer();
        carol.send(Wire.record("2", "username", "carol", "password", "carol1"));
        String reply = carol.send(Wire.record("M3", "cuId", "alice", "region", "AU"));
        // The greedy replaceAll keeps only the token from the whole reply.
        String token = reply.replaceAll(".*securityToken\uf0003([^\uf000]+).*", "$1");
        join(carol, token, "carol");
        // Accepting the incoming chat dialog opens the chat canvas.
        Phone.press(Phone.dialog("Carol White wants to chat with you.", ConfirmAlert.class), Commands.chatCommand);
        Phone.waitFor(ChatCanvas.class);
        waitForLine(ChatCanvas.instance.currentSession(), "Chat Session Started.");
        assertTrue(carol.chat(token, Wire.record("C1")).contains("js"));

        ChatSession unanswered = chatWith("Bob Jones");
        // Sleeps past the invite timeout, then calls the sender's wakeUp before waiting for the
        // no-response line.
        Thread.sleep(8500);
        ChatCanvas.instance.sender.wakeUp();
        waitForLine(unanswered, "bob didn't response to your invitation.");
    }

    @Test
    public void linesGoBothWaysAndAnEmptyOneIsRefused() throws Exception {
        ChatSession session = chatWith("Bob Jones");
        String token = invitation(bob);
        join(bob, token, "bob");

        // An empty reply is refused with an alert, after which the reply screen returns.
        Phone.press(ChatCanvas.instance, Commands.replyCommand);
        ReplyScreen reply = Phone.waitFor(ReplyScreen.class);
        Phone.press(reply, Commands.sendCommand);
        Phone.alert("no empty message allowed");
        reply = Phone.waitFor(ReplyScreen.class);
        reply.setString("Hi Bob");
        Phone.press(reply, Commands.sendCommand);
        Phone.waitFor(ChatCanvas.class);
        waitForLine(session, "[Me : Hi Bob]");
        String heard = "";
        // The peer polls up to 50 times, 100 ms apart, until the line arrives.
        for (int i = 0; i < 50 && !heard.contains("Hi Bob"); i++, Thread.sleep(100)) heard = bob.chat(token, Wire.record("C1"));
        assertTrue(heard, heard.contains("msu\uf0006alice\uf0004mt\uf0006m\uf0004mc\uf0006Hi Bob"));

        bob.chat(token, Wire.record("C3", "message", "Hello Alice"));
        ChatCanvas.instance.sender.wakeUp();
        waitForLine(session, "[bob : Hello Alice]");
        // The peer leaving shows as a system line in the session.
        bob.chat(token, Wire.record("C5"));
        ChatCanvas.instance.sender.wakeUp();
        waitForLine(session, "bob has left the chat.");
    }

    @Test
    public void aLineSentWhileTheServerIsUnreachableReachesTheRoomOnceItIsBack() throws Exception {
        chatWith("Bob Jones");
        String token = invitation(bob);
        join(bob, token, "bob");
        int port = Phone.server.port();
        // The port is kept so the server comes back on the same address.
        Phone.server.stop();
        Phone.press(ChatCanvas.instance, Commands.replyCommand);
        ReplyScreen reply = Phone.waitFor(ReplyScreen.class);
        reply.setString("Still there?");
        Phone.press(reply, Commands.sendCommand);
        // The line is sent while the server is down; it must still reach the room after the
        // restart.
        Thread.sleep(1000);
        Phone.server.start(port);
        ChatCanvas.instance.sender.wakeUp();
        String heard = "";
        for (int i = 0; i < 50 && !heard.contains("Still there?"); i++, Thread.sleep(100)) heard = bob.chat(token, Wire.record("C1"));
        assertTrue(heard, heard.contains("mc\uf0006Still there?"));
    }

    @Test
    public void moreFriendsAreInvitedIntoTheRoom() throws Exception {
        Phone.Peer carol = new Phone.Peer();
        carol.send(Wire.record("2", "username", "carol", "password", "carol1"));
        ChatSession session = chatWith("Bob Jones");
        Phone.press(ChatCanvas.instance, Commands.inviteMoreCommand);
        // Invite More lists only friends not yet in the room, so the one friend left appears,
        // unchecked.
        ScreenBase pick = Phone.waitForRows("carol=off");
        assertEquals("[carol=off]", Phone.rows(pick));
        Phone.select(pick, "carol");
        // FIRE ticks the box before the invite command collects it.
        Phone.key(pick, Canvas.FIRE);
        Phone.press(pick, Commands.inviteCommand);
        Phone.waitFor(ChatCanvas.class);
        assertTrue(invitation(carol).length() > 0);
        waitForLine(session, "carol was invited to chat.");

        // Sends the menu command straight to the navigator, as the chat canvas would.
        Phone.controller.mainScreen.commandAction(Commands.menuCommand, ChatCanvas.instance);
        Phone.choose("Compose Message");
        Phone.press(Phone.waitFor(ComposeScreen.class), Commands.cancelCommand);
        // Cancelling compose returns to the recipients list (state 12), which lists every friend,
        // room members included, all unchecked.
        assertEquals("[bob=off][carol=off]", Phone.rows(Phone.waitForRows("bob=")));
    }

    @Test
    public void conversationsAreSwitchedAndLeft() throws Exception {
        chatWith("Bob Jones");
        String token = invitation(bob);
        join(bob, token, "bob");
        chatWith("Carol White");
        assertEquals(2, ChatCanvas.instance.sessions.size());
        // RIGHT moves to the second session, LEFT back, and a further LEFT at the first stays
        // there.
        Phone.key(ChatCanvas.instance, Canvas.RIGHT);
        assertEquals(1, ChatCanvas.instance.currentIndex);
        Phone.key(ChatCanvas.instance, Canvas.LEFT);
        assertEquals(0, ChatCanvas.instance.currentIndex);
        Phone.key(ChatCanvas.instance, Canvas.LEFT);
        assertEquals(0, ChatCanvas.instance.currentIndex);
        // FIRE on the chat canvas opens no contact popup, because the navigator ignores FIRE when
        // its list is not the shown screen.
        Phone.key(ChatCanvas.instance, Canvas.FIRE);
        assertFalse(Phone.controller.mainScreen.contactView.getSelectedItem().expanded);

        Phone.press(ChatCanvas.instance, Commands.closeConversationCommand);
        Phone.press(Phone.dialog("Leave Chatroom?", ConfirmAlert.class), Commands.okCommand);
        for (int i = 0; i < 200 && ChatCanvas.instance.sessions.size() > 1; i++) Thread.sleep(50);
        assertEquals(1, ChatCanvas.instance.sessions.size());
        // The staying member hears a record that the other side left.
        assertTrue(bob.chat(token, Wire.record("C1")).contains("msu\uf0006alice\uf0004mt\uf0006c\uf0004mc\uf0006cs"));

        Phone.waitFor(ChatCanvas.class);
        Phone.press(ChatCanvas.instance, Commands.closeConversationCommand);
        Phone.press(Phone.dialog("Leave Chatroom?", ConfirmAlert.class), Commands.okCommand);
        // Closing the last conversation leaves the chat for a list with an Add Contact(s) row.
        Phone.waitForRows("Add Contact(s)");
        for (int i = 0; i < 200 && !ChatCanvas.instance.sessions.isEmpty(); i++) Thread.sleep(50);
        assertTrue(ChatCanvas.instance.sessions.isEmpty());
        // Arrow keys on the canvas with no sessions must not fail.
        Phone.key(ChatCanvas.instance, Canvas.UP);
        Phone.key(ChatCanvas.instance, Canvas.DOWN);
    }
}
