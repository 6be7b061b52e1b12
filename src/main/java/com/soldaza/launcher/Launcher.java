package com.soldaza.launcher;

import com.sun.management.OperatingSystemMXBean;
import com.soldaza.launcher.gui.BookSelection;
import com.soldaza.launcher.gui.Colors;
import com.soldaza.launcher.gui.SplashImage;
import com.soldaza.launcher.gui.XBookFileChooser;
import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.helper.Helper;
import com.soldaza.launcher.languageChooser.LanguageChooser;
import com.soldaza.launcher.localisation.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;
import javax.xml.bind.JAXBException;

import net.milafen.javacollection.swing.components.ComponentHelper;
import net.milafen.javacollection.swing.components.GhostTextField;
import net.milafen.javacollection.swing.components.MultiLineTextLabel;
import net.milafen.javacollection.swing.components.ORepeatBackgroundPanel;
import net.milafen.javacollection.swing.components.ScrollablePanel;
import net.milafen.javacollection.swing.components.layouts.StackLayout;

/**
 * Implements PropertyChangeListener so the constructor can register the frame with the controller;
 * every progress event of an install or update then reaches propertyChange.
 */
public final class Launcher extends JFrame implements PropertyChangeListener {

    /**
     * Shared by the static output method. initLogger adds a file handler to the root logger, so
     * records logged here also reach launcher.log through the parent handlers.
     */
    private final static Logger log = Logger.getLogger(Launcher.class.getName());
    /**
     * Set by checkJavaInstallation. When true, runApplication, getPlatform and reconnect start the
     * executable named by builtInJava rather than the java found on the PATH.
     */
    private boolean useBuiltInJava; // if set to true: use java from assets directory
    /**
     * -1 means no provided runtime was found; any other value is what isJavaVersionAvailable
     * returned, and builtInJava maps 64 to the Java64 folder and every other value, -1 included,
     * to the Java folder.
     */
    private int builtinVersion = -1;

    /*
     * The possible modes results out of the combination of the software
     * versions.
     */
    private enum Mode {
        /**
         * NONE lasts until the first status check switches the mode. main's autostart loop waits
         * while the mode is NONE or CHECKING, runApplication refuses to start in INSTALL, UPDATE
         * and ERROR, and continueAutostart maps INSTALL or UPDATE to an update and NORMAL or
         * OFFLINE to a start.
         */
        NONE, INSTALL, NORMAL, ERROR, UPDATE, OFFLINE, INTERNET_REQUIRED, DOWNLOAD_JAVA, CHECKING
    };

    protected enum Status {
        /**
         * Read only by translate, which maps each value to a status text; INSTALLED_FILE also
         * inserts currentFile into its text.
         */
        NONE, NOT_INSTALLED_YET, UP_TO_DATE, NEW_VERSION_AVAILABLE, RUNNABLE, NOT_INSTALLED_YET_OFFLINE, INSTALLING, INSTALLED_FILE, NO_COMPATIBLE_JAVA_VERSION, ERROR_OCCURED, CHECKING
    };

    /**
     * Used as both size and minimum size on a frame that cannot be resized, so the whole layout is
     * built for exactly 924 by 618 pixels.
     */
    private final Dimension FRAME_SIZE = new Dimension(924, 618);
    /**
     * Preferred width of the sidebar column; the frame's EAST region takes its width from this and
     * its height from the frame.
     */
    private final int WIDTH_SIDEBAR = 240;
    public static final Color BACKGROUND_COLOR = Colors.BACKGROUND_COLOR;
    private SplashImage splash;
    /**
     * Holds changelogLabel; setChangelog replaces the label's text whenever a book's status check
     * finishes.
     */
    ScrollablePanel changeLogPanel;
    /*
     * current mode of the launcher
     */
    private volatile Mode currentMode = Mode.NONE;

    /*
     * current Status of the book
     */
    protected Status currentStatus = Status.NONE;
    /**
     * Inserted into the INSTALLED_FILE and INSTALL_FILE_XXX texts; it starts empty, so those texts
     * show an empty name until something assigns it.
     */
    protected String currentFile = "";
    /*
     * GUI elements
     */
    private BookSelection bookSelection;
    /**
     * Filled by addDevText; stays null until createDevelopmentConsolePanel runs, and addDevText
     * checks for that.
     */
    private MultiLineTextLabel devLog;
    private JCheckBox checkKeepLauncherOpen;
    private JCheckBox checkSaveBook;
    private JCheckBox checkAutoSync;
    private JCheckBox checkUseProxy;
    /**
     * Of these action buttons, showButton places one at a time into runButtonWrapper; enableInput
     * toggles all of them, shown or not.
     */
    private JButton buttonUpdate;
    private JButton buttonInstall;
    private JButton buttonDownloadJava;
    private JButton buttonStart;
    private JButton buttonRestart;
    private LanguageChooser languageChooser;

    private UpdateController controller;
    /**
     * showButton empties this panel before adding a button, so it never holds more than one action
     * button.
     */
    private JPanel runButtonWrapper;
    /**
     * Text comes from translate, chosen by currentStatus, or from updateStatus, which uses
     * currentFile.
     */
    private JLabel statusLabel;
    private JLabel versionLabel;
    /**
     * Range 0 to 100 unless displayProgressBar or setProgressBarTo(int, int) changes the maximum;
     * visibility is toggled on progressBarWrapper, not on the bar.
     */
    private JProgressBar progressBar;
    private JPanel progressBarWrapper;
    private MultiLineTextLabel labelNotification;
    private JButton buttonReconnect;
    /**
     * Accepts only digits; its value is stored and passed to the controller when the field loses
     * focus, not on each keystroke.
     */
    private GhostTextField proxyPort;
    private GhostTextField proxyHost;
    private MultiLineTextLabel extOptionsHeap1;
    private MultiLineTextLabel extOptionsHeap2;
    private MultiLineTextLabel extOptionsHeap3;
    private MultiLineTextLabel extOptionsHeap4;
    /**
     * runApplication adds an -Xmx option to the book's command only while this box is selected;
     * otherwise the started JVM picks its own maximum heap.
     */
    JCheckBox useCustomHeapSizeCheckbox;
    /*
     * preferences
     */
    public static final Preferences configXBook = Preferences.userRoot().node("xbook");
    /**
     * Keys into configXBook. AUTOSYNC is also used as the key in each per-book node named after
     * the book id.
     */
    public static String USE_PROXY = "useproxy";
    public static String JAVA_HEAP = "javaheap";
    /**
     * Stores whether the heap slider is in use; read when the advanced options tab is built.
     */
    private static String CUSTOM_HEAP = "use_custom_heap";
    public static String PROXY_HOST = "proxyhost";
    public static String PROXY_PORT = "proxyport";
    public static String PROXY_TEMP = "server_adress";
    public static String AUTO_START = "auto_start";
    public static String BOOK_TYPE = "booktype";
    public static String KEEP_LAUNCHER_OPEN = "displaylauncher";
    public static String FIRST_DB_UPDATE_DONE = "first_db_update_done";
    public static String LANGUAGE = "language";
    public static String AUTOSYNC = "autosync";
    /**
     * Holds the year-month string from the moment the user hid the notification, which keeps it
     * hidden for the rest of that month.
     */
    public static String NOTIFICATION_HIDDEN_TIME = "launcher_last_notification_hidden_time";

    /*
     * labels
     */
    private JTabbedPane tabbedPane;
    /**
     * Their titles start empty; translate sets each one, so these references must be assigned
     * while the layout is built.
     */
    private TitledComponent informationTitledComp;
    private TitledComponent languageTitledComp;
    private TitledComponent runTitledComp;
    private TitledComponent proxyTitledComp;
    private TitledComponent notificationTitledComp;
    private JLabel labelVersion;
    private JLabel labelStatus;
    private MultiLineTextLabel languageChooserText;
    /**
     * Resets the heap slider to the default derived from the launcher's own maximum heap; enabled
     * only with useCustomHeapSizeCheckbox.
     */
    private JButton defaultButton;

    /*
     * Changelog
     */
    private String changeLog;
    /**
     * Starts with changeLog as its text, which is null unless checkLauncherUpdate set the fallback
     * text, and is replaced by setChangelog.
     */
    private MultiLineTextLabel changelogLabel;

    /*
     * internet connection detected on startup?
     */
    private boolean internetConnection = true;

    /**
     * Null means not computed yet; is32BitJREon64BitSystem computes it once, since each
     * computation starts a separate java process.
     */
    private Boolean is32BitJREon64BitSystem;

