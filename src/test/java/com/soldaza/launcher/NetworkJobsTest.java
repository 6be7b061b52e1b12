/*
 * Exercises the launcher's network paths against a local server started in setUp; write adds
 * further files under its root. Each test sets the dialog answers, builds a Launcher, then waits
 * with await for background jobs to change the status or console text. Installs, updates and
 * starts do not finish on the calling thread. The helper installed adds a book by id, waits for
 * NOT_INSTALLED_YET, updates it and waits for UP_TO_DATE. tearDown uses disposeAll because some
 * tests end with frames that main or a restart opened, not only launcher.
 */
package com.soldaza.launcher;

import static com.soldaza.launcher.TestSupport.await;
import static com.soldaza.launcher.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldaza.launcher.gui.BookSelection;
import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.localisation.Loc;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.milafen.javacollection.swing.components.MultiLineTextLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that talk to the update server, against the stand-in on loopback.
 */
public class NetworkJobsTest {

    /**
     * A full book.xml address, for adding a book by URL instead of by short name.
     */
    private static final String OSSOBOOK_XML = "https://downloads.example/books/ossobook/book.xml";

    private File root;
    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
        root = TestSupport.startServer();
        TestSupport.answerDialogs(Loc.get("ADD_BOOK"), "No", Loc.get("ACTIVATE_AUTOSYNC"));
    }

    @After
    public void tearDown() {
        TestSupport.disposeAll();
    }

    @Test
    public void addsBooksByShortNameAndByThePublicRow() throws Exception {
        launcher = new Launcher();
        BookSelection selection = field(launcher, "bookSelection");
        HashMap<Book, JPanel> publicBooks = field(selection, "publicBooks");
        assertTrue(publicBooks.get(Book.OSSOBOOK).isVisible());

        // A bare short name is resolved to that book's folder on the server, and both book.xml and
        // icon.png are downloaded.
        assertTrue(launcher.installFromURL("archaeobook"));
        assertTrue(new File(TestSupport.folder() + "archaeobook/book.xml").isFile());
        assertTrue(new File(TestSupport.folder() + "archaeobook/icon.png").isFile());

        final List<JButton> publicButtons = field(selection, "addBookButtons");
        // The click runs on the event thread and invokeAndWait waits for it, so the download and
        // the hidden public row can be checked right after.
        SwingUtilities.invokeAndWait(() -> publicButtons.get(0).doClick());
        assertTrue(new File(TestSupport.folder() + "ossobook/book.xml").isFile());
        assertFalse(publicBooks.get(Book.OSSOBOOK).isVisible());
        assertEquals(2, ((List<?>) field(selection, "allBooks")).size());
    }

    @Test
    public void addingNothingOrNoBookIsRefused() throws Exception {
        write("books/nofile/book.xml",
                "<book><id>nofile</id><downloadLocation>http://books.example/books/nofile</downloadLocation></book>");
        launcher = new Launcher();
        // An empty address is refused without showing any message.
        assertFalse(launcher.installFromURL(""));
        assertTrue(TestSupport.messages.isEmpty());

        // an address without a scheme and a short name are asked for with https
        assertFalse(launcher.installFromURL("books.example/books/none"));
        // Each message names the address actually tried. https is put before an address without a
        // scheme, a short name is placed in the books path, and book.xml is appended.
        assertEquals(Loc.get("TEXT_NO_VALID_URL", "https://books.example/books/none/book.xml"), TestSupport.messages.get(0));
        assertFalse(launcher.installFromURL("enthrobook"));
        assertEquals(Loc.get("TEXT_NO_VALID_URL", "https://books.example/books/enthrobook/book.xml"), TestSupport.messages.get(1));
        assertFalse(launcher.installFromURL("http://books.example/books/nofile/"));
        assertEquals(Loc.get("TEXT_NO_VALID_URL", "http://books.example/books/nofile/book.xml"), TestSupport.messages.get(2));
        // This book.xml has an id but no file name; it is refused and no folder is made for it.
        assertFalse(new File(TestSupport.folder() + "nofile").exists());
    }

    @Test
    public void installsOssoBookAfterTheDatabaseQuestionWithoutAutosync() throws Exception {
        TestSupport.answerDialogs(Loc.get("ADD_BOOK"), "No", Loc.get("DEACTIVATE"));
        Launcher.configXBook.put(Launcher.BOOK_TYPE, "ossobook");
        launcher = new Launcher();
        assertTrue(launcher.installFromURL(OSSOBOOK_XML));
        // Adding only makes the book known. The status, changelog and version arrive from
        // background checks, so each is awaited.
        await(() -> launcher.currentStatus == Launcher.Status.NOT_INSTALLED_YET);
        await(() -> ((MultiLineTextLabel) field(launcher, "changelogLabel")).getText().contains("Faster search"));
        assertEquals("5.2.1", ((JLabel) field(launcher, "versionLabel")).getText());

        BookSelection selection = field(launcher, "bookSelection");
        // cancelling the database question gives the book selection back
        TestSupport.answerDialogs("Cancel");
        // Cancelling the database question must re-enable the selection and hide the progress bar,
        // so nothing stays locked.
        launcher.install(selection.getSelectedBook());
        assertTrue(selection.isEnabled());
        assertFalse(((JPanel) field(launcher, "progressBarWrapper")).isVisible());

        TestSupport.answerDialogs("No", Loc.get("DEACTIVATE"));
        // This time "No" answers the database question and autosync is deactivated. With no
        // database found, FOUND_NO_DB must be reported.
        launcher.install(selection.getSelectedBook());
        await(() -> launcher.currentStatus == Launcher.Status.UP_TO_DATE);
        assertTrue(TestSupport.messages.toString(), TestSupport.messages.contains(Loc.get("FOUND_NO_DB")));
        String book = TestSupport.folder() + "ossobook/";
        assertTrue(new File(book + "OssoBook.jar").isFile());
        assertTrue(new File(book + "documents/manual.txt").isFile());
        assertTrue(new File(book + "documents/guides/start.txt").isFile());
        assertTrue(new File(book + "assets/mysql/bin/mysqld").canExecute());
        assertFalse(Launcher.configXBook.getBoolean(Launcher.AUTOSYNC, true));
        // The autosync choice is stored both in the launcher settings and in the book's own
        // preferences node.
        assertFalse(Preferences.userRoot().node("ossobook").getBoolean(Launcher.AUTOSYNC, true));
        // The checkbox is refreshed from the stored setting on the event thread before it is read.
        SwingUtilities.invokeAndWait(() -> launcher.updateRunInformation());
        assertFalse(((JCheckBox) field(launcher, "checkAutoSync")).isSelected());
    }

    @Test
    public void startWithTheSavedBookListedShowsTheFrameOnTheEventThread() throws Exception {
        launcher = new Launcher();
        assertTrue(launcher.installFromURL("archaeobook"));
        Launcher.configXBook.put(Launcher.BOOK_TYPE, "archaeobook");
        launcher.dispose();
        // The book's status check changes the texts on the event thread, so a frame laid out on
        // another thread meanwhile can deadlock with it.
        final AtomicBoolean shownElsewhere = new AtomicBoolean();
        // Starting from false, compareAndSet sets true if the Launcher becomes showing off the
        // event thread. Once true, the flag stays true.
        AWTEventListener listener = event -> {
            Component changed = ((HierarchyEvent) event).getChanged();
            if (changed instanceof Launcher && changed.isShowing()) {
                shownElsewhere.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.HIERARCHY_EVENT_MASK);
        launcher = new Launcher();
        // Removed right after construction so that later frames do not change the flag.
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        assertTrue(launcher.isVisible());
        assertFalse(shownElsewhere.get());
    }

    @Test
    public void updateReplacesAFileOfAnotherSize() throws Exception {
        Book book = installed("archaeobook");
        UpdateController controller = launcher.getController();
        File local = new File(TestSupport.folder() + "archaeobook/documents.zip");
        // Writing seven bytes changes the file, so it no longer matches the served one and the
        // check fails.
        write(local, "changed");
        assertFalse(controller.isBookUp2Date(book));

        controller.update(book);
        File served = new File(root, "books/archaeobook/documents.zip");
        // The update runs in the background, so the test waits until the local length equals the
        // served length.
        await(() -> local.length() == served.length());
        assertTrue(controller.isBookUp2Date(book));
    }

    @Test
    public void aDroppedDownloadLeavesNoFileOpen() throws Exception {
        // Serves a response that announces 9000 bytes but sends only five. Linger 0 then resets
        // the connection on close, so the download breaks mid-body.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                // The loop ends when closing server makes accept throw.
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9000\r\n\r\nstart".getBytes(StandardCharsets.US_ASCII));
                    socket.setSoLinger(true, 0);
                } catch (IOException ex) {
                    return;
                }
            }
        }).start();
        String file = new File(TestSupport.folder(), "dropped.zip").getPath();
        URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/dropped.zip");
        assertFalse(ThreadedUpdate.doUpdate(file, url, Proxy.NO_PROXY, 9000));
        server.close();
        // Walks this process's open descriptors through Linux /proc; none may still point at the
        // partial .part file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().endsWith("dropped.zip.part"));
            } catch (NoSuchFileException ex) {
                // closed meanwhile
            }
        }
    }

    @Test
    public void missingFileListFailsTheCheckAndTheUpdate() throws Exception {
        // Only the generic list is served and the Linux list is missing, so both the up-to-date
        // check and reading the list must fail.
        write("books/nolist/file_list.txt", "NoList.jar\n");
        launcher = new Launcher();
        Book book = new Book("NoList", "nolist", "http://books.example/books/nolist", "");
        book.setFileName("NoList.jar");
        UpdateController controller = launcher.getController();
        assertFalse(controller.isBookUp2Date(book));
        String location = book.getDownloadLocation();
        assertFalse(controller.getListContents(new URL(location + "file_list_linux.txt"), location,
                TestSupport.folder() + "nolist"));
    }

    /**
     * The timeout stops a start that never reaches the console from hanging the run.
     */
    @Test(timeout = 60000)
    public void startShowsTheBookInTheConsoleWithTheChosenHeap() throws Exception {
        Book book = installed("archaeobook");
        // a book that cannot be started, here for want of the provided Java, leaves the launcher
        // open and usable though it is not to stay open
        Field builtInJava = Launcher.class.getDeclaredField("useBuiltInJava");
        builtInJava.setAccessible(true);
        // Forcing the provided Java, which the test folder lacks, makes this first start fail.
        builtInJava.setBoolean(launcher, true);
        JCheckBox keepOpen = field(launcher, "checkKeepLauncherOpen");
        Launcher.configXBook.putBoolean(Launcher.KEEP_LAUNCHER_OPEN, false);
        keepOpen.setSelected(false);
        launcher.runApplication(book);
        // After the failed start, the start button must be usable again although keep-open is off.
        assertTrue(((JButton) field(launcher, "buttonStart")).isEnabled());
        builtInJava.setBoolean(launcher, false);
        Launcher.configXBook.putBoolean(Launcher.KEEP_LAUNCHER_OPEN, true);
        keepOpen.setSelected(true);

        launcher.useCustomHeapSizeCheckbox.setSelected(true);
        launcher.runApplication(book);
        final MultiLineTextLabel console = field(launcher, "devLog");
        await(() -> console.getText().contains("Working folder: "));
        // Expects the heap flag right before -jar; a stored heap of 1024 gives "-Xmx1024m -jar ".
        String heap = "-Xmx" + Launcher.configXBook.getInt(Launcher.JAVA_HEAP, 0) + "m";
        assertTrue(console.getText().contains(heap + " -jar "));
        // The book must run in its own folder. The path is compared canonically so a relative or
        // linked path still matches.
        assertTrue(console.getText().contains("Working folder: " + new File(TestSupport.folder(), "archaeobook").getCanonicalPath()));
    }

    @Test
    public void bookArgumentInstallsAndStartsThatBook() throws Exception {
        launcher = new Launcher();
        assertTrue(launcher.installFromURL("archaeobook"));
        assertTrue(launcher.installFromURL(OSSOBOOK_XML));
        Launcher.configXBook.put(Launcher.BOOK_TYPE, "ossobook");
        launcher.dispose();

        // With -b, main starts the named book instead of the saved one and hands the remaining
        // arguments on to it.
        Launcher.main(new String[]{"-b", "archaeobook", "-u", "alice", "-p", "secret"});
        // main builds its own frame, which is reached through the static ThreadedUpdate.launcher.
        final MultiLineTextLabel console = field(ThreadedUpdate.launcher, "devLog");
        await(() -> console.getText().contains("Working folder: "));
        assertTrue(console.getText().contains("Book started with arguments: -u alice -p secret"));
        assertTrue(console.getText().contains("Working folder: " + new File(TestSupport.folder(), "archaeobook").getCanonicalPath()));
    }

    @Test
    public void downloadJavaButtonFetchesAndExtractsJava() throws Exception {
        launcher = new Launcher();
        final JButton download = field(launcher, "buttonDownloadJava");
        SwingUtilities.invokeAndWait(() -> {
            // Both calls run in one event-thread task, so the click follows the mode change.
            launcher.toDownloadJavaMode();
            download.doClick();
        });
        // The extracted release file shows Java is in place, after which version 32 must be
        // reported.
        await(() -> new File(TestSupport.folder() + "assets/Java/release").isFile());
        assertEquals(32, launcher.getController().isJavaVersionAvailable(32));
        // the launcher restarts itself; closing it meanwhile as well could hang
        await(() -> ThreadedUpdate.launcher != launcher && ThreadedUpdate.launcher.isVisible());
    }

    /**
     * A launcher with the book added and installed.
     */
    private Book installed(String id) throws Exception {
        // Saving the book type first makes the new book the selected one, so getSelectedBook
        // returns it.
        Launcher.configXBook.put(Launcher.BOOK_TYPE, id);
        launcher = new Launcher();
        assertTrue(launcher.installFromURL(id));
        BookSelection selection = field(launcher, "bookSelection");
        await(() -> launcher.currentStatus == Launcher.Status.NOT_INSTALLED_YET);
        launcher.getController().update(selection.getSelectedBook());
        await(() -> launcher.currentStatus == Launcher.Status.UP_TO_DATE);
        return selection.getSelectedBook();
    }

    private void write(String served, String text) throws Exception {
        write(new File(root, served), text);
    }

    /**
     * Parent folders are created first, so files under new served book folders can be written.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
