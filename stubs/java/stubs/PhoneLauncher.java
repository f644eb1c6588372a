/*
 * STAND-IN: the phone's start. MicroEmulator reads a descriptor with java.util.jar.Manifest, which
 * refuses attribute names holding a dot (Server.HttpURL, Chat.ContextPath ...). This launcher reads
 * the program's .jad leniently and answers the MIDlet's getAppProperty from it, then starts
 * MicroEmulator's window (or, with --headless, no window) with the MIDlet as Main.main would.
 *
 * Usage: PhoneLauncher <descriptor.jad> [--headless] [MicroEmulator arguments] <MIDlet class>
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class PhoneLauncher extends Main {

    /** The addresses that the headless phone was asked to open. */
    public static final List platformRequests = new ArrayList();

    public static void main(String[] args) {
        Properties descriptor;
        try {
            descriptor = readDescriptor(args[0]);
        } catch (IOException ex) {
            throw new IllegalArgumentException("cannot read descriptor " + args[0]);
        }
        List params = new ArrayList(Arrays.asList(args).subList(1, args.length));
        if (params.remove("--headless")) {
            startHeadless(descriptor, params);
            return;
        }
        PhoneLauncher app = new PhoneLauncher();
        giveDescriptor(descriptor);
        if (app.common.initParams(params, app.selectDevicePanel.getSelectedDeviceEntry(), J2SEDevice.class)) {
            app.updateDevice();
        }
        app.validate();
        app.setVisible(true);
        app.common.initMIDlet(true);
    }

    /** Each line "name: value", split at its first ':'; lines without one are skipped. */
    public static Properties readDescriptor(String path) throws IOException {
        Properties descriptor = new Properties();
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) descriptor.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        } finally {
            in.close();
        }
        return descriptor;
    }

    /** Runs the MIDlet with no display at all, as MicroEmulator's --headless does. */
    public static Common startHeadless(Properties descriptor, List params) {
        Common common = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Opens nothing: the address is only recorded in platformRequests. Returning false
            // tells the MIDlet, in the sense of MIDP's platformRequest, that it need not exit
            // before the request is served, whereas a phone would pass the address on to its
            // browser or dialer.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        });
        giveDescriptor(descriptor);
        // The headless run always loads MicroEmulator's bundled default device description,
        // whereas main's windowed start uses the entry selected in the device panel.
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        return common;
    }

    /** Hands every call on to the running emulator, except that the descriptor answers first. */
    public static void giveDescriptor(final Properties descriptor) {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return emulator.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return emulator.getLauncher();
            }

            public String getAppProperty(String key) {
                String value = descriptor.getProperty(key);
                return value != null ? value : emulator.getAppProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return emulator.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
                emulator.notifyDestroyed(context);
            }

            public void destroyMIDletContext(MIDletContext context) {
                emulator.destroyMIDletContext(context);
            }

            public int checkPermission(String permission) {
                return emulator.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                return emulator.platformRequest(url);
            }
        });
    }
}