    /**
     * main Constructor
     *
     * @throws IOException
     */
    public Launcher() throws IOException, InterruptedException, InvocationTargetException {
        // Must come before setLanguage, which calls Loc.changeLanguage on the loaded texts.
        Loc.init();
        String language = configXBook.get(LANGUAGE, "en");
        setLanguage(language);
        // Throws IOException if the log folder or file cannot be created; main catches that and
        // ends without a window.
        initLogger();
        output("Started Launcher");

        // Created before checkJavaInstallation, which shows and hides the splash around its
        // dialogs.
        splash = new SplashImage();

        // Puts this instance into a static field of ThreadedUpdate, so that class can reach the
        // frame without a reference being passed in.
        ThreadedUpdate.launcher = this;

        // Port 0 and empty host are the defaults when no proxy was ever stored.
        controller = new UpdateController(this,
                configXBook.get(PROXY_HOST, ""),
                configXBook.getInt(PROXY_PORT, 0),
                configXBook.getBoolean(USE_PROXY, false)
        );

        controller.addPropertyChangeListener(this);

        // java check
        useBuiltInJava = false; // use the system java unless the check says otherwise
        // Runs before any GUI exists, so its dialogs have no parent window; it may end the process
        // outright.
        log.info("java Check");
        // True when both Java versions are new enough or a provided runtime was found; false sends
        // the constructor into Java-download mode instead of loading books.
        boolean javaVersionOk = checkJavaInstallation();

        setTitle("xBook Launcher " + Configuration.LAUNCHER_VERSION);

        // checks the version of the launcher,
        // informs the user and exits if a new version is available
        log.info("update Check");
        // May show a dialog and end the process; it uses internetConnection, which is still true
        // at this point.
        checkLauncherUpdate();

        setFavicon();

        setSize(FRAME_SIZE);
        setMinimumSize(FRAME_SIZE);

        setResizable(false);

        setLocationRelativeTo(null);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // Builds every component; translate and the mode methods dereference them, so this must
        // run first. The content area is built before the sidebar because createRun reads the book
        // selection created by createContent.
        setLayout();

        // Fills in all texts, which setLayout left empty.
        translate();

        SplashImage.setLoadingInfoText(Loc.get("INITIALIZE"));

        //  check existing books, synchronous
        if (javaVersionOk) {
            log.info("init books");
            // Runs the controller's migration and fills the book list synchronously before the
            // frame is shown.
            initializeBooks();
        } else {
            log.info("download java");
            // Leaves the book list empty and shows only the Java download button.
            toDownloadJavaMode();
        }

        // Selecting the stored language fires the item listener only if the combo box shows a
        // different entry, which then sets the language again and translates.
        languageChooser.setSelectedItem(language);
        // Hidden before the frame is shown so the splash does not cover it.
        splash.hide();
        // Shown on the event thread, where the status check started in initializeBooks changes
        // the texts: laying the frame out on another thread meanwhile can deadlock with it.
        Runnable show = new Runnable() {
            @Override
            public void run() {
                setVisible(true);
                requestFocus();
                translate();
            }
        };
        // The restart button builds the new launcher on the event thread itself.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            // Blocks until the frame is visible; errors inside show surface as the declared
            // InvocationTargetException or InterruptedException.
            SwingUtilities.invokeAndWait(show);
        }
        log.info("init complete");
    }


    /**
     * Adds a file handler to the root logger that writes to launcher.log in
     * the standard folder.
     */
    private void initLogger() throws IOException {
        // The folder path is joined directly with the file name below, so it is expected to end
        // with a separator.
        String standardFolder = UpdateController.getStandardFolder();
        File f = new File(standardFolder);
        if (!f.exists()) {
            // Creates missing parent folders too; the FileHandler would fail on a missing folder.
            f.mkdirs();
        }
        // FileHandler with only a pattern does not append, so each launcher start replaces the
        // previous launcher.log.
        Handler handler = new FileHandler(standardFolder + "launcher.log");
        handler.setFormatter(new SimpleFormatter());
        // Attached to the root logger so records from every logger in the process reach the file,
        // not only this class's.
        Logger.getLogger("").addHandler(handler);
    }

    /**
     * checkStatus sets the flag back to true at the start of every check; this setter is the way
     * to clear it from outside.
     */
    public void setInternetConnection(boolean internetConnection) {
        this.internetConnection = internetConnection;
    }

    public SplashImage getSplash() {
        return splash;
    }

    /**
     * checks for installed books and adds them to the book selection
     */
    private void initializeBooks() {
        // Migration runs before the installed books are listed, so the list reflects the migrated
        // state.
        controller.checkAndMigrate();

        // add all installed books to the book selection
        ArrayList<Book> installedBooks = controller.getInstalledBooks();
        // Each installed book becomes one row in the book selection panel.
        for (Book installedBook : installedBooks) {
            bookSelection.addNewBook(installedBook);
        }
    }

    /*
     * check whether java version is at least 1.7
     */
    private boolean checkJavaInstallation() {

        // check the version of the java running the launcher
        String[] split = System.getProperty("java.version").split("\\.");
        int version;
        // Versions before 9 start with "1.", so the second part is the major number: "1.8.0_201"
        // splits into 1, 8 and 0_201 and gives 8, while "11.0.2" gives 11.
        if ("1".equals(split[0])) {
            version = Integer.parseInt(split[1]);
        } else {
            version = Integer.parseInt(split[0]);
        }
        output("Java version (Launcher): " + version);
        // This is the version of the JVM running the launcher itself, not of the java on the PATH
        // that will start books.
        boolean javaVersionUpToDate = version >= Configuration.MIN_JAVA_VERSION;

        // Get the version number of the java we will be using
        // by calling the java process and parsing the output
        List<String> commands = new ArrayList<String>();
        // Runs whatever "java" the PATH resolves to, the same command runApplication uses when the
        // provided runtime is not in use.
        commands.add("java");
        commands.add("-version");
        ProcessBuilder builder = new ProcessBuilder(commands);

        try {
            Process pr = builder.start();
            // java -version prints its report to standard error, so standard output would be
            // empty.
            BufferedReader in = new BufferedReader(new InputStreamReader(pr.getErrorStream())); // Note the error stream!
            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains("java version")) {
                    String[] versionParts = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\"")).split("\\.");
                    // The text between the quotes is read as above: java version "1.8.0_201"
                    // gives 8, "11.0.2" gives 11. If no such line appears, or the process
                    // cannot start, version keeps the launcher's own value.
                    version = Integer.parseInt("1".equals(versionParts[0]) ? versionParts[1] : versionParts[0]);
                    System.out.println("Version of java: " + version);
                    break;
                }
            }
            in.close();
        } catch (IOException ex) {
            // If the process cannot start, the failure is logged and version keeps the launcher's
            // own number.
            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Both checks must pass; a new launcher JVM with an old java on the PATH still falls
        // through to the checks below.
        boolean realJavaUp2Date = version >= Configuration.MIN_JAVA_VERSION;

        // both versions are at least 1.7
        if (javaVersionUpToDate && realJavaUp2Date) {
            splash.show();
            return true;
        }

        // outside of Windows, send the user to the java download page
        if (!UpdateController.OS.equals(UpdateController.WINDOWS)) {
            // Non-Windows systems get a message and a browser page, then the process ends; if the
            // browser cannot be opened the code falls through to the provided-runtime check.
            splash.hide();
            JOptionPane.showMessageDialog(null,
                    Loc.get("TEXT_OUTDATED_JAVA_VERSION_01")
                    + "\n"
                    + Loc.get("TEXT_OUTDATED_JAVA_VERSION_02")
                    + "\n\n"
                    + Loc.get("TEXT_OUTDATED_JAVA_VERSION_03")
                    + "\n\n");
            try {
                Desktop desktop = Desktop.getDesktop();
                desktop.browse(new URI("http://www.java.com/"));
                // Ends the launcher once the page is opened, so the user restarts it after
                // installing Java.
                System.exit(0);
            } catch (Exception ex) {
                log.log(Level.INFO, ex.getMessage(), ex);
            }
        }

        // are we using the builtin java?
        builtinVersion = controller.isJavaVersionAvailable(getSystemArchitecture());
        // A provided runtime in the standard folder counts as success: books will be started with
        // it and the constructor loads books normally.
        if (builtinVersion != -1) {
            useBuiltInJava = true;
            splash.show();
            return true;
        }

        // ask the user how to proceed
        Object[] options = {
            "<html><center>" + Loc.get("TEXT_OUTDATED_JAVA_VERSION_BUTTON_DOWNLOAD_JAVA") + "</center></html>",
            "<html><center>" + Loc.get("TEXT_OUTDATED_JAVA_VERSION_BUTTON_USE_PROVIDED") + "</center></html>",
            "Close"};
        // Three buttons: index 0 opens the download page and exits, 1 chooses the provided
        // runtime, 2 closes; closing the dialog returns -1 and also exits.
        int n = JOptionPane.showOptionDialog(
                null,
                Loc.get("TEXT_OUTDATED_JAVA_VERSION_01")
                + "\n"
                + Loc.get("TEXT_OUTDATED_JAVA_VERSION_02")
                + "\n\n"
                + Loc.get("TEXT_OUTDATED_JAVA_VERSION_03")
                + "\n\n"
                + Loc.get("TEXT_OUTDATED_JAVA_VERSION_04")
                + "\n"
                + Loc.get("TEXT_OUTDATED_JAVA_VERSION_05")
                + "\n\n"
                + Loc.get("TEXT_OUTDATED_JAVA_VERSION_06"),
                Loc.get("TEXT_OUTDATED_JAVA_VERSION_TITLE"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);

        // If opening the browser throws, the exception is logged and the method returns false, so
        // the launcher continues in Java-download mode.
        if (n == 0) {
            try {
                Desktop desktop = Desktop.getDesktop();
                desktop.browse(new URI("http://www.java.com/"));
                System.exit(0);
            } catch (Exception ex) {
                log.log(Level.INFO, ex.getMessage(), ex);
            }
        } else if (n == 1) {
            // The provided runtime is not installed yet, so the method still returns false and the
            // constructor shows the download button.
            splash.show();
            useBuiltInJava = true;
        } else {
            System.exit(0);
        }

        // Reached after choice 1 or a failed browser open; the caller switches to Java-download
        // mode.
        return false;
    }

    /**
     * Checks for a new version of the launcher
     */
    private void checkLauncherUpdate() {
        // Skipped entirely when no connection is assumed.
        if (internetConnection) {
            try {
                // On a newer launcher the user is told and the process ends whichever button is
                // pressed.
                if (controller.isLauncherUpdateAvailable()) {
                    splash.hide();
                    Object[] options = {Loc.get("DOWNLOAD"), Loc.get("CLOSE")};
                    int ret = JOptionPane.showOptionDialog(this,
                            Loc.get("NEW_LAUNCHER_DIALOG"),
                            Loc.get("NEW_LAUNCHER_AVAILALE"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null, options, options[0]);
                    // Option 0 is the download button; it downloads before exiting, any other
                    // answer exits at once.
                    if (ret == 0) {
                        controller.downloadLauncher();
                    }
                    // Ends the process in both cases, so an outdated launcher never reaches the
                    // GUI.
                    System.exit(0);
                }
            } catch (FileNotFoundException ex) {
                // A missing remote file does not count as a connection problem; only the changelog
                // fallback text is set, which createUpdateNotesPanel shows.
                changeLog = "no changelog available";
            } catch (IOException ex) {
                // Any other I/O failure marks the launcher offline from here on, until checkStatus
                // resets the flag.
                internetConnection = false;
                ex.printStackTrace();
            } catch (URISyntaxException ex) {
                Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);

            }
        }

    }

    /*
     * Checks the state of the book.
     */
    private void checkStatus(final Book book) {
        // Each check starts assuming a connection; the branches below read the flag after the two
        // controller queries, and setInternetConnection is how it gets cleared.
        internetConnection = true; // assume internet connection
        // invokeLater runs tasks in the order they are queued, so this switch to checking mode
        // runs before the final mode switch queued further down.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                toCheckingMode();
            }
        });

        // Both queries block this thread, which is why bookIsSelected calls checkStatus on a new
        // thread rather than on the event thread.
        boolean isXbookInstalled = controller.isBookInstalled(book);
        boolean isUp2Date = controller.isBookUp2Date(book);

        // Decision table: installed and online and current leads to normal mode, installed and
        // online and outdated to update mode, installed and offline to offline mode, not installed
        // to install or internet-required mode.
        if (isXbookInstalled) {
            if (internetConnection) {
                if (isUp2Date) {
                    // Autostart

                    final boolean autoStart = configXBook.getBoolean(AUTO_START, false);
                    final String bookSaved = configXBook.get(BOOK_TYPE, "");
                    // Autostart fires only when the autostart box is stored as on and the stored
                    // book id matches this book's id; main stores an id given with -b into the
                    // same key.
                    if (autoStart && bookSaved.equals(book.getId())) {
                        // Called before the normal-mode switch is queued, so currentMode still
                        // holds its earlier value here, and runApplication returns at once if that
                        // value is INSTALL, UPDATE or ERROR.
                        runApplication(book);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            toNormalMode();
                        }
                    });
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            toUpdateMode();
                        }
                    });
                }
            } else {
                // Offline, an installed book can still be started, so the same autostart rule
                // applies before switching to offline mode.
                final boolean autoStart = configXBook.getBoolean(AUTO_START, false);
                final String bookSaved = configXBook.get(BOOK_TYPE, "");
                if (autoStart && bookSaved.equals(book.getId())) {
                    runApplication(book);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        toOfflineMode();
                    }
                });
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The flag is read on the event thread when this task runs, not when it was
                    // queued.
                    if (internetConnection) {
                        toInstallMode();
                    } else {
                        toInternetRequiredMode();
                    }
                }
            });
        }

        // load version and log
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Queued last, so version and changelog update after the mode switch.
                setVersion(book);
                setChangelog(book);
            }
        });
    }

    /*
     * sets the icon of the xBook Launcher window
     */
    private void setFavicon() {
        // Seven sizes from 16 to 128 pixels let the platform pick the best fit for title bar, task
        // bar and switcher.
        setIconImages(Arrays.asList(new Image[]{
            Helper.createIcon("favicons/xbook_16.png").getImage(),
            Helper.createIcon("favicons/xbook_24.png").getImage(),
            Helper.createIcon("favicons/xbook_32.png").getImage(),
            Helper.createIcon("favicons/xbook_48.png").getImage(),
            Helper.createIcon("favicons/xbook_64.png").getImage(),
            Helper.createIcon("favicons/xbook_96.png").getImage(),
            Helper.createIcon("favicons/xbook_128.png").getImage()}));
    }

    /**
     * Downloads and configures the given xBook.Software for the first time. The
     * Folder will be created, the book downloaded and placed inside, in case
     * the book contains a database, set up the database.
     *
     * @param book - the book to install
     */
    public void install(Book book) throws IOException {
        // Runs on the event thread, called from the install button's listener, so every dialog
        // below blocks there; INSTALL mode also stops runApplication from starting anything
        // meanwhile.
        toCurrentlyInstallingMode();

        // Resets the bar to 0 of 100 and shows it; the controller's progress events move it later.
        displayProgressBar(100);

        // Defaults mean no folder is chosen and, when no import is asked for, the import counts as
        // successful.
        boolean chooseImportFolder = false;
        boolean moveSuccessfull = true;

        // Asking for an already existing database
        if (book.getId().equals("ossobook") && !controller.dbWasMigrated(book)) {
            // Display dialog dpending on availability of an existing ossobook db
            if (controller.isOldDbAvailable()) {
                // Only for the single book id compared above and only before its database was
                // migrated: 0 imports the found database, 1 picks a folder, 2 imports nothing, and
                // closing the dialog aborts the install.
                Object[] options = {Loc.get("TO_IMPORT"), Loc.get("SELECT_DIFFERENT"), Loc.get("IMPORT_NOTHING")};
                int ret = JOptionPane.showOptionDialog(this, Loc.get("FOUND_EXISTING_DB"), Loc.get("IMPORT_DB"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                // A null folder makes checkMigration use the database it found by itself.
                if (ret == 0) {
                    // Proceed to import the existing db
                    moveSuccessfull = controller.checkMigration(null, book);
                } else if (ret == 1) {
                    // Manual selection of old db
                    chooseImportFolder = true;
                } else if (ret == 2) {
                    // Proceed without importing anything
                    chooseImportFolder = false;
                } else if (ret == JOptionPane.CLOSED_OPTION) {
                    // Aborting here leaves nothing downloaded and gives the controls back.
                    giveInputBackAfterInstall();
                    return;
                } else {
                    chooseImportFolder = false;
                }
            } else {
                // Yes picks a folder, No installs without import, Cancel or closing the dialog
                // aborts.
                int ret = JOptionPane.showConfirmDialog(this, Loc.get("FOUND_NO_DB"), Loc.get("IMPORT_DB"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ret == JOptionPane.YES_OPTION) {
                    // Manual selection of an old db
                    chooseImportFolder = true;
                } else if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) {
                    // Cancel and close both abort the same way as closing the first dialog.
                    giveInputBackAfterInstall();
                    return;
                } else {
                    chooseImportFolder = false;
                }
            }
        }

        // if the user consented to manually import an old ossobook database
        if (chooseImportFolder) {
            // Explains the next step first, since the file chooser alone does not say what to
            // pick.
            JOptionPane.showMessageDialog(this, Loc.get("SELECT_FOLDER_OB"), Loc.get("IMPORT_DB"), JOptionPane.INFORMATION_MESSAGE);
            XBookFileChooser fc = new XBookFileChooser();
            // Cancelling the chooser counts as a failed import, so the error below is shown and
            // the install stops.
            final int ret = fc.showDialog(this, Loc.get("IMPORT_DB"));
            if (ret == JFileChooser.APPROVE_OPTION) {
                File folderToMove = fc.getSelectedFile();
                moveSuccessfull = controller.checkMigration(folderToMove, book);
            } else {
                moveSuccessfull = false;
            }
        }

        // Any failed or cancelled import stops the install before anything is downloaded.
        if (!moveSuccessfull) {
            JOptionPane.showMessageDialog(this, Loc.get("ERROR_IMPORTING"), Loc.get("ERROR_OCCURED"), JOptionPane.ERROR_MESSAGE);
            giveInputBackAfterInstall();
            return;
        }

        // Returns before the download is finished; the COMPLETE or ERROR event handled in
        // propertyChange picks the next mode.
        controller.update(book);

        // autosync
        if (configXBook.get(AUTOSYNC, "no-key-available").equals("no-key-available")) {
            // The sentinel default tells an absent key apart from a stored true or false, so this
            // question appears only until an answer has been stored once.
            Object[] options = {Loc.get("ACTIVATE_AUTOSYNC"), Loc.get("DEACTIVATE")};
            final int n = JOptionPane.showOptionDialog(this,
                    Loc.get("AUTOSYNC_DIALOG"),
                    Loc.get("AUTOSYNC_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);

            // Only the second button turns autosync off; closing the dialog counts as turning it
            // on.
            if (n != 0 && n != JOptionPane.CLOSED_OPTION) {
                output("=> set auto-sync inaktive");
                checkAutoSync.setSelected(false);
                configXBook.putBoolean(AUTOSYNC, false);
            } else {
                output("=> set auto-sync aktive");
                configXBook.putBoolean(AUTOSYNC, true);
                checkAutoSync.setSelected(true);
            }
            // The box and the book read the answer from the book's own flag.
            Preferences.userRoot().node(book.getId()).putBoolean(AUTOSYNC, checkAutoSync.isSelected());
        }
    }

    /**
     * Ends an install that stops before the update: the controls, the book selection and the
     * progress bar are as before it.
     */
    private void giveInputBackAfterInstall() {
        // enableInput switches every control on, while currentMode stays INSTALL as set by
        // toCurrentlyInstallingMode.
        enableInput(true);
        bookSelection.setEnabled(true);
        hideProgressBar();
    }

    /*
     * lay out of the GUI - divided up into create-methods to not loose track
     */
    private void setLayout() {
        // BorderLayout zum hauptlayout, ContentPane überladen
        setLayout(new BorderLayout());
        // obenbereich
        add(BorderLayout.NORTH, createHeadline());

        // Holds the tabbed content in the center and the notification strip under it, so the strip
        // spans only the content's width, not the sidebar's.
        JPanel contentWrapper = new JPanel(new BorderLayout());
        // Mitte
        contentWrapper.add(BorderLayout.CENTER, createContent());
        // Bottom Bereich
        contentWrapper.add(BorderLayout.SOUTH, createNotification());

        add(BorderLayout.CENTER, contentWrapper);

        // rechts das menü
        add(BorderLayout.EAST, createSidebar());
    }

    /**
     * Header of the GUI, boring things like logo and so on ;)
     *
     * @return Panel, containing the headline.
     */
    private JPanel createHeadline() {
        // The background image is tiled across the full width of the header.
        final ORepeatBackgroundPanel headline = new ORepeatBackgroundPanel(Helper.createIcon("navigation/main_background.png").getImage());

        headline.setLayout(new BorderLayout());
        // An empty label fills the center, which keeps the logo at the right edge.
        headline.add(BorderLayout.CENTER, new JLabel());
        JLabel appIcon = new JLabel();
        appIcon.setIcon(Helper.createIcon("navigation/xbook_logo.png"));
        headline.add(BorderLayout.EAST, appIcon);

        return headline;
    }

    /**
     * Main Content, not the headline, not the notification area, not the
     * sidebar!
     *
     * @return
     */
    private JPanel createContent() {
        JPanel panelWrapper = new JPanel(new BorderLayout());
        panelWrapper.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 0));

        // Tabs are added with empty titles; translate sets them by index 0 to 3, so the order of
        // the addTab calls must match translate.
        tabbedPane = new JTabbedPane();

        JScrollPane scrollBookSelection = new JScrollPane(createBookSelectionPanel());
        scrollBookSelection.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollBookSelection.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Scrolls 16 pixels per wheel step instead of the small default step.
        scrollBookSelection.getVerticalScrollBar().setUnitIncrement(16);
        // Tab 0 holds the book selection; later tabs follow in the order translate expects.
        tabbedPane.addTab("", scrollBookSelection);
        // Alt+1 to Alt+4 select the four tabs in order.
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

        JScrollPane scrollUpdateNotes = new JScrollPane(createUpdateNotesPanel());
        scrollUpdateNotes.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollUpdateNotes.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollUpdateNotes.getVerticalScrollBar().setUnitIncrement(16);
        tabbedPane.addTab("", scrollUpdateNotes);
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

        JScrollPane scrollDevConsole = new JScrollPane(createDevelopmentConsolePanel());
        scrollDevConsole.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollDevConsole.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollDevConsole.getVerticalScrollBar().setUnitIncrement(16);
        tabbedPane.addTab("", scrollDevConsole);
        tabbedPane.setMnemonicAt(2, KeyEvent.VK_3);

        JScrollPane scrollExtendedOptions = new JScrollPane(createAdvancedOptionsPanel());
        scrollExtendedOptions.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollExtendedOptions.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollExtendedOptions.getVerticalScrollBar().setUnitIncrement(16);
        tabbedPane.addTab("", scrollExtendedOptions);
        tabbedPane.setMnemonicAt(3, KeyEvent.VK_4);

        panelWrapper.add(BorderLayout.CENTER, tabbedPane);
        return panelWrapper;
    }

    /**
     * The sidebar of the GUI, housing important stuff like Status and
     * information, language chooser, Run options and proxy settings.
     *
     * @return sidebar, to be added to the EAST section of the GUI.
     */
    private JPanel createSidebar() {
        JPanel panelWrapper = new JPanel(new BorderLayout());
        panelWrapper.setBackground(BACKGROUND_COLOR);
        panelWrapper.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // StackLayout stacks the information and language boxes on top of each other at the top of
        // the sidebar.
        JPanel panel = new JPanel(new StackLayout());
        panel.setBackground(BACKGROUND_COLOR);
        // Only the width counts; the height of 1 is overridden because the sidebar fills the
        // frame's height.
        panel.setPreferredSize(new Dimension(WIDTH_SIDEBAR, 1));
        // The assignment inside add keeps a reference so translate can set the title later.
        panel.add(informationTitledComp = new TitledComponent(createInformation(), ""));
        panel.add(languageTitledComp = new TitledComponent(createLanguageChooser(), ""));
        panelWrapper.add(BorderLayout.CENTER, panel);

        JPanel panelBottom = new JPanel(new StackLayout());
        panelBottom.setBackground(BACKGROUND_COLOR);
        // Proxy and run boxes sit in the SOUTH region, so they stay at the bottom however tall the
        // top boxes are.
        panelBottom.add(proxyTitledComp = new TitledComponent(createProxy(), ""));
        panelBottom.add(runTitledComp = new TitledComponent(createRun(), ""));
        panelWrapper.add(BorderLayout.SOUTH, panelBottom);

        return panelWrapper;
    }

    private boolean is32BitJREon64BitSystem() {
        // Computed once and cached, since getPlatform starts a java process each time.
        if (is32BitJREon64BitSystem == null) {
            is32BitJREon64BitSystem = false;
            int systemArchitecture = getSystemArchitecture();
            int platform = getPlatform();
            // Needs a 64-bit operating system and a java reporting a 32-bit data model.
            if (systemArchitecture == 64
                    && platform == 32) {
                OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory
                        .getOperatingSystemMXBean();
                // Bytes to megabytes by integer division; 8 GiB of memory gives 8192.
                int maxHeapMegabyte = (int) (bean
                        .getTotalPhysicalMemorySize() / 1024 / 1024);
                // Memory of 4096 MB or less does not count, so 8192 MB sets the flag while 4096 MB
                // does not.
                if (maxHeapMegabyte > 4096) {
                    is32BitJREon64BitSystem = true;
                }
            }
        }
        return is32BitJREon64BitSystem;
    }

    private JPanel createNotification() {
        Calendar date = new GregorianCalendar();
        // Year and month joined with a dash, using Calendar's zero-based month, so a year's third
        // month gives the year followed by "-2"; it only has to match the value stored by the hide
        // button.
        final String currentTime = date.get(Calendar.YEAR) + "-" + date.get(Calendar.MONTH);

        JPanel jPanel = new JPanel(new BorderLayout());
        notificationTitledComp = new TitledComponent(jPanel, "");
        notificationTitledComp.setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 0));
        notificationTitledComp.setBackground(Color.YELLOW);
        // Hidden unless a 32-bit java runs on a 64-bit system with more than 4096 MB of memory.
        notificationTitledComp.setVisible(false);
        // Within that case it stays hidden if the user hid it earlier in the same month; a new
        // month gives a different string and shows it again.
        if (is32BitJREon64BitSystem()) {
            notificationTitledComp.setVisible(true);
            String lastHideAction = configXBook.get(
                    NOTIFICATION_HIDDEN_TIME, "default");
            if (lastHideAction.equals(currentTime)) {
                notificationTitledComp.setVisible(false);
            }
        }

		/*
         * label
		 */
        labelNotification = new MultiLineTextLabel("");
        // Takes the default label font so the multi-line text looks like the other labels.
        labelNotification.setFont(new JLabel("").getFont());
        labelNotification.setBackground(Color.yellow);

        jPanel.add(BorderLayout.CENTER, labelNotification);
        final JButton hideButton = new JButton(Loc.get("HIDE"));
        hideButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the current year-month, which createNotification compares on later
                // starts.
                configXBook.put(NOTIFICATION_HIDDEN_TIME, currentTime);
                notificationTitledComp.setVisible(false);
            }
        });
        jPanel.add(BorderLayout.EAST,
                ComponentHelper.wrapComponent(hideButton, Color.YELLOW, 0, 0, 0, 10));

        return notificationTitledComp;
    }

    /**
     * Information Panel on the top right side. Shows the current version number
     * as well as the current status of the book.
     *
     * @return panel
     */
    private JPanel createInformation() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(BACKGROUND_COLOR);

        // left collumn
        JPanel column1 = new JPanel(new GridLayout(2, 1));
        // The first column holds captions, the second the matching values; the third column stays
        // empty.
        column1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
        labelVersion = new JLabel(": "); // text set in translate()
        column1.add(labelVersion);
        labelStatus = new JLabel(": "); // text set in translate()
        column1.add(labelStatus);

        // middle column
        JPanel column2 = new JPanel(new GridLayout(2, 1));
        // Assigned inline so setVersion and the status texts can reach the labels later.
        column2.add(versionLabel = new JLabel(""));
        column2.add(statusLabel = new JLabel(""));

        // right column
        JPanel column3 = new JPanel(new GridLayout(1, 1));


        panel.add(BorderLayout.WEST, column1);
        panel.add(BorderLayout.CENTER, column2);
        panel.add(BorderLayout.EAST, column3);

        // add progress bar.

        progressBarWrapper = new JPanel(new BorderLayout());
        // Hidden until an install, update or Java download shows it through displayProgressBar.
        progressBarWrapper.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        progressBarWrapper.setVisible(false);

        // setStringPainted shows the percentage on the bar.
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);

        progressBarWrapper.add(BorderLayout.CENTER, progressBar);

        panel.add(BorderLayout.SOUTH, progressBarWrapper);

        return panel;
    }

    /**
     * Language Chooser.
     *
     * @return JPanel to be added to the layout
     */
    private JPanel createLanguageChooser() {
        JPanel panel = new JPanel(new StackLayout());
        panel.setBackground(BACKGROUND_COLOR);

        JPanel languageChooserWrapper = new JPanel(new BorderLayout());
        languageChooserWrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

		/*
         * combo box
		 */
        languageChooser = new LanguageChooser(true);
        // Changing the language sets the locale, stores the choice and translates all texts at
        // once, without a restart.
        languageChooser.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A combo box fires a DESELECTED event for the old item and a SELECTED event for
                // the new one; handling only SELECTED does the work once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String language = (String) languageChooser.getSelectedItem();
                    setLanguage(language);
                    translate();
                }
            }
        });
        // The width of 1 is ignored because BorderLayout's center stretches the box to the
        // sidebar's width; only the height of 30 takes effect.
        languageChooser.setPreferredSize(new Dimension(1, 30));
        languageChooser.setBackground(Color.WHITE);

        languageChooserWrapper.add(BorderLayout.CENTER, languageChooser);
        panel.add(languageChooserWrapper);
		/*
         * label
		 */
        languageChooserText = new MultiLineTextLabel("");
        languageChooserText.setFont(new JLabel("").getFont());
        panel.add(languageChooserText);

        return panel;
    }

    /**
     * Getter and setter for the language. The setter also sets the default
     * locale.
     */
    public String getLanguage() {
        return configXBook.get(LANGUAGE, "en");
    }

    public void setLanguage(String language) {

        // Stored first, so getLanguage and reloadInput return the new value even if the locale
        // steps below fail.
        configXBook.put(LANGUAGE, language);
        // A trailing underscore makes the index checks below work for codes with and without a
        // country part.
        language = language + "_";
        String end = "";
        // Two different underscore positions mean a country part exists: "de_DE" becomes "de_DE_",
        // indexes 2 and 5, country "DE"; "en" becomes "en_" with equal indexes and no country.
        if (language.indexOf("_") != language.lastIndexOf("_")) {
            end = language.substring(language.indexOf("_") + 1, language.lastIndexOf("_"));
        }
        // The language is the part before the first underscore, so "de_DE" gives Locale("de",
        // "DE") and "en" gives Locale("en", "").
        Locale.setDefault(new Locale(language.substring(0, language.indexOf("_")), end));
        Loc.changeLanguage();
    }

    /**
     * The button to start everything.
     *
     * @return panel including the "Start" button.
     */
    private JPanel createRun() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(BACKGROUND_COLOR);

        // place the button in a wrapper
        JPanel runWrapper = new JPanel(new StackLayout());
        runWrapper.setBackground(BACKGROUND_COLOR);

        // check automatic start in future
        checkSaveBook = new JCheckBox("");
        // checkStatus reads this flag together with the stored book id to start a book without a
        // click.
        checkSaveBook.setSelected(configXBook.getBoolean(AUTO_START, false));
        checkSaveBook.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                configXBook.putBoolean(AUTO_START, checkSaveBook.isSelected());
            }
        });
        runWrapper.add(checkSaveBook);

        // check keep launcher open
        checkKeepLauncherOpen = new JCheckBox("");
        checkKeepLauncherOpen.setSelected(configXBook.getBoolean(KEEP_LAUNCHER_OPEN, true));
        // Writes the value back so the default of true is stored on the first run.
        configXBook.putBoolean(KEEP_LAUNCHER_OPEN, checkKeepLauncherOpen.isSelected());
        checkKeepLauncherOpen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                configXBook.putBoolean(KEEP_LAUNCHER_OPEN, checkKeepLauncherOpen.isSelected());
            }
        });
        runWrapper.add(checkKeepLauncherOpen);

        // check autosync
        checkAutoSync = new JCheckBox("");
        // Starts from the global autosync value; the book list is filled only later by
        // initializeBooks, so the selection is usually empty here and the null check skips the
        // per-book write.
        checkAutoSync.setSelected(configXBook.getBoolean(AUTOSYNC, true));
        // updateRunInformation later replaces the box state with the flag stored for whichever
        // book gets selected.
        Book selectedBook = bookSelection.getSelectedBook();
        if (selectedBook != null) {
            String bookId = selectedBook.getId();
            Preferences.userRoot().node(bookId).putBoolean(AUTOSYNC, checkAutoSync.isSelected());
        }
        checkAutoSync.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes to the node of the book selected when the box is clicked, so each book
                // keeps its own autosync choice.
                String bookId = bookSelection.getSelectedBook().getId();
                Preferences.userRoot().node(bookId).putBoolean(AUTOSYNC, checkAutoSync.isSelected());
            }
        });
        runWrapper.add(checkAutoSync);

        // button to launch the application
        buttonStart = new JButton("");
        buttonStart.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // isBookSelected shows a warning and returns false when no row is selected.
                if (isBookSelected()) {
                    runApplication();
                }
            }
        });
        buttonStart.setBackground(BACKGROUND_COLOR);
        buttonStart.setPreferredSize(new Dimension(1, 30));

        // button to download java
        buttonDownloadJava = new JButton("");
        buttonDownloadJava.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // A separate thread keeps the event thread free during the download.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            enableInput(false);
                            displayProgressBar(100);
                            // Downloads the runtime for the detected system architecture, 64 or
                            // 32.
                            controller.downloadJava(getSystemArchitecture());
                            hideProgressBar();
                            // On success the launcher restarts itself so the new runtime is found
                            // by the Java check.
                            reconnect();
                        } catch (IOException ex) {
                            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                            hideProgressBar();
                            enableInput(true);
                        }
                    }
                }).start();
            }
        });
        buttonDownloadJava.setBackground(BACKGROUND_COLOR);
        buttonDownloadJava.setPreferredSize(new Dimension(1, 50));

        // button to install the application
        buttonInstall = new JButton("");
        buttonInstall.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Disabled at once so a second click cannot start another install; install
                    // itself runs on the event thread.
                    buttonInstall.setEnabled(false);
                    currentStatus = Status.INSTALLING;
                    Book selectedBook = bookSelection.getSelectedBook();
                    // install switches to installing mode itself and returns early if the user
                    // cancels the import questions.
                    install(selectedBook);
                } catch (IOException ex) {
                    Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE,
                            null, ex);
                }
            }
        });
        buttonInstall.setBackground(BACKGROUND_COLOR);
        buttonInstall.setPreferredSize(new Dimension(1, 30));

        // button to update the application
        buttonUpdate = new JButton("");
        buttonUpdate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The bar is shown before the update starts, since progress events may arrive
                    // right away.
                    displayProgressBar(100);
                    buttonUpdate.setEnabled(false);
                    Book selectedBook = bookSelection.getSelectedBook();
                    // The COMPLETE event handled in propertyChange enables this button again.
                    controller.update(selectedBook);
                } catch (IOException ex) {
                    Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        buttonUpdate.setBackground(BACKGROUND_COLOR);
        buttonUpdate.setPreferredSize(new Dimension(1, 30));

        // button to restart the launcher
        buttonRestart = new JButton("");
        buttonRestart.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                reconnect();
            }
        });
        buttonRestart.setBackground(BACKGROUND_COLOR);
        buttonRestart.setPreferredSize(new Dimension(1, 30));

        // add started button to the wrapper
        runButtonWrapper = new JPanel(new BorderLayout());
        runWrapper.add(runButtonWrapper);
        // The start button shows first; the mode methods replace it once a book's status is known.
        showButton(buttonStart);

        panel.add(BorderLayout.CENTER, runWrapper);
        return panel;
    }

    /**
     * Houses the proxy section of the GUI
     *
     * @return panel with the proxy settings
     */
    private JPanel createProxy() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(BACKGROUND_COLOR);

        // left side of the proxy settings
        JPanel proxyWrapper = new JPanel(new StackLayout());
        proxyWrapper.setBackground(BACKGROUND_COLOR);

        // checkbox to add proxy
        checkUseProxy = new JCheckBox("");
        // This box also switches the host and port fields on and off, both here and in
        // enableInput.
        checkUseProxy.setSelected(configXBook.getBoolean(USE_PROXY, false));
        checkUseProxy.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                boolean isSelected = checkUseProxy.isSelected();
                configXBook.putBoolean(USE_PROXY, isSelected);
                // Fields are editable only while the proxy is in use.
                proxyPort.setEnabled(isSelected);
                proxyHost.setEnabled(isSelected);
                controller.setUseProxy(isSelected);
            }
        });
        proxyWrapper.add(checkUseProxy);


        // right panel for proxy settings
        JPanel proxyDataWrapper = new JPanel(new BorderLayout());
        proxyDataWrapper.setBackground(BACKGROUND_COLOR);

        // port field, displayed in the east
        int port = configXBook.getInt(PROXY_PORT, 0);
        // 0 means no port stored, which shows an empty field with its ghost text.
        proxyPort = new GhostTextField(port == 0 ? "" : port + "", "Port");
        proxyPort.setPreferredSize(new Dimension(50, 22));
        proxyPort.setEnabled(checkUseProxy.isSelected());
        proxyPort.setDisabledTextColor(Color.LIGHT_GRAY);
        // Restricts typing to digits, so parseInt in the focus listener sees only digits or an
        // empty string.
        proxyPort.onlyAllowIntegers();
        proxyPort.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                int port = 0;
                // An empty field stores 0, matching the empty display for port 0 when the field is
                // built.
                if (!proxyPort.getText().isEmpty()) {
                    port = Integer.parseInt(proxyPort.getText());
                }
                configXBook.putInt(PROXY_PORT, port);
                controller.setProxyPort(port);
            }
        });
        proxyDataWrapper.add(BorderLayout.EAST,
                ComponentHelper.wrapComponent(proxyPort, BACKGROUND_COLOR, 0, 0, 0, 4));

        // host field, displayed in the center
        proxyHost = new GhostTextField(configXBook.get(PROXY_HOST, ""), "Host");
        proxyHost.setPreferredSize(new Dimension(1, 22));
        proxyHost.setEnabled(checkUseProxy.isSelected());
        proxyHost.setDisabledTextColor(Color.LIGHT_GRAY);
        proxyHost.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Host, like port, is saved only when the field loses focus.
                configXBook.put(PROXY_HOST, proxyHost.getText());
                controller.setProxyHost(proxyHost.getText());
            }
        });
        proxyDataWrapper.add(
                BorderLayout.CENTER,
                ComponentHelper.wrapComponent(proxyHost, BACKGROUND_COLOR, 0, 0,
                        0, 20));

        System.out.println(proxyHost.getText());

        // add labels - everything to the right
        proxyWrapper.add(proxyDataWrapper);
        panel.add(BorderLayout.CENTER, proxyWrapper);
        return panel;
    }

    /**
     * Entry point. Creates the launcher and handles the autostart parameters.
     *
     * @param args
     */
    public static void main(final String[] args) {
        try {
            try {
                // Failure to set the system look and feel is ignored and Swing's default is used.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                // ignore... use default
            }

            // autostart parameters
            String idToLoad = "";
            String username = null, password = null;
            boolean autoContinue = false;
            // Each option that takes a value consumes the next argument with ++i: "-b id -u name
            // -p secret -skip" gives the book id, the user name, the password and autoContinue set
            // to true.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-book") || args[i].equals("-b")) {
                    try {
                        // The id only needs to be stored before the launcher is created, which
                        // happens below.
                        idToLoad = args[++i];
                    } catch (NumberFormatException nfe) {
                        output("ERROR: Invalid parameter.");
                        JOptionPane.showMessageDialog(null,
                                "Invalid parameter.", "Error",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                } else if (args[i].equals("-u") || args[i].equals("-user")) {
                    username = args[++i];
                } else if (args[i].equals("-p")) {
                    password = args[++i];
                } else if (args[i].equals("-skip")) {
                    autoContinue = true;
                }
            }
            // The row whose id is stored as BOOK_TYPE is selected when the rows are built.
            if (!idToLoad.isEmpty()) {
                configXBook.put(BOOK_TYPE, idToLoad);
            }
            Launcher l = null;
            try {
                // The constructor shows the window and starts the first book check; an IOException
                // here ends main, other throwables reach the outer catch.
                l = new Launcher();
            } catch (IOException e) {
                log.log(Level.SEVERE, e.getLocalizedMessage(), e);
                return;
            }
            // autostart
            if (username != null && password != null) {
                // Autostart runs only when both -u and -p are given, and it acts on the selected
                // book, the one given with -b if it is installed, once its status check is done.
                while (l.bookSelection.getSelectedBook() != null
                        && (l.currentMode == Mode.NONE || l.currentMode == Mode.CHECKING)) {
                    // Polls every 100 ms until the selected book's status check has set a mode; if
                    // no book is selected the loop ends at once.
                    Thread.sleep(100);
                }
                // The credentials are passed on to the book's command line once a book is started.
                l.autostart(l.bookSelection.getSelectedBook(), username, password, autoContinue);
            }
        } catch (Throwable t) {
            // Catches every throwable so a startup failure is logged instead of only printed by
            // the default handler.
            log.log(Level.SEVERE, t.getMessage(), t);
        }
    }

    /**
     * Housing update notes
     *
     * @return
     */
    private ScrollablePanel createUpdateNotesPanel() {
        changeLogPanel = new ScrollablePanel();
        changeLogPanel.setBackground(Color.WHITE);
        // changeLog is null here unless checkLauncherUpdate stored its fallback text.
        changelogLabel = new MultiLineTextLabel(changeLog);
        changelogLabel.setBackground(Color.WHITE);

        changeLogPanel.add(changelogLabel);
        return changeLogPanel;
    }

    /**
     * creates a simple text area containing the live output of the admin
     * console
     *
     * @return
     */
    private ScrollablePanel createDevelopmentConsolePanel() {
        ScrollablePanel panel = new ScrollablePanel();
        panel.setBackground(Color.WHITE);

        devLog = new MultiLineTextLabel("");
        devLog.setBackground(Color.WHITE);
        // Monospaced so lines from the book process keep their column alignment.
        devLog.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        devLog.setEnabled(true);
        panel.add(devLog);

        return panel;

    }

    private int getSystemArchitecture() {
        String property = System.getProperty("os.name");
        // On Windows the answer comes from environment variables, without starting a process.
        if (property.startsWith("Windows")) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            // && binds tighter than ||: a 32-bit JVM on 64-bit Windows reports "x86" in the first
            // variable but "AMD64" in PROCESSOR_ARCHITEW6432, so the result is 64.
            return arch.endsWith("64")
                    || wow64Arch != null && wow64Arch.endsWith("64") ? 64
                    : 32;
        } else if (property.contains("mac")) {
            // os.name is matched case-sensitively against "mac"; every non-Windows name ends up
            // calling is64BitMacOS, the else branch only adding a warning.
            return is64BitMacOS() ? 64 : 32;
        } else {
            log.warning("os check may fail for " + property);
            // Without the sysctl key this returns false, so the answer is 32.
            return is64BitMacOS() ? 64 : 32;
        }
    }

    public static boolean is64BitMacOS() {
        BufferedReader input = null;
        try {
            // Reads the hardware settings printed by sysctl and looks for the 64-bit capability
            // flag.
            Process proc = Runtime.getRuntime().exec("sysctl hw");
            input = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            String line;
            while ((line = input.readLine()) != null) {
                // A line such as "hw.cpu64bit_capable: 1" gives true; a value of 0, a missing line
                // or any failure gives false.
                if (line.length() > 0 && line.indexOf("cpu64bit_capable") != -1
                        && line.trim().endsWith("1")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        } finally {
            try {
                // If exec failed, input is still null; the resulting exception is caught and
                // printed like any other close failure.
                input.close();
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }

        return false;
    }

    /**
     * The java executable of the provided runtime in the standard folder, the 64-bit one for 64.
     */
    private static String builtInJava(int version) {
        // Paths name java.exe, so they fit the Windows layout of the provided runtime.
        if (version == 64) {
            return UpdateController.getStandardFolder() + "assets/Java64/bin/java.exe";
        }
        return UpdateController.getStandardFolder() + "assets/Java/bin/java.exe";
    }

    private int getPlatform() {
        List<String> commands = new ArrayList<String>();
        // Asks the same executable that runApplication will use for books, so the answer fits the
        // process that gets the heap setting.
        if (useBuiltInJava) {
            commands.add(builtInJava(builtinVersion));
        } else {
            commands.add("java");
        }
        // 32 is the default when the property is missing or the process fails.
        int version = 32;

        // This option prints the JVM's system properties, including sun.arch.data.model, to
        // standard error.
        commands.add("-XshowSettings:properties");
        ProcessBuilder builder = new ProcessBuilder(commands);
        try {
            Process pr = builder.start();
            // Standard error, since that is where the settings listing goes.
            BufferedReader in = new BufferedReader(new InputStreamReader(pr.getErrorStream())); // Note the error stream!
            String line;

            while ((line = in.readLine()) != null) {
                if (line.contains("sun.arch.data.model")) {
                    // A line "sun.arch.data.model = 64" gives " 64" after the equals sign, trimmed
                    // to 64.
                    String value = line.substring(line.indexOf("=") + 1);
                    version = Integer.parseInt(value.trim());
                    output("Platform: " + version);
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return version;
    }

    /**
     * will display additional options, like heap size and more
     *
     * @return
     */
    private ScrollablePanel createAdvancedOptionsPanel() {
        ScrollablePanel panel = new ScrollablePanel(new StackLayout(5, 5));
        panel.setBackground(Color.WHITE);

        // first text
        extOptionsHeap1 = new MultiLineTextLabel(Loc.get("MAX_RAM1"));
        extOptionsHeap1.setBackground(Color.WHITE);
        extOptionsHeap1.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        panel.add(ComponentHelper.wrapComponent(extOptionsHeap1, Color.WHITE, 10, 10, 0, 10));

        // second text
        extOptionsHeap2 = new MultiLineTextLabel(Loc.get("MAX_RAM2"));
        extOptionsHeap2.setBackground(Color.WHITE);
        extOptionsHeap2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        panel.add(ComponentHelper.wrapComponent(extOptionsHeap2, Color.WHITE, 10, 10, 0, 10));


        // Starts a java process to learn its data model; a 32-bit java caps the heap choices at
        // 4000 MB below.
        int dataModel = getPlatform();
        int MIN_MEMORY = 1000;
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory
                .getOperatingSystemMXBean();
        // Total physical memory in MB sets the upper end of the slider.
        int maxHeapMegabyte = (int) (bean.getTotalPhysicalMemorySize() / 1024 / 1024);
        int systemMaxHeapMegabyte = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        // Rounds down to whole thousands: 16384 MB gives 16000, 1500 MB gives 1000.
        int MAX_HEAP_DISPLAY = maxHeapMegabyte - (maxHeapMegabyte % 1000);
        output("Data Model: " + dataModel + "bit");
        output("Free memory (bytes): " + Runtime.getRuntime().freeMemory());
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        output("Maximum memory (mega bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
        output("Total memory (mega bytes): " + Runtime.getRuntime().totalMemory() / 1024 / 1024);
        // Chosen before the 32-bit cap: 16000 gives steps of 250 MB, and the step stays 250 even
        // if the cap lowers the maximum to 4000.
        int STEP_SIZE = (MAX_HEAP_DISPLAY <= 4000) ? 100 : 250;
        // Without a stored value the default is the launcher's own maximum heap rounded down to
        // thousands: 3641 MB gives 3000.
        int valueSet = configXBook.getInt(JAVA_HEAP, systemMaxHeapMegabyte - (systemMaxHeapMegabyte % 1000));
        valueSet = Math.min(valueSet, MAX_HEAP_DISPLAY);

        // A 32-bit java cannot use more than about 4 GB, so both the maximum and the stored choice
        // are capped at 4000.
        if (dataModel == 32) {
            MAX_HEAP_DISPLAY = Math.min(MAX_HEAP_DISPLAY, 4000);
            valueSet = Math.min(valueSet, 4000);
        }

        // Just in case something is not working as expected.
        if (MAX_HEAP_DISPLAY < MIN_MEMORY) {
            // Below 1000 MB of usable maximum, the minimum, maximum and value all collapse to that
            // amount and the user is warned; the splash is hidden so the dialog is not covered.
            MIN_MEMORY = MAX_HEAP_DISPLAY;
            valueSet = MAX_HEAP_DISPLAY;
            // The splash may still be showing while the GUI is built in the constructor.
            splash.hide();
            JOptionPane.showMessageDialog(this, Loc.get("RAM_ERROR"), Loc.get("WARNING"), JOptionPane.WARNING_MESSAGE);
            splash.show();
        }

        System.out.println("MIN" + MIN_MEMORY);
        System.out.println(" SET " + valueSet);
        System.out.println(MIN_MEMORY / STEP_SIZE);
        System.out.println(MAX_HEAP_DISPLAY / STEP_SIZE);
        System.out.println(Math.max(valueSet, MIN_MEMORY) / STEP_SIZE);

        // Set default value
        configXBook.putInt(JAVA_HEAP, valueSet);


        JPanel sliderPanel = new JPanel(new BorderLayout());
        sliderPanel.setBackground(Color.WHITE);

        useCustomHeapSizeCheckbox = new JCheckBox();
        useCustomHeapSizeCheckbox.setBackground(Color.WHITE);
        sliderPanel.add(BorderLayout.WEST, useCustomHeapSizeCheckbox);
		/*
         * Components on the east side
		 */
        JPanel eastSliderWrapper = new JPanel(new BorderLayout());
        eastSliderWrapper.setBackground(Color.WHITE);
        final JLabel sliderLabel = new JLabel("", SwingConstants.RIGHT);
        sliderLabel.setSize(50, 30);
        sliderLabel.setPreferredSize(new Dimension(50, 30));
        sliderLabel.setBackground(Color.WHITE);
        eastSliderWrapper.add(BorderLayout.WEST, sliderLabel);
        // Shows the choice at least MIN_MEMORY and stores that same value through
        // updateSliderLabel, replacing the value just put into JAVA_HEAP when that one was lower.
        updateSliderLabel(Math.max(valueSet, MIN_MEMORY), sliderLabel);

        sliderPanel.add(BorderLayout.EAST, eastSliderWrapper);

		/*
         * Slider
		 */

        final JSlider slider = new JSlider(MIN_MEMORY / STEP_SIZE, MAX_HEAP_DISPLAY / STEP_SIZE,
                Math.max(valueSet, MIN_MEMORY) / STEP_SIZE);
        // The slider counts in steps, not MB: with a 16000 MB maximum, steps of 250 and a value of
        // 3000, it runs from 4 to 64 and starts at 12.
        slider.setSize(300, 40);
        slider.setPreferredSize(new Dimension(300, 40));
        slider.setBackground(Color.WHITE);
        // One major tick per 1000 MB: 10 steps of 100 MB or 4 steps of 250 MB.
        slider.setMajorTickSpacing(1000 / STEP_SIZE);
        // Minor ticks every 100 MB with 100 MB steps (1000/100/10 = 1) and every 500 MB with 250
        // MB steps (1000/250/2 = 2).
        slider.setMinorTickSpacing(1000 / STEP_SIZE / (STEP_SIZE == 100 ? 10 : 2));
        slider.setPaintTicks(true);
        slider.setPaintLabels(false);

        slider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Step index times step size gives MB: index 12 with steps of 250 gives 3000,
                // which is shown and stored.
                updateSliderLabel(slider.getValue() * STEP_SIZE, sliderLabel);
            }
        });
        sliderPanel.add(BorderLayout.CENTER, slider);
        defaultButton = new JButton("");
        // MIN_MEMORY may be reassigned above, so it is not effectively final; the listener needs
        // this final copy.
        final int tempMinMemory = MIN_MEMORY;
        defaultButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same default as the initial stored value: the launcher's own maximum heap
                // rounded down to thousands, raised to the minimum if lower.
                int defaultValue = systemMaxHeapMegabyte - (systemMaxHeapMegabyte % 1000);
                slider.setValue(Math.max(defaultValue, tempMinMemory) / STEP_SIZE);
            }
        });
        defaultButton.setBackground(Color.WHITE);
        eastSliderWrapper.add(BorderLayout.EAST,
                ComponentHelper.wrapComponent(defaultButton, Color.WHITE, 0, 0, 0, 20));


        // add the slider panel
        panel.add(ComponentHelper.wrapComponent(sliderPanel, Color.WHITE, 10, 10, 0, 10));


        // The two extra notes appear only for a 32-bit java on a 64-bit system with over 4096 MB;
        // translate skips them when they were never built.
        if (is32BitJREon64BitSystem()) {
            // first text
            extOptionsHeap3 = new MultiLineTextLabel("");
            extOptionsHeap3.setBackground(Color.WHITE);
            extOptionsHeap3.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            panel.add(ComponentHelper.wrapComponent(extOptionsHeap3, Color.WHITE, 10, 10, 0, 10));

            // second text
            extOptionsHeap4 = new MultiLineTextLabel("");
            extOptionsHeap4.setBackground(Color.WHITE);
            extOptionsHeap4.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            panel.add(ComponentHelper.wrapComponent(extOptionsHeap4, Color.WHITE, 10, 10, 0, 10));
        }
        // The box state decides whether the slider and default button can be used and whether
        // runApplication passes -Xmx.
        useCustomHeapSizeCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                slider.setEnabled(useCustomHeapSizeCheckbox.isSelected());
                defaultButton.setEnabled(useCustomHeapSizeCheckbox.isSelected());
                configXBook.putBoolean(CUSTOM_HEAP, useCustomHeapSizeCheckbox.isSelected());
            }
        });
        // setSelected does not fire action listeners, so the enabled states are set by hand on the
        // next two lines.
        useCustomHeapSizeCheckbox.setSelected(configXBook.getBoolean(CUSTOM_HEAP, false));
        slider.setEnabled(useCustomHeapSizeCheckbox.isSelected());
        defaultButton.setEnabled(useCustomHeapSizeCheckbox.isSelected());

        return panel;
    }

    private void updateSliderLabel(int value,
            final JLabel sliderLabel) {
        // Values under 1000 show in MB, others in GB with one decimal division: 2500 shows "2.5
        // GB", 3000 shows "3.0 GB".
        if (value < 1000) {
            sliderLabel.setText(value + " MB");
        } else {
            double d = ((double) value) / 1000;
            sliderLabel.setText(d + " GB");
        }
        // Every label update also stores the value, so the slider position is what runApplication
        // reads as the heap size.
        configXBook.putInt(JAVA_HEAP, value);
    }

    /**
     * will show a given button in the run button area
     *
     * @param buttonToShow button instance to show, for example buttonInstall
     */
    private void showButton(JButton buttonToShow) {
        // Removing all first keeps exactly one action button visible.
        runButtonWrapper.removeAll();
        runButtonWrapper.add(BorderLayout.CENTER, buttonToShow);
        // Enables the button, undoing the disabled state that toCheckingMode or enableInput may
        // have left.
        buttonToShow.setEnabled(true);

        // Forces the frame to lay out again so the swapped button appears at once.
        invalidate();
        validate();
        repaint();
    }

    private JPanel createBookSelectionPanel() {
        // Built once and reused, since createContent may call this and bookSelection is referenced
        // from many places.
        if (bookSelection == null) {
            bookSelection = new BookSelection(this);
        }
        return bookSelection;
    }

    /*
     * remove user possibility to start book without selection! the user is
     * pushed to make a selection.
     */
    public boolean isBookSelected() {
        // Warns and returns false with no selection; callers use the result to skip starting.
        if (bookSelection.getSelectedBook() == null) {
            JOptionPane.showMessageDialog(this, Loc.get("NO_BOOK"), "", JOptionPane.WARNING_MESSAGE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Little helper method for object communication
     */
    public void bookIsSelected(final Book book) {
        // A null book, which a cleared selection can give, starts no check.
        if (book == null) {
            return;
        }

        // A new thread because checkStatus blocks on controller queries; the per-book autosync
        // flag is loaded into the box before the check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateRunInformation();
                checkStatus(book);
            }
        }).start();
    }

    public void runApplication() {
        runApplication(bookSelection.getSelectedBook());
    }

    /**
     * Set by the process thread once the book's process has started, and polled by the caller when
     * the launcher is to close after a start.
     */
    boolean started = false;

    public void runApplication(Book book) {
        runApplication(book, null, null, false);
    }

    /**
     * runs the application in a new process. the directory containing the book
     * will be set as working directory of the new process
     *
     * @param book
     */
    public void runApplication(final Book book, final String userName, final String password, final boolean autocontinue) {
        // nothing to start while installing, updating or after an error
        if (currentMode == Mode.INSTALL || currentMode == Mode.UPDATE || currentMode == Mode.ERROR) {
            return;
        }
        // Reset before each start so a true value left by an earlier start cannot make the
        // launcher exit early.
        started = false;
        // The thread lives as long as the book's process, since it copies that process's output
        // into the console.
        Thread process = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (buttonStart != null) {
                        enableInput(false);
                    }
                    List<String> commands = new ArrayList<String>();

                    if (useBuiltInJava) {
                        commands.add(builtInJava(builtinVersion));
                    } else {
                        commands.add("java");
                    }
                    commands.add("-Xms512m"); // initial heap size to 512mb
                    // The stored heap is appended in MB: 2500 gives "-Xmx2500m"; 1000 is used when
                    // no value was ever stored.
                    if (useCustomHeapSizeCheckbox.isSelected()) {
                        commands.add("-Xmx" + configXBook.getInt(JAVA_HEAP, 1000) + "m");
                    }
                    commands.add("-jar");
                    // The book's jar lives in a folder named after the book id inside the standard
                    // folder.
                    commands.add(UpdateController.getStandardFolder() + File.separator + book.getId() + File.separator + book.getFileName());
                    // Eventually add username and password to commands
                    if (userName != null) {
                        // Arguments after the jar path go to the book itself: "-u name -p secret
                        // -skip" pass login data and the skip flag on unchanged.
                        commands.add("-u");
                        commands.add(userName);
                    }
                    if (password != null) {
                        commands.add("-p");
                        commands.add(password);
                    }
                    if (autocontinue) {
                        commands.add("-skip");
                    }
                    // The console line masks any argument equal to the password with "****".
                    String output = "";
                    for (String command : commands) {
                        // the password is not written to the console
                        if (password != null && command.equals(password)) {
                            output += "**** ";
                        } else {
                            output += command + " ";
                        }
                    }
                    addDevText(output);
                    ProcessBuilder builder = new ProcessBuilder(commands);
                    // Merges standard error into standard output so one reader drains both and the
                    // child never stalls on a full error pipe.
                    builder.redirectErrorStream(true);

                    // The book's own folder becomes the working directory, so relative paths
                    // inside the book resolve there.
                    builder.directory(new File(UpdateController.getStandardFolder() + File.separator + book.getId()));
                    Process proc = builder.start();

                    // Set only after start succeeded; if start throws, started stays false and the
                    // waiting caller keeps the launcher open.
                    started = true;

                    BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line;
                    // readLine returns null only once the book's process closes its output, so the
                    // controls stay disabled while the book runs.
                    while ((line = in.readLine()) != null) {
                        addDevText(line);
                    }
                    in.close();
                    if (buttonStart != null) {
                        // Re-reads stored settings into the boxes, then enableInput's
                        // updateRunInformation overwrites the autosync box with the selected
                        // book's own flag.
                        reloadInput();
                        enableInput(true);
                    }

                } catch (IOException ex) {
                    // Reached when the process cannot be started; the controls are restored just
                    // as after a normal exit.
                    Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                    if (buttonStart != null) {
                        reloadInput();
                        enableInput(true);
                    }
                }
            }
        });
        process.start();
        // When the launcher is not to stay open, block until the process thread has started the
        // book, then exit; if the book could not be started, the launcher stays. Nothing in this
        // class calls notify, so wait(200) acts as a 200 ms poll of started.
        if (checkKeepLauncherOpen != null && !checkKeepLauncherOpen.isSelected()) {
            synchronized (this) {
                while (!started && process.isAlive()) {
                    try {
                        wait(200);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            if (started) {
                System.exit(0);
            }
        }
    }

    /**
     * add a string to the log
     *
     * @param line
     */
    public synchronized void addDevText(String line, boolean breakLine) {
        // on init it will be null
        if (devLog != null) {
            // The whole text is rebuilt and set on every call.
            String str = devLog.getText() + line;
            if (breakLine) {
                str += "\n";
            }
            devLog.setText(str);
            Document doc = devLog.getDocument();
            // Moving the selection to the end keeps the newest line in view.
            devLog.select(doc.getLength(), doc.getLength());
        }
        // Without breakLine, the text continues on the same line both in the console tab and on
        // standard output.
        if (breakLine) {
            System.out.println(line);
        } else {
            System.out.print(line);
        }
    }

    /**
     * Synchronized like the two-argument version, so lines written from different threads never
     * interleave.
     */
    public synchronized void addDevText(String line) {
        addDevText(line, true);
    }

    /**
     * Toggles every action button whether or not it is shown.
     */
    private void enableInput(boolean status) {
        buttonStart.setEnabled(status);
        buttonInstall.setEnabled(status);
        buttonUpdate.setEnabled(status);
        buttonDownloadJava.setEnabled(status);
        checkAutoSync.setEnabled(status);
        checkKeepLauncherOpen.setEnabled(status);
        checkSaveBook.setEnabled(status);
        languageChooser.setEnabled(status);
        checkUseProxy.setEnabled(status);
        // Proxy fields follow both the overall state and the proxy box, so enabling input never
        // unlocks them while the proxy is off.
        proxyHost.setEnabled(status && checkUseProxy.isSelected());
        proxyPort.setEnabled(status && checkUseProxy.isSelected());
        // Reloads the selected book's autosync flag into its box after each change of input state.
        updateRunInformation();
    }

    private void reloadInput() {
        // Brings the boxes back to the stored values after the book exits, in case the stored
        // settings changed while it ran.
        checkAutoSync.setSelected(configXBook.getBoolean(AUTOSYNC, true));
        checkKeepLauncherOpen.setSelected(configXBook.getBoolean(KEEP_LAUNCHER_OPEN, true));
        checkSaveBook.setSelected(configXBook.getBoolean(AUTO_START, false));
        String language = configXBook.get(LANGUAGE, "en");
        languageChooser.setSelectedItem(language);

    }

    /**
     * Offline with the book installed: start button, settings usable, status RUNNABLE, green
     * information box.
     */
    public void toOfflineMode() {
        output("Mode: Offline Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(true);
        checkKeepLauncherOpen.setEnabled(true);
        checkSaveBook.setEnabled(true);

        showButton(buttonStart);

        currentMode = Mode.OFFLINE;
        currentStatus = Status.RUNNABLE;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_GREEN);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /**
     * Not installed and no connection: only the restart button, which re-runs the launcher to
     * check again; red information box.
     */
    public void toInternetRequiredMode() {
        output("Mode: Internet Required Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(false);
        checkKeepLauncherOpen.setEnabled(false);
        checkSaveBook.setEnabled(false);

        showButton(buttonRestart);

        currentMode = Mode.INTERNET_REQUIRED;
        currentStatus = Status.NOT_INSTALLED_YET_OFFLINE;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_RED);
        informationTitledComp.setForeground(Color.WHITE);
        translate();
    }

    /**
     * Installed but outdated: the update button, settings locked, yellow information box.
     */
    public void toUpdateMode() {
        output("Mode: Update Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(false);
        checkKeepLauncherOpen.setEnabled(false);
        checkSaveBook.setEnabled(false);

        showButton(buttonUpdate);

        currentMode = Mode.UPDATE;
        currentStatus = Status.NEW_VERSION_AVAILABLE;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_YELLOW);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /**
     * Not installed but online: the install button, settings locked, yellow information box.
     */
    public void toInstallMode() {
        output("Mode: Install Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(false);
        checkKeepLauncherOpen.setEnabled(false);
        checkSaveBook.setEnabled(false);

        showButton(buttonInstall);
        currentMode = Mode.INSTALL;
        currentStatus = Status.NOT_INSTALLED_YET;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_YELLOW);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /**
     * Shows no new button, so the install button stays in place, disabled by its own listener;
     * book selection is locked so the book being installed cannot change.
     */
    public void toCurrentlyInstallingMode() {
        output("Mode: Currently Installing Mode");
        bookSelection.setEnabled(false);
        checkAutoSync.setEnabled(false);
        checkKeepLauncherOpen.setEnabled(false);
        checkSaveBook.setEnabled(false);
        currentMode = Mode.INSTALL;
        currentStatus = Status.NOT_INSTALLED_YET;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_YELLOW);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /**
     * No usable Java: the download button, settings locked, yellow information box.
     */
    public void toDownloadJavaMode() {
        output("Mode: Download Java Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(false);
        checkKeepLauncherOpen.setEnabled(false);
        checkSaveBook.setEnabled(false);

        showButton(buttonDownloadJava);
        currentMode = Mode.DOWNLOAD_JAVA;
        currentStatus = Status.NO_COMPATIBLE_JAVA_VERSION;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_YELLOW);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /**
     * Installed and up to date: the start button and all settings usable, green information box.
     */
    public void toNormalMode() {
        output("Mode: Normal Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(true);
        checkKeepLauncherOpen.setEnabled(true);
        checkSaveBook.setEnabled(true);

        showButton(buttonStart);

        currentMode = Mode.NORMAL;
        currentStatus = Status.UP_TO_DATE;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_GREEN);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /**
     * will be invoked when an error occurs so the user can adjust his input
     * and retry.
     */
    private void toErrorMode() {
        // Settings and selection are unlocked so the user can change the proxy and try again.
        output("Mode: Error Mode");
        bookSelection.setEnabled(true);
        checkAutoSync.setEnabled(true);
        checkKeepLauncherOpen.setEnabled(true);
        checkSaveBook.setEnabled(true);

        // check the status of the book again instead of showing the start button
        checkStatus(bookSelection.getSelectedBook());

        // checkStatus above queries the controller on the calling thread and queues its own mode
        // change for the event thread, which sets currentMode again when it runs.
        currentMode = Mode.ERROR;
        currentStatus = Status.ERROR_OCCURED;
        informationTitledComp
                .setBackground(Colors.BACKGROUND_RED);
        informationTitledComp.setForeground(Color.WHITE);
        translate();
    }

    /**
     * Locks every control and button so nothing starts while the controller is queried; the queued
     * final mode switch unlocks them again.
     */
    private void toCheckingMode() {
        output("Mode: Checking Mode");
        bookSelection.setEnabled(false);
        checkAutoSync.setEnabled(false);
        checkKeepLauncherOpen.setEnabled(false);
        checkSaveBook.setEnabled(false);
        buttonInstall.setEnabled(false);
        buttonDownloadJava.setEnabled(false);
        // Null checks allow this to run before every button exists.
        if (buttonReconnect != null) {
            buttonReconnect.setEnabled(false);
        }
        if (buttonRestart != null) {
            buttonRestart.setEnabled(false);
        }
        if (buttonUpdate != null) {
            buttonUpdate.setEnabled(false);
        }
        if (buttonStart != null) {
            buttonStart.setEnabled(false);
        }

        currentMode = Mode.CHECKING;
        currentStatus = Status.CHECKING;
        informationTitledComp.setBackground(Colors.BACKGROUND_COLOR);
        informationTitledComp.setForeground(Color.BLACK);
        translate();
    }

    /*
     * reacts to the progress events of the update controller
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The controller sends an UpdateProgress as the new value; each case works on a new thread
        // so the thread firing the event is not held up.
        final UpdateProgress progress = (UpdateProgress) evt.getNewValue();
        switch (progress.getType()) {
            case STARTED:
                output("--> STARTED");
                // STARTED resets the bar to 0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarTo(0);
                    }
                }).start();
                break;
            case UPDATE:
                output("--> UPDATE");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is a decimal rounded to the nearest whole number: 42.6 shows as
                        // 43.
                        setProgressBarTo((int) Math.round(progress.getProgress()));
                    }
                }).start();
                break;
            case COMPLETE:
                output("--> COMPLETE");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarTo(100);
                        hideProgressBar();
                        // The controller's success flag decides between normal mode and update
                        // mode for another try.
                        if (controller.wasUpdateSuccesfull) {
                            toNormalMode();
                        } else {
                            toUpdateMode();
                        }
                        buttonUpdate.setEnabled(true);
                        buttonInstall.setEnabled(true);
                        Book selectedBook = bookSelection.getSelectedBook();
                        try {
                            // Reloads the selected book's data from the controller, so the row
                            // shows the newly installed version.
                            bookSelection.getSelectedRow().setBook(controller.getBook(selectedBook));
                            translate();
                        } catch (JAXBException ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
                break;
            case ERROR:
                output("--> ERROR");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        // Hides the bar and switches to error mode, which also starts a new status
                        // check.
                        toErrorMode();
                    }
                }).start();
                break;
            default:
                break;
        }

    }

    /**
     * A panel with a bold title line above a content panel framed by a one-pixel white border,
     * with 6 pixels of empty space below.
     */
    private class TitledComponent extends JPanel {

        /**
         * wrapper holds the content and border; setBackground and setForeground colour only it,
         * not the title line.
         */
        private JPanel wrapper;
        private JPanel panel;
        private JLabel label;

        public TitledComponent(JPanel panel, String title) {
            this.panel = panel;
            JPanel titleWrapper = new JPanel(new BorderLayout());
            // The label is assigned inside the call so setTitle can change its text later.
            titleWrapper.add(BorderLayout.WEST, ComponentHelper.wrapComponent(
                    label = new JLabel(), 5, 0, 2, 5));
            wrapper = new JPanel(new BorderLayout());
            wrapper.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
            wrapper.add(BorderLayout.CENTER,
                    ComponentHelper.wrapComponent(panel, 8, 5, 8, 5));
            setLayout(new BorderLayout());
            add(BorderLayout.NORTH, titleWrapper);
            add(BorderLayout.CENTER, wrapper);
            setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
            setTitle(title);
        }

        protected void setTitle(String text) {
            // Wrapping the text in HTML makes the label render it bold.
            label.setText("<html><b>" + text + "</b></html>");
        }

        @Override
        public void setBackground(Color bg) {
            // JPanel's constructor already calls setBackground while installing the look and feel,
            // before wrapper is assigned, hence the null check.
            if (wrapper != null) {
                Helper.colorAllChildren(wrapper, bg);
            }
        }

        @Override
        public void setForeground(Color fg) {
            if (wrapper != null) {
                ComponentHelper.colorAllChildrenText(wrapper, fg);
            }
        }
    }

    /**
     * The selected code is logged and passed on; updateStatus(String) builds its text from
     * currentFile alone.
     */
    protected void updateStatus() {
        if (languageChooser != null) {
            String languageCode = (String) languageChooser.getSelectedItem();
            output("Language: " + languageCode);
            updateStatus(languageCode);
        }
    }

    protected void updateRunInformation() {
        // checkAutoSync is null until createRun runs, and there is nothing to load without a
        // selected book.
        if (checkAutoSync != null && bookSelection.getSelectedBook() != null) {
            String bookId = bookSelection.getSelectedBook().getId();
            boolean autoSyncState = Preferences.userRoot().node(bookId).getBoolean(AUTOSYNC, true);
            checkAutoSync.setSelected(autoSyncState);
            // Writing the read value back stores the default of true in a book's node the first
            // time that book is selected.
            Preferences.userRoot().node(bookId).putBoolean(AUTOSYNC, autoSyncState);
        }
    }

    public void setVersion(Book book) {
        // Version text comes from the controller for the given book, not from the selected row.
        versionLabel.setText(controller.getVersion(book));
    }

    public void setChangelog(Book book) {
        changelogLabel.setText(controller.getChangelog(book));
        // Moves the caret to the start so the changelog shows its first lines, not its end.
        changelogLabel.setCaretPosition(0);
    }

    /**
     * Sets the maximum before resetting to 0, so the bar starts empty at the new scale.
     */
    public void displayProgressBar(int maxValue) {
        progressBar.setMaximum(maxValue);
        setProgressBarTo(0);
        progressBarWrapper.setVisible(true);
    }

    /**
     * Keeps the current maximum; only the value is reset.
     */
    public void displayProgressBar() {
        setProgressBarTo(0);
        progressBarWrapper.setVisible(true);
    }

    /**
     * Null check allows progress calls to arrive before createInformation has run.
     */
    public void setProgressBarTo(int value) {
        if (progressBar != null) {
            progressBar.setValue(value);
        }
    }

    /**
     * Sets maximum and value together, so a value above the old maximum is not clamped.
     */
    public void setProgressBarTo(int value, int maxValue) {
        progressBar.setMaximum(maxValue);
        progressBar.setValue(value);
    }

    public void hideProgressBar() {
        progressBarWrapper.setVisible(false);
    }

    public int getProxyPort() {
        // An empty field means no port, returned as 0.
        if (proxyPort.getText().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(proxyPort.getText());
        } catch (NumberFormatException nfe) {
            // Text that does not parse, such as a number beyond int range, also gives 0.
            return 0;
        }
    }

    public String getProxyHost() {
        return proxyHost.getText();
    }

    public boolean useProxy() {
        return checkUseProxy.isSelected();
    }

    /**
     * Restarts the launcher: as a new process when running from a jar, otherwise by disposing this
     * frame and building a new one in the same JVM.
     */
    private void reconnect() {

        String javaBin;
        try {
            // The provided runtime is asked for again, since it may have been downloaded after the
            // Java check.
            if (useBuiltInJava) {
                // Asked again, since the runtime may have been downloaded after the Java check.
                javaBin = builtInJava(controller.isJavaVersionAvailable(getSystemArchitecture()));
            } else {
                // Uses the JVM that runs the launcher now, not whatever java the PATH finds.
                javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            }
            // The code source location is the jar or class folder this class was loaded from.
            File currentJar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            // A class folder, as when run straight from compiled classes, cannot be started with
            // -jar, so the launcher is rebuilt in this JVM instead.
            if (!currentJar.getName().endsWith(".jar")) {
                output("Restart application only supported by jar-files.");
                dispose(); // Destroy jFrame
                // The constructor shows the frame on the event thread itself, whichever thread
                // calls this.
                new Launcher();
                return;
            }



            ArrayList<String> command = new ArrayList<String>();
            command.add(javaBin);
            command.add("-jar");
            command.add(currentJar.getPath());

            // The new process gets no command-line arguments, so autostart parameters from the
            // first start are not passed on.
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
            // Ends this launcher right after the new process starts, without waiting for it.
            System.exit(0);
        } catch (URISyntaxException ex) {
            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE,
                    null, ex);
        } catch (IOException | InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE,
                    null, ex);
        }

    }

    /**
     * The language code is ignored; only currentFile goes into the text.
     */
    private void updateStatus(String languageCode) {
        statusLabel.setText(Loc.get("INSTALL_FILE_XXX", currentFile));
    }

    /**
     * Method to map installation placeholders to appropriate URLs
     *
     * @param url possible placeholder
     * @return URL
     */
    private String checkForPlaceHolderURL(String url) {
        // Known book ids, each in a plain, _test and _dev form, expand to a full address by adding
        // the prefix and suffix; any other input is returned unchanged.
        String pre = "https://books.example/books/";
        String post = "/book.xml";
        if (url.equals("ossobook")
                || url.equals("ossobook_test")
                || url.equals("ossobook_dev")
                || url.equals("archaeobook")
                || url.equals("archaeobook_test")
                || url.equals("archaeobook_dev")
                || url.equals("enthrobook")
                || url.equals("enthrobook_test")
                || url.equals("enthrobook_dev")
                || url.equals("excabook")
                || url.equals("excabook_test")
                || url.equals("excabook_dev")
                || url.equals("anthrodepot")
                || url.equals("anthrodepot_test")
                || url.equals("anthrodepot_dev")
                || url.equals("palaeodepot")
                || url.equals("palaeodepot_test")
                || url.equals("palaeodepot_dev")) {
            return pre + url + post;
        }
        return url;
    }

    /**
     * Method to allow the user to specify a URL to an external book.xml of an
     * appropriate format
     *
     * @param url
     * @return true if a valid book could be found and successfully added
     */
    public boolean installFromURL(String url) {
        // A bare known id becomes a full address first, so the normalising steps below leave it as
        // it is.
        url = checkForPlaceHolderURL(url);
        System.out.println("CHECK: " + url);
        // An empty entry is rejected before any prefix is added.
        if (url.isEmpty()) {
            return false;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (!url.endsWith("book.xml")) {
            if (url.endsWith("/")) {
                url += "book.xml";
            } else {
                url += "/book.xml";
            }
        }

        try {
            URL u = new URL(url);

            // Check URL Connection
            URLConnection conn = u.openConnection(controller.getProxy());
            // The connection only tests reachability through the controller's proxy; the file is
            // read afterwards by xmlToBook.
            conn.connect(); //IO Exception

        } catch (MalformedURLException ex) {
            // new URL failed
            JOptionPane.showMessageDialog(null, Loc.get("TEXT_NO_VALID_URL2", url));
            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            // openConnection failed
            JOptionPane.showMessageDialog(null, Loc.get("TEXT_NO_VALID_URL", url));
            Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        // we parse the book
        Book book = controller.xmlToBook(url);
        // A book that cannot be parsed or lacks required information shows the same error as an
        // unreachable address.
        if (book != null && book.hasValidBookInformation()) {
            String bookName = book.getDisplayName();
            Object[] options = {"<html><b>" + Loc.get("ADD_BOOK") + "</b></html>", Loc.get("CANCEL")};
            int k = JOptionPane.showOptionDialog(null,
                    Loc.get("TEXT_CONFIRMATION_ADD_NEW_BOOK", bookName),
                    Loc.get("ADD_ANOTHER_BOOK_BY_URL") + "?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
            // Only the Cancel button, index 1, refuses; closing the dialog counts as adding the
            // book.
            if (k == JOptionPane.NO_OPTION) {
                return false;
            } else {
                Book initializedBook = initializeBook(book);
                if (initializedBook != null) {
                    bookSelection.addNewBook(initializedBook);
                }
                return true;
            }
        } else {
            JOptionPane.showMessageDialog(null, Loc.get("TEXT_NO_VALID_URL", url));
            return false;
        }
    }

    /**
     * Method to initialize a new book
     *
     * @param book default book from URL
     */
    public Book initializeBook(Book book) {
        // A null result from the controller means the book could not be set up; the user is told
        // and null is returned.
        Book newBook = controller.initialiseBook(book);
        if (newBook == null) {
            // The splash is hidden around the dialog so it cannot cover it, then shown again.
            splash.hide();
            JOptionPane.showMessageDialog(null, "<html>" + Loc.get("ERROR_INITIALISING_THE_BOOK", "<b>" + book.getDisplayName() + "</b>") + "</html>");
            splash.show();
            return null;
        }
        return newBook;
    }

    /**
     * Sets every visible text from the current language; called after each mode change and
     * language change, so all components must already exist.
     */
    private void translate() {
        bookSelection.translate();

        // Indexes follow the order in which createContent added the tabs.
        tabbedPane.setTitleAt(0, Loc.get("BOOK_SELECTION"));
        tabbedPane.setTitleAt(1, Loc.get("CHANGELOG"));
        tabbedPane.setTitleAt(2, Loc.get("DEVELOPEMENT_CONSOLE"));
        tabbedPane.setTitleAt(3, Loc.get("ADVANCED_OPTIONS"));

        // The information title names the selected book when there is one.
        if (bookSelection.getSelectedBook() == null) {
            informationTitledComp.setTitle(Loc.get("INFORMATION"));
        } else {
            informationTitledComp.setTitle(Loc.get("INFORMATION") + " ("
                    + bookSelection.getSelectedBook()
                    .getDisplayName() + ")");
        }
        languageTitledComp.setTitle(Loc.get("LANGUAGE"));
        runTitledComp.setTitle(Loc.get("RUN"));
        proxyTitledComp.setTitle(Loc.get("PROXY"));

        labelVersion.setText(Loc.get("VERSION"));
        labelStatus.setText(Loc.get("STATUS"));
        languageChooserText.setText(Loc.get("LANGUAGE_NOTE"));

        checkSaveBook.setText(Loc.get("AUTO_OPEN"));
        checkKeepLauncherOpen.setText(Loc.get("KEEP_OPEN"));
        checkAutoSync.setText(Loc.get("AUTO_SYNC"));
        checkUseProxy.setText(Loc.get("USE_PROXY"));

        buttonStart.setText(Loc.get("BUTTON_START"));
        buttonDownloadJava.setText(Loc.get("BUTTON_JAVA"));
        buttonInstall.setText(Loc.get("BUTTON_INSTALL"));
        buttonUpdate.setText(Loc.get("BUTTON_UPDATE"));
        buttonRestart.setText(Loc.get("BUTTON_RESTART"));
        extOptionsHeap1.setText(Loc.get("MAX_RAM1"));
        extOptionsHeap2.setText(Loc.get("MAX_RAM2"));

        if (extOptionsHeap3 != null) {
            extOptionsHeap3.setText(Loc.get("NOTIFICATION"));
        }
        if (extOptionsHeap4 != null) {
            extOptionsHeap4.setText(Loc.get("NOTIFICATION_TEXT"));
        }
        notificationTitledComp.setTitle(Loc.get("NOTIFICATION"));
        labelNotification.setText(Loc.get("NOTIFICATION_TEXT"));

        // Every Status value has its own text; any unlisted value, NONE included, shows the
        // UNKNOWN text.
        if (currentStatus == Status.NOT_INSTALLED_YET) {
            statusLabel.setText(Loc.get("NOT_INSTALLED"));
        } else if (currentStatus == Status.NOT_INSTALLED_YET_OFFLINE) {
            statusLabel.setText(Loc.get("NOT_INSTALLED_INTERNET"));
        } else if (currentStatus == Status.UP_TO_DATE) {
            statusLabel.setText(Loc.get("UP_TO_DATE"));
        } else if (currentStatus == Status.NEW_VERSION_AVAILABLE) {
            statusLabel.setText(Loc.get("NEW_VERSION"));
        } else if (currentStatus == Status.RUNNABLE) {
            statusLabel.setText(Loc.get("RUNNABLE"));
        } else if (currentStatus == Status.INSTALLING) {
            statusLabel.setText(Loc.get("INSTALLING"));
        } else if (currentStatus == Status.INSTALLED_FILE) {
            statusLabel.setText(Loc.get("INSTALLED_FILE", currentFile));
        } else if (currentStatus == Status.NO_COMPATIBLE_JAVA_VERSION) {
            statusLabel.setText(Loc.get("NO_COMPATIBLE_JAVA_VERSION"));
        } else if (currentStatus == Status.ERROR_OCCURED) {
            statusLabel.setText(Loc.get("AN_ERROR_OCCURED"));
        } else if (currentStatus == Status.CHECKING) {
            statusLabel.setText("<html><b>" + Loc.get("CHECKING") + "</b></html>");
        } else {
            statusLabel.setText(Loc.get("UNKNOWN"));
        }
        useCustomHeapSizeCheckbox.setText(Loc.get("MANUAL_SELECTION"));
        defaultButton.setText(Loc.get("DEFAULT"));
    }

    /**
     * Update displayed status of a download
     */
    protected void updateDownloadStatus(int i) {
        // Download progress goes straight to the bar without changing its maximum.
        setProgressBarTo(i);
    }

    /*
     * Some Utils
     */
    public static void output(String s) {
        // Static so it can log before an instance exists, as main does; writes both to the log
        // file and, prefixed with "* ", to standard output.
        log.info(s);
        System.out.println("* " + s);
    }

    public void autostart(final Book book, final String username, final String password, final boolean autoContinue) {
        // Registered before the first attempt, so a COMPLETE event from an update started by
        // continueAutostart brings another attempt, which reads currentMode afresh; the listener
        // stays registered for later COMPLETE events too.
        controller.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                UpdateProgress progress = (UpdateProgress) evt.getNewValue();
                // STARTED, UPDATE and ERROR events do not retry the autostart.
                if (progress.getType() == UpdateProgress.Type.COMPLETE) {
                    continueAutostart(book, username, password, autoContinue);
                }
            }
        });
        // The first attempt uses the mode set by the book's status check, which main waited for.
        continueAutostart(book, username, password, autoContinue);
    }

    private void continueAutostart(Book book, String username, String password, boolean autoContinue) {
        // Acts on the mode at the moment of the call: install and update modes update, normal and
        // offline modes start the book.
        switch (currentMode) {
            case INSTALL:
            case UPDATE:
                try {
                    // Uses the controller directly, without install's import and autosync dialogs.
                    controller.update(book);
                } catch (IOException ex) {
                    Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case NORMAL:
            case OFFLINE:
                // Passes the login data and skip flag on to the book's command line.
                runApplication(book, username, password, autoContinue);
                break;
            // In checking, error, Java-download or internet-required mode nothing happens until a
            // later COMPLETE event retries.
            default:
                break;
        }
    }

    /**
     * Gives other classes access to the controller this launcher created and listens to.
     */
    public UpdateController getController() {
        return controller;
    }
}
