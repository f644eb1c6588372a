package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import pa.mobile.midlet.Controller;
import stubs.PhoneLauncher;
import stubs.StandInServer;
import stubs.Wire;

/** Test helper: one phone running the program headless against a stand-in server, and a user's hands. */
final class Phone {
    static StandInServer server;
    static Controller controller;

    /** Starts the stand-in server on a free port and the program in a headless phone pointed at it. */
    static Controller start() throws Exception {
        // A running program is exited first so it stops using the old server.
        if (controller != null) controller.exitApp();
        // Deleting the emulator's files under the user home leaves nothing stored; restart does
        // not do this.
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        server = new StandInServer("stubs/accounts.txt");
        // Port 0 takes a free port; server.port() gives the real one.
        server.start(0);
        return restart();
    }

    static Controller restart() throws Exception {
        Properties descriptor = PhoneLauncher.readDescriptor("src/main/jad/Controller.jad");
        descriptor.setProperty("Server.HttpURL", "localhost:" + server.port());
        // Arrays.asList alone is fixed size, so the arguments are copied into an ArrayList.
        PhoneLauncher.startHeadless(descriptor, new java.util.ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "file", "pa.mobile.midlet.Controller")));
        controller = (Controller) MIDletBridge.getCurrentMIDlet();
        return controller;
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing path; contents go first, since
        // File.delete fails on a non-empty directory.
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        file.delete();
    }

    /** Logs in through the login form and waits for the first screen after it. */
    static void login(String username, String password) throws Exception {
        LoginForm form = waitFor(LoginForm.class);
        type(form, "Username", username);
        type(form, "Password", password);
        press(form, "Login");
    }

    /** Waits for an alert with the text. */
    static TimedAlertForm dialog(String text) throws Exception {
        return dialog(text, TimedAlertForm.class);
    }

    /** Waits for an alert or dialog of the type with the text. */
    static TimedAlertForm dialog(String text, Class type) throws Exception {
        // Polls for up to 400 x 50 ms = 20 s.
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (type.isInstance(d) && text((Form) d).contains(text)) return (TimedAlertForm) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no alert " + text + ", shows " + describe(current()));
    }

    /** Waits for an alert with the text and closes it with its OK. */
    static void alert(String text) throws Exception {
        press(dialog(text), Commands.okCommand);
    }

    /** The rows of a list screen, as their text or key. */
    static String rows(ScreenBase view) {
        StringBuilder sb = new StringBuilder();
        // Gives one bracket per row, for example "[bob=off][carol=off]".
        for (int i = 0; i < view.getItemCount(); i++) sb.append('[').append(row(view.getItem(i))).append(']');
        return sb.toString();
    }

    private static String row(FormItem item) {
        // Check boxes read as key=on or key=off, and other items as their listener, or "null" when
        // there is none.
        if (item instanceof TextItem) return String.join(" ", ((TextItem) item).lines);
        if (item instanceof CheckBoxItem) return item.listener + (((CheckBoxItem) item).checked ? "=on" : "=off");
        return String.valueOf(item.listener);
    }

    /** Moves the selection to the row holding the text, with the arrow keys. */
    static FormItem select(ScreenBase view, String text) {
        for (int i = 0; i < view.getItemCount(); i++) {
            // The match is on a substring, so the first row containing the text wins.
            if (row(view.getItem(i)).contains(text)) {
                while (view.selectedIndex < i) key(view, Canvas.DOWN);
                while (view.selectedIndex > i) key(view, Canvas.UP);
                return view.getItem(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(view));
    }

    /** Selects the row and presses FIRE on it. */
    static void choose(String text) throws Exception {
        ScreenBase view = waitForRows(text);
        select(view, text);
        key(view, Canvas.FIRE);
    }

    /** Opens the row's popup and fires the option. */
    static void option(String row, String option) throws Exception {
        ScreenBase view = waitForRows(row);
        FormItem item = select(view, row);
        key(view, Canvas.FIRE);
        // FIRE must have opened the row's popup before its options are walked.
        if (!item.expanded) throw new AssertionError("no popup on " + row);
        while (!item.options[item.selectedIndex].equals(option)) key(view, Canvas.DOWN);
        key(view, Canvas.FIRE);
    }

    /** Waits for a list screen whose rows hold the text. */
    static ScreenBase waitForRows(String text) throws Exception {
        // Polls for up to 300 x 50 ms = 15 s; current() is read anew on each call.
        for (int i = 0; i < 300; i++) {
            if (current() instanceof ScreenBase && rows((ScreenBase) current()).contains(text)) return (ScreenBase) current();
            Thread.sleep(50);
        }
        throw new AssertionError("no rows " + text + ", shows " + describe(current()));
    }

    static Displayable current() {
        return Display.getDisplay(controller).getCurrent();
    }

    /** Waits up to 15 s for a screen of the type, closing nothing on the way. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300 && !type.isInstance(current()); i++) Thread.sleep(50);
        if (!type.isInstance(current())) throw new AssertionError("expected " + type.getSimpleName() + " but shows " + describe(current()));
        return type.cast(current());
    }

    static String describe(Displayable d) {
        if (d instanceof Form) return d.getClass().getSimpleName() + " " + text((Form) d);
        if (d instanceof ScreenBase) return d.getClass().getSimpleName() + " " + rows((ScreenBase) d);
        return String.valueOf(d);
    }

    /** The labels and texts of a form's items. */
    static String text(Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Each item reads as label, then text; a TextField adds "=value", for example
            // "[Username=alice]".
            sb.append('[').append(item.getLabel());
            if (item instanceof StringItem) sb.append(((StringItem) item).getText());
            if (item instanceof TextField) sb.append('=').append(((TextField) item).getString());
            sb.append(']');
        }
        return sb.toString();
    }

    static void type(Form form, String label, String value) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label + " in " + text(form));
    }

    static void press(Displayable screen, Command command) {
        ((CommandListener) screen).commandAction(command, screen);
    }

    static void press(Displayable screen, String label) {
        // This is a new Command each time, so the screen must match it by its label, not by
        // identity.
        press(screen, new Command(label, Command.OK, 1));
    }

    static void key(Displayable canvas, int gameAction) {
        ScreenBase c = (ScreenBase) canvas;
        // The game action is turned into the key code a real key press would send.
        c.keyPressed(c.getKeyCode(gameAction));
    }

    /** A second phone, speaking the wire format straight to the server. */
    static final class Peer {
        /**
         * Only the name=value part of the last Set-Cookie is kept and sent back.
         */
        String cookie;

        String send(String batch) throws Exception {
            return post("/mob.mob", batch);
        }

        /** A chat request: the member's security token, then the records. */
        String chat(String token, String records) throws Exception {
            // The request is the token, then Wire.SK, then the records.
            return post("/.cc", token + Wire.SK + records);
        }

        private String post(String path, String batch) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.port() + path).openConnection();
            conn.setDoOutput(true);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            // writeUTF sends a 2-byte length followed by modified UTF-8, so a batch is limited to
            // 65535 bytes; the reply is read the same way.
            new DataOutputStream(conn.getOutputStream()).writeUTF(batch);
            // Reading a header sends the request, so it must come after the body is written.
            String set = conn.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            return new DataInputStream(conn.getInputStream()).readUTF();
        }
    }
}
