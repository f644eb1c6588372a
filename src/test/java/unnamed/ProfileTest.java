/*
 * Tests the profile form and the settings screen for a phone logged in as alice. The profile test
 * checks local validation, server-side rejections, a successful save and the names shown after a
 * restart. The settings test switches off both notice types, checks that the choice is stored and
 * survives a restart, and then checks that an incoming message and bob coming online raise no
 * alert. profile() and save() drive the form through Phone's helpers, and waitForStatus and
 * alertsUntil poll for results that arrive later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Wire;

public class ProfileTest {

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
     * Opens the form from the main menu, so it needs a list screen that answers the menu command.
     */
    private static ProfileForm profile() throws Exception {
        Phone.press(Phone.current(), Commands.menuCommand);
        Phone.choose("Profile");
        return Phone.waitFor(ProfileForm.class);
    }

    /**
     * Types both names into the fields by their labels and presses save.
     */
    private static void save(ProfileForm form, String first, String last) {
        Phone.type(form, "First name", first);
        Phone.type(form, "Last name", last);
        Phone.press(form, Commands.saveCommand);
    }

    /**
     * Polls up to 200 × 50 ms = 10 s and returns the form text whether or not it appeared, so a
     * failed assertion shows what the form held.
     */
    private static String waitForStatus(Form form, String text) throws Exception {
        for (int i = 0; i < 200 && !Phone.text(form).contains(text); i++) Thread.sleep(50);
        return Phone.text(form);
    }

    @Test
    public void theProfileChecksAndStoresTheNames() throws Exception {
        ProfileForm form = profile();
        assertEquals("[][Usernamealice][First name=Alice][Last name=Smith]", Phone.text(form));
        // An empty first name is refused at once, with no waiting.
        save(form, "", "Smith");
        assertTrue(Phone.text(form).contains("First name required"));
        // A last name of a single space counts as missing.
        save(form, "Alice", " ");
        assertTrue(Phone.text(form).contains("Last name required"));
        // A digit in the name is refused only after a wait, so this status is polled for.
        save(form, "Al1ce", "Smith");
        assertTrue(waitForStatus(form, "Firstname is invalid. (letters only, at most 20)"), Phone.text(form).contains("Firstname is invalid. (letters only, at most 20)"));
        // OK leaves the form for the menu, whose rows still hold "Profile".
        Phone.press(form, Commands.okCommand);
        Phone.waitForRows("Profile");

        Phone.choose("Profile");
        form = Phone.waitFor(ProfileForm.class);
        save(form, "Alicia", "Smith-Jones");
        assertTrue(waitForStatus(form, "Lastname is invalid."), Phone.text(form).contains("Lastname is invalid."));
        Phone.press(form, Commands.backCommand);

        Phone.choose("Profile");
        form = Phone.waitFor(ProfileForm.class);
        save(form, "Alicia", "Jones");
        // Valid letters-only names produce the exact text "Update succeed.".
        assertTrue(waitForStatus(form, "Update succeed."), Phone.text(form).contains("Update succeed."));
        Phone.press(form, Commands.okCommand);
        Phone.waitForRows("Profile");

        Phone.controller.exitApp();
        // After the restart the profile must show the saved names.
        Phone.restart();
        Phone.waitForRows("Carol White: Birthday");
        assertEquals("[][Usernamealice][First name=Alicia][Last name=Jones]", Phone.text(profile()));
    }

    /** Records every alert text shown until the condition holds. */
    private static String alertsUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Collects the text of every TimedAlertForm on screen while polling for up to 400 × 50 ms
        // = 20 s, then fails unless the condition holds.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 400 && !done.call(); i++) {
            Displayable d = Phone.current();
            if (d instanceof TimedAlertForm) seen.append(Phone.text((Form) d));
            Thread.sleep(50);
        }
        assertTrue("condition within 20 s", done.call());
        return seen.toString();
    }

    @Test
    public void switchedOffNoticesNoLongerShowAndTheChoiceIsKept() throws Exception {
        Phone.press(Phone.current(), Commands.menuCommand);
        Phone.choose("Settings");
        // Both switches start on ("=on") with a fresh store.
        ScreenBase settings = Phone.waitForRows("inboxNotification=on");
        assertEquals("[inboxNotification=on][userOnlineNotification=on]", Phone.rows(settings));
        // Choosing a checkbox row presses FIRE on it, which toggles it to "=off".
        Phone.choose("inboxNotification");
        Phone.choose("userOnlineNotification");
        assertEquals("[inboxNotification=off][userOnlineNotification=off]", Phone.rows(settings));
        // The choice is stored as the text "false" under the key in the "settings" store.
        assertEquals("false", RecordStores.getKeyedValue("settings", "inboxNotification"));

        Phone.controller.exitApp();
        Phone.restart();
        Phone.waitForRows("Carol White: Birthday");
        assertFalse(Phone.controller.inboxNotification);
        assertFalse(Phone.controller.onlineNotification);

        Phone.Peer bob = new Phone.Peer();
        bob.send(Wire.record("2", "username", "bob", "password", "bob1"));
        bob.send(Wire.record("13", "body", "Quiet news", "to", Arrays.asList(Wire.tuple("alice", ""))));
        // Waits for both events the switches cover, a new inbox row and bob marked online, before
        // checking that no matching alert appeared.
        String seen = alertsUntil(() -> Phone.current() instanceof ScreenBase && Phone.rows((ScreenBase) Phone.current()).contains("Quiet news")
                && Phone.controller.contactList.findByKey("bob").online);
        assertFalse(seen, seen.contains("new message(s) arrived"));
        assertFalse(seen, seen.contains("moved online"));
    }
}
