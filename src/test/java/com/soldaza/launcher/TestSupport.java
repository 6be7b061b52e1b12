package com.soldaza.launcher;

import com.soldaza.launcher.helper.FileMoveHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.UpdateServer;

/**
 * Shared set-up of the tests: a clean xBook folder and preferences (both in target, see the
 * pom), the update server stand-in as the launcher's proxy, and a hand that answers dialogs.
 */
class TestSupport {

    /** The messages of all dialogs answered so far. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    static String folder() {
        return UpdateController.getStandardFolder();
    }

    /**
     * Removes the xBook folder with everything around it and all launcher and book preferences.
     */
    static void clean() throws Exception {
        FileMoveHelper.delete(new File(folder()).getParentFile());
        for (String node : Preferences.userRoot().childrenNames()) {
            Preferences.userRoot().node(node).clear();
        }
        messages.clear();
    }

    private static File root;
    private static ServerSocket server;

    /**
     * Serves a copy of the stand-in's files from target/test-server, once per test class, and
     * points the launcher's proxy setting at it. Call before anything opens a TLS connection.
     */
    static File startServer() throws Exception {
        if (server == null) {
            root = UpdateServer.prepare(new File("stubs/files"), new File("target/test-server"));
            File keyStore = UpdateServer.createKeyStore(new File("target"));
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.STORE_PASSWORD);
            server = UpdateServer.serve(0, root, keyStore);
        }
        Launcher.configXBook.putBoolean(Launcher.USE_PROXY, true);
        Launcher.configXBook.put(Launcher.PROXY_HOST, "127.0.0.1");
        Launcher.configXBook.putInt(Launcher.PROXY_PORT, server.getLocalPort());
        return root;
    }

    /**
     * Closes every launcher window of the test.
     */
    static void disposeAll() {
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    private static volatile String[] preferred;

    /** Dialogs seen showing: each is answered on the round after, once its pane is set up. */
    private static final Set<Window> seen = new HashSet<Window>();

    /**
     * From now on answers every option dialog by the first of the given button texts it shows,
     * else by its first button, and records its message.
     */
    static void answerDialogs(String... buttons) {
        boolean first = preferred == null;
        preferred = buttons;
        if (first) {
            Thread hand = new Thread(() -> {
                while (true) {
                    SwingUtilities.invokeLater(() -> {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing() && !seen.add(window)) {
                                answer((JDialog) window, preferred);
                            }
                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            });
            hand.setDaemon(true);
            hand.start();
        }
    }

    private static void answer(JDialog dialog, String[] preferred) {
        List<AbstractButton> buttons = find(dialog, AbstractButton.class);
        List<JOptionPane> panes = find(dialog, JOptionPane.class);
        if (buttons.isEmpty() || panes.isEmpty()) {
            return;
        }
        messages.add(String.valueOf(panes.get(0).getMessage()));
        for (String text : preferred) {
            for (AbstractButton button : buttons) {
                if (button.getText().contains(text)) {
                    button.doClick();
                    return;
                }
            }
        }
        buttons.get(0).doClick();
    }

    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Reads a private field of the launcher's own classes.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Waits up to 30 seconds for the condition.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(100);
        }
    }
}
