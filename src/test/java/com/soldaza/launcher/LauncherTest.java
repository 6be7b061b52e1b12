/*
 * Starts full Launcher frames and checks the visible translation, and that the language and proxy
 * settings survive a restart. It also checks the log and Java folders, and that both localisation
 * property files have the same keys. Each test builds its own Launcher, and tearDown disposes
 * whichever one is left, so a failed assertion does not leave a frame open.
 */
package com.soldaza.launcher;

import static com.soldaza.launcher.TestSupport.field;
import static com.soldaza.launcher.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldaza.launcher.languageChooser.LanguageChooser;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.milafen.javacollection.swing.components.GhostTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start of the launcher, its language and its proxy setting.
 */
public class LauncherTest {

    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
    }

    @After
    public void tearDown() {
        // Null when a test fails before building a Launcher. Tests that restart dispose the first
        // frame themselves, and this disposes the second.
        if (launcher != null) {
            launcher.dispose();
        }
    }

    @Test
    public void startsTranslatedAndSwitchesToGermanForThisAndTheNextStart() throws Exception {
        launcher = new Launcher();
        assertTrue(launcher.isVisible());
        JTabbedPane tabs = find(launcher.getContentPane(), JTabbedPane.class).get(0);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Book selection", tabs.getTitleAt(0));
        assertNoMarkers();

        final LanguageChooser chooser = find(launcher.getContentPane(), LanguageChooser.class).get(0);
        // invokeAndWait returns only after the selection has been handled on the event thread, so
        // the retranslated titles can be asserted right after.
        SwingUtilities.invokeAndWait(() -> chooser.setSelectedItem("de"));
        assertEquals("Buchauswahl", tabs.getTitleAt(0));
        assertEquals("Erweiterte Optionen", tabs.getTitleAt(3));
        assertNoMarkers();
        launcher.dispose();

        // The second Launcher must start in German with the chooser on "de", which shows the
        // choice was stored and not only applied.
        launcher = new Launcher();
        tabs = find(launcher.getContentPane(), JTabbedPane.class).get(0);
        assertEquals("Buchauswahl", tabs.getTitleAt(0));
        assertEquals("de", find(launcher.getContentPane(), LanguageChooser.class).get(0).getSelectedItem());
    }

    @Test
    public void everyKeyHasAGermanText() throws Exception {
        Properties english = load("launcher_localisation.properties");
        Properties german = load("launcher_localisation_de.properties");
        // Comparing whole key sets catches a key missing from either file.
        assertEquals(english.keySet(), german.keySet());
    }

    @Test
    public void standardFolderEndsWithSeparatorSoLogAndJavaAreInside() throws Exception {
        launcher = new Launcher();
        // Other paths are made by appending names to this folder, so without the trailing
        // separator the log and assets/Java would land beside it.
        assertTrue(TestSupport.folder().endsWith(File.separator));
        assertTrue(new File(TestSupport.folder(), "launcher.log").isFile());
        assertTrue(new File(TestSupport.folder(), "assets/Java").mkdirs());
        assertEquals(32, launcher.getController().isJavaVersionAvailable(32));
    }

    @Test
    public void proxyPortTakesOnlyDigitsAndTheSettingIsKept() throws Exception {
        launcher = new Launcher();
        final GhostTextField port = field(launcher, "proxyPort");
        final GhostTextField host = field(launcher, "proxyHost");
        SwingUtilities.invokeAndWait(() -> {
            port.replaceSelection("abc");
            assertEquals("", port.getText());
            port.replaceSelection("31x28");
            host.setText("proxy.local");
            // Calling every focus listener by hand imitates leaving both fields, and the values
            // are expected to be kept for the next start.
            loseFocus(port);
            loseFocus(host);
        });
        assertEquals("3128", port.getText());
        launcher.dispose();

        launcher = new Launcher();
        assertEquals("3128", ((GhostTextField) field(launcher, "proxyPort")).getText());
        assertEquals("proxy.local", ((GhostTextField) field(launcher, "proxyHost")).getText());
    }

    private static void loseFocus(JTextComponent field) {
        for (FocusListener listener : field.getFocusListeners()) {
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
    }

    private void assertNoMarkers() {
        for (JLabel label : find(launcher.getContentPane(), JLabel.class)) {
            // Fails on any text holding upper-case letters, digits or underscores between
            // exclamation marks, such as "a !KEY_1! b". String.valueOf turns a null label text
            // into "null" so matching cannot throw.
            assertFalse(label.getText(), String.valueOf(label.getText()).matches(".*![A-Z0-9_]+!.*"));
        }
        for (AbstractButton button : find(launcher.getContentPane(), AbstractButton.class)) {
            assertFalse(button.getText(), button.getText().matches(".*![A-Z0-9_]+!.*"));
        }
        for (JTextComponent text : find(launcher.getContentPane(), JTextComponent.class)) {
            // Without (?s) a dot cannot cross a line break, so a multi-line text could never match
            // and its markers would go unseen.
            assertFalse(text.getText(), text.getText().matches("(?s).*![A-Z0-9_]+!.*"));
        }
    }

    private static Properties load(String name) throws Exception {
        Properties properties = new Properties();
        // The path is relative to the working directory, so the test must run from the project
        // root.
        FileInputStream in = new FileInputStream("src/main/resources/" + name);
        properties.load(in);
        in.close();
        return properties;
    }
}
