/*
 * Manages the launcher's local install folder and keeps the files of each book in step with a
 * remote server. At construction it picks the OS-specific base folder and builds the proxy, and
 * every connection opened here goes through it via getHttpURLConnection, which follows redirects.
 * Checks and downloads both read plain-text file lists line by line and start one thread per
 * listed file, then join them all. The check compares local file sizes with the remote
 * Content-Length and writes shared counters, while downloads hand each line to ThreadedUpdate.
 * Progress reaches registered listeners as PropertyChangeEvents, and a one-time migration moves
 * database data from older appdata folders into per-book folders.
 */
package com.soldaza.launcher;

import com.soldaza.launcher.gui.SplashImage;
import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.helper.FileMoveHelper;
import com.soldaza.launcher.localisation.Loc;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Instances hold state between calls: isBookUp2Date fills numberOfFiles, up2Date and
 * useBackupDownloadLocation, which done, update, getVersion, getChangelog and initialiseBook later
 * read, so checking a book decides which download location the later calls use.
 */
public class UpdateController {

    private static final Logger log = Logger.getLogger(
            UpdateController.class.getName());

    /**
     * Called in registration order by update(type, message, progress), which may run on worker
     * threads.
     */
    private ArrayList<PropertyChangeListener> listeners;

    /**
     * Last progress sent; it becomes the old value of the next event and supplies the progress
     * figure when update is called without one.
     */
    private UpdateProgress oldProgress;

    private static String standardFolder;

    private String launcherName;

    private Launcher launcher;

    /**
     * One of the three OS prefixes, set by calculateStandardFolder; getLauncherUrl matches lines
     * of the launcher list by this prefix.
     */
    public static String OS;

    /**
     * Count of files seen by the current check, raised under the instance lock by the checking
     * threads; done divides by it.
     */
    private int numberOfFiles;

    /**
     * Calls to done so far; reset together with numberOfFiles in isBookUp2Date.
     */
    private int doneCount = 0;

    /**
     * Built by createProxy from the proxy fields below and handed to every connection and every
     * ThreadedUpdate.
     */
    private Proxy proxy;

    /**
     * Proxy settings; each setter below changes one of them and rebuilds proxy.
     */
    private int proxyPort = 0;
    private String proxyHost = "";
    private boolean useProxy = false;

    boolean wasUpdateSuccesfull;

    final static String WINDOWS = "win";
    private final static String LINUX = "lin";
    private final static String MAC = "mac";

    /**
     * Names of the OS-specific file lists, fetched after the common file_list.txt.
     */
    private final static String FILE_MAC = "file_list_mac.txt";
    private final static String FILE_WIN = "file_list_win.txt";
    private final static String FILE_LINUX = "file_list_linux.txt";

    private Book currentSelectedBook;

    private static String XBOOK_FOLDER_NAME = "xBook";

    /**
     * AppData or home folder chosen by calculateStandardFolder; the old appdata folders that
     * transferDatabase migrates sit directly inside it.
     */
    private static String baseFolder;

    /**
     * Cleared by any checking thread that finds a missing, differently sized or unreadable file;
     * isBookUp2Date resets it and returns it.
     */
    private boolean up2Date = true;

    /**
     * Switched on by isBookUp2Date only when the primary location fails and the backup works; read
     * by update, getVersion, getChangelog and initialiseBook.
     */
    boolean useBackupDownloadLocation = false;

    /**
     * calculateStandardFolder runs before the proxy is built, and host, port and flag are stored
     * first because createProxy reads them.
     */
    public UpdateController(Launcher launcher, String host, int port, boolean useProxy) {
        this.launcher = launcher;

        System.setProperty("java.net.useSystemProxies", "true");
        listeners = new ArrayList<>();
        calculateStandardFolder();

        this.useProxy = useProxy;
        proxyHost = host;
        proxyPort = port;
        createProxy();
    }

    /**
     * Sets OS, baseFolder and standardFolder from the os.name property: Windows uses the AppData
     * environment variable, Linux and macOS the usual home folders. The Windows test comes first
     * on the lowercased name. Any other system throws a RuntimeException, so construction fails
     * there.
     */
    private static void calculateStandardFolder() {

        String os = System.getProperty("os.name").toLowerCase();
        Launcher.output("Operating System: " + os);
        if (os.contains(WINDOWS)) {
            OS = WINDOWS;
            baseFolder = System.getenv("AppData");
        } else if (os.contains("linux")) {
            OS = LINUX;
            baseFolder = "/home/" + System.getProperty("user.name");
        } else if (os.contains(MAC)) {
            OS = MAC;
            baseFolder = "/Users/" + System.getProperty("user.name");
        } else {
            throw new RuntimeException(
                    "Operating system not supported please contact developers. "
                    + os);
        }

        // On Windows this gives the AppData folder, a separator, XBOOK_FOLDER_NAME and a trailing
        // separator; book folders are then built as standardFolder plus separator plus book id.
        standardFolder = baseFolder + File.separatorChar + XBOOK_FOLDER_NAME + File.separatorChar;
    }

    /**
     * Lets static callers get the folder before any instance exists; it is computed on first use
     * and then reused.
     */
    public static String getStandardFolder() {
        if (standardFolder == null) {
            calculateStandardFolder();
        }
        return standardFolder;
    }

    /**
     * Reports an update when the running code's file differs in byte length from the launcher on
     * the server with the same extension; content is not compared. When the code runs from a
     * directory rather than a single file, it returns false without any request.
     */
    public boolean isLauncherUpdateAvailable() throws IOException,
            URISyntaxException {

        // Path of the code source; %20 is turned back into spaces so the file can be found, other
        // URL escapes stay as they are.
        File thisFile = new File(UpdateController.class.getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .getPath()
                .replaceAll("%20", " "));

        if (thisFile.exists() && thisFile.isFile()) {
            System.out.println("exists");

            String extension = "";

            // Extension after the last dot, e.g. "jar" for launcher.jar; a leading dot (i == 0) or
            // no dot leaves it empty.
            int i = thisFile.getName().lastIndexOf('.');
            if (i > 0) {
                extension = thisFile.getName().substring(i + 1);
            }
            System.out.println("ext: " + extension);

            URL fileUrl = new URL(getLauncherUrl(extension)
                    + "?_=" + System.currentTimeMillis());
            HttpURLConnection filecon = getHttpURLConnection(fileUrl);

            switch (filecon.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    int size = filecon.getContentLength();
                    System.out.println("size: " + size);
                    System.out.println("thisFile.length(): " + thisFile.length());
                    // getContentLength returns -1 when the server sends no length, which no file
                    // length matches, so that case counts as an update.
                    return thisFile.length() != size;
                default:
                    throw new IOException(filecon.getResponseMessage());
            }
        } else {
            return false;
        }
    }

    /**
     * Looks for unpacked runtimes under assets/Java and assets/Java64. Returns 64 only if 64 was
     * asked for and Java64 exists, else 32 if Java exists, else -1; e.g. os 64 with only Java
     * present gives 32, while os 32 with only Java64 present gives -1.
     */
    public int isJavaVersionAvailable(int os) {
        File test = new File(standardFolder + "assets/Java");
        boolean is32Available = test.exists() && test.isDirectory();

        test = new File(standardFolder + "assets/Java64");
        boolean is64Available = test.exists() && test.isDirectory();

        if (os == 64 && is64Available) {
            return 64;
        } else if (is32Available) {
            return 32;
        }

        return -1;
    }

    /**
     * Chooses Java.zip, or Java64.zip when os is 64, as the target under standardFolder/assets;
     * the Content-Length of a first request is passed to ThreadedUpdate.doUpdate as the size,
     * together with target path, URL and proxy.
     */
    public void downloadJava(int os) throws
            IOException {
        //hardcoded path to java update
        String fileName = "Java.zip";
        if (os == 64) {
            fileName = "Java64.zip";
        }
        // The timestamp query makes each URL unique so no cache between here and the server can
        // answer with an older copy; every request in this class does the same.
        URL url = new URL("https://downloads.example/download/"
                + fileName
                + "?_=" + System.currentTimeMillis());
        String pathToFile = standardFolder + "assets/" + fileName;

        URLConnection con = getHttpURLConnection(url);
        int size = con.getContentLength();
        ThreadedUpdate.doUpdate(pathToFile, url, proxy, size, true);
    }

    /**
     * Relative path, so the old database folder is looked for under the working directory.
     */
    public boolean isOldDbAvailable() {
        File test = new File("assets/mysql");
        return test.exists() && test.isDirectory();
    }

    /**
     * Moves an old assets/mysql folder, found under baseFile or under the working directory when
     * baseFile is null, into the book's folder. Returns false when there is no source or the move
     * fails, and true otherwise, including when the target already exists and nothing is moved.
     */
    public boolean checkMigration(File baseFile, Book book) {

        File test;
        if (baseFile == null) {
            test = new File("assets/mysql");
        } else {
            test = new File(baseFile, "assets/mysql");
        }
        if (test.exists()) {
            System.out.println("exists");
            File newFile = new File(standardFolder + File.separator + book.getId() + File.separator + "assets/mysql");
            System.out.println(newFile);

            if (!newFile.exists()) {

                try {
                    System.out.println(test);
                    System.out.println(newFile);
                    FileMoveHelper.move(test, newFile);
                    // The flag is reset only after a successful move.
                    Launcher.configXBook.putBoolean(Launcher.FIRST_DB_UPDATE_DONE, false);
                } catch (IOException ex) {
                    Logger.getLogger(UpdateController.class.getName()).log(
                            Level.SEVERE,
                            null,
                            ex);
                    return false;
                }
            }
            return true;
        } else {
            System.out.println("nope");
            return false;
        }

    }

    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Fetches and unmarshals a Book from the XML at xmlAddress; any URL, network or XML error is
     * logged and gives null.
     */
    public Book xmlToBook(String xmlAddress) {
        try {
            URL url = new URL(xmlAddress + "?_=" + System.currentTimeMillis());
            URLConnection con = getHttpURLConnection(url);

            JAXBContext context = JAXBContext.newInstance(Book.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            try (InputStream in = con.getInputStream()) {
                return (Book) unmarshaller.unmarshal(in);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(UpdateController.class.getName()).log(Level.SEVERE,
                    null, ex);
        } catch (IOException ex) {
            Logger.getLogger(UpdateController.class.getName()).log(Level.SEVERE,
                    null, ex);
        } catch (JAXBException ex) {
            Logger.getLogger(UpdateController.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
        return null;
    }

    /**
     * Counts and checks every file named in the list at url: one thread per line fetches the
     * remote size with its own request, compares it with folder/line and clears up2Date on a
     * mismatch. Returns only after every thread is joined, so up2Date and numberOfFiles are final
     * then. Exceptions inside a thread are logged there and never reach the caller; only a failure
     * to read the list itself is thrown.
     */
    private void checkForUpdate(
            final String updatePath,
            URL url, final String folder) throws IOException {
        HttpURLConnection con = getHttpURLConnection(url);
        BufferedReader in = new BufferedReader(new InputStreamReader(
                con.getInputStream()));

        LinkedList<Thread> list = new LinkedList<>();

        String line;
        while ((line = in.readLine()) != null) {
            // Effectively final copy so the anonymous Runnable can capture this line's value.
            final String curLine = line;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String pathToFile = folder + File.separator + curLine;
                        URL fileUrl = new URL(updatePath + curLine
                                + "?_=" + System.currentTimeMillis());
                        System.out.println(fileUrl);
                        HttpURLConnection filecon = getHttpURLConnection(fileUrl);

                        // The connection is already open after getHttpURLConnection, in which case
                        // setUseCaches throws IllegalStateException; the empty catch lets the
                        // check go on.
                        try {
                            filecon.setUseCaches(false);
                        } catch (IllegalStateException ex) {
                        }
                        System.out.println(filecon.getResponseMessage());
                        int size = filecon.getContentLength();
                        // Only the header is needed, so the connection is closed before any body
                        // is read.
                        filecon.disconnect();
                        SplashImage.setLoadingInfoText(Loc.get("CHECK_FILE") + " '" + curLine + "'");
                        File testFile = new File(pathToFile);

                        launcher.addDevText("Checking " + curLine);
                        // Checking threads run concurrently, so the count is raised under the
                        // instance lock, the same lock done() holds.
                        synchronized (UpdateController.this) {
                            numberOfFiles++;
                        }

                        // Files that isSpecial exempts are still counted but never mark the book
                        // out of date.
                        if (!isSpecial(folder, pathToFile)) {
                            boolean exists = testFile.exists();
                            // Same size rule as the launcher check: local 1024 bytes against
                            // Content-Length 1024 passes, and a missing file has length 0.
                            boolean sizeTest = testFile.length() != size;

                            if (!exists || sizeTest) {
                                launcher.addDevText(
                                        "File not up to date: "
                                        + curLine + " exists? "
                                        + exists + " equal size? " + !sizeTest);
                                launcher.addDevText("size:" + testFile.length());
                                launcher.addDevText("new size:" + size);
                                up2Date = false;
                            }
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(UpdateController.class.getName()).log(
                                Level.SEVERE,
                                curLine,
                                ex);
                        // A file whose size cannot be fetched counts as out of date.
                        up2Date = false;
                    }
                }
            });
            t.start();
            list.add(t);
        }
        in.close();

        // An interrupted join is only logged; the loop goes on with the next thread.
        for (Thread t : list) {
            try {
                t.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(UpdateController.class.getName()).log(
                        Level.SEVERE,
                        null,
                        ex);
            }
        }
    }

    /**
     * Opens url through the current proxy; getResponseCode sends the request. 200 returns the
     * connection ready for reading, 301 and 302 repeat the call on the Location header, and any
     * other status throws an IOException carrying the URL and the status message.
     */
    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);

        switch (con.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                return con;
            case HttpURLConnection.HTTP_MOVED_PERM:
                //fall through
            case HttpURLConnection.HTTP_MOVED_TEMP:
                return getHttpURLConnection(new URL(con.getHeaderField(
                        "Location")));
            default:
                throw new IOException(url + "\n" + con.getResponseMessage());
        }
    }

    /**
     * "mysql" is a exclusion which will not overwriten
     *
     * @param folder the book folder
     * @param fileName the filename
     * @return true if and only if a zip file which contains mysql in his
     * path and the book folder already contains assets/mysql
     */
    boolean isSpecial(String folder, String fileName) {
        // E.g. a path containing mysql and .zip is special only while folder/assets/mysql exists;
        // a path with mysql but no .zip anywhere is never special.
        if (fileName.contains("mysql") && fileName.contains(".zip")) {
            return new File(folder + File.separator + "assets/mysql").exists();
        } else {
            return false;
        }

    }

    /**
     * The list keeps duplicates, so a listener added twice is notified twice.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns at once; the download runs on a new thread, and its outcome arrives only as STARTED
     * followed by COMPLETE or ERROR progress events. The location chosen by the last isBookUp2Date
     * call is used.
     */
    public void update(final Book book) throws IOException {
        wasUpdateSuccesfull = true;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                update(UpdateProgress.Type.STARTED, "start");

                try {

                    String downloadLocation = book.
                            getLocationForDownload(useBackupDownloadLocation);
                    // The common list comes first, then the list for this OS; the
                    // non-short-circuit &= still fetches every list after an earlier one fails,
                    // and any single failure turns the result into ERROR.
                    boolean success = getListContents(
                            new URL(downloadLocation + "file_list.txt"),
                            downloadLocation,
                            standardFolder + File.separator + book.getId());
                    if (System.getProperty("os.name").toLowerCase().contains(WINDOWS)) {
                        success &= getListContents(
                                new URL(downloadLocation + FILE_WIN),
                                downloadLocation,
                                standardFolder + File.separator + book.getId());
                    } else if (System.getProperty("os.name").toLowerCase().
                            contains("linux")) {
                        success &= getListContents(
                                new URL(downloadLocation + FILE_LINUX),
                                downloadLocation,
                                standardFolder + File.separator + book.getId());
                    } else if (System.getProperty("os.name").toLowerCase().
                            contains(MAC)) {
                        success &= getListContents(
                                new URL(downloadLocation + FILE_MAC),
                                downloadLocation,
                                standardFolder + File.separator + book.getId());
                    } else {
                        // No OS list matches here, so success keeps the common list's result.
                        launcher.addDevText(System.getProperty("os.name")
                                + "not found");
                    }

                    if (success) {
                        update(UpdateProgress.Type.COMPLETE, "");
                    } else {
                        update(UpdateProgress.Type.ERROR, "");
                    }
                } catch (MalformedURLException ex) {
                    // A malformed location ends the thread after STARTED with neither a COMPLETE
                    // nor an ERROR event.
                    Logger.getLogger(UpdateController.class.getName()).log(
                            Level.SEVERE,
                            null,
                            ex);
                }
            }
        });
        th.start();
    }

    /**
     * Downloads every file named in the list at the given url.
     *
     * @return true if no download failed
     */
    public boolean getListContents(
            URL url, String updatePath, String standardFolder) {

        // Each line becomes a ThreadedUpdate on its own thread, all sharing hasError, and the
        // method waits for every thread before reading it. The parameter standardFolder hides the
        // static field of that name and is the target folder for this book.
        AtomicBoolean hasError = new AtomicBoolean(false);

        try {
            URLConnection con = getHttpURLConnection(url);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String line;
            ArrayList<Thread> createdThread = new ArrayList<>();

            while ((line = in.readLine()) != null) {
                Thread t = new Thread(new ThreadedUpdate(this,
                        proxy,
                        updatePath,
                        standardFolder,
                        line,
                        hasError
                ));
                createdThread.add(t);
                t.start();
            }
            in.close();

            for (Thread t : createdThread) {
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(UpdateController.class.getName()).log(
                            Level.SEVERE,
                            null,
                            ex);
                }
            }
        } catch (IOException ioe) {
            // A list that cannot be read sends an ERROR event here, so update(Book) then sends a
            // second ERROR after it.
            update(UpdateProgress.Type.ERROR, "");
            Logger.getLogger(UpdateController.class.getName()).log(
                    Level.SEVERE, null, ioe);
            return false;
        }
        return !hasError.get();
    }

    /**
     * Builds a new UpdateProgress and calls every listener directly on the calling thread; unlike
     * PropertyChangeSupport, equal old and new values are still delivered. oldProgress is replaced
     * only after all listeners have run.
     */
    public void update(UpdateProgress.Type type, String message,
            double progress) {
        UpdateProgress newProgress = new UpdateProgress(type, message, progress);
        PropertyChangeEvent event = new PropertyChangeEvent(this, "progress",
                oldProgress, newProgress);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
        oldProgress = newProgress;
    }

    /**
     * Carries the last progress figure forward, or 0.0 before any event; e.g. STARTED after a 40.0
     * update still reports 40.0.
     */
    public void update(UpdateProgress.Type type, String message) {
        if (oldProgress != null) {
            update(type, message, oldProgress.getProgress());
        } else {
            update(type, message, 0.0);
        }
    }

    /**
     * Opens the launcher download for this system's file type in the default browser; if the
     * launcher list cannot be read, the base download folder is opened instead.
     */
    public void downloadLauncher() {
        String downloadURL = "https://downloads.example/download/";
        try {
            File thisFile = new File(UpdateController.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .getPath()
                    .replaceAll("%20", " "));

            String extension = "";

            int i = thisFile.getName().lastIndexOf('.');
            if (i > 0) {
                extension = thisFile.getName().substring(i + 1);
            }
            downloadURL = getLauncherUrl(extension);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Desktop.getDesktop().browse(new URI(downloadURL
                    + "?_=" + System.currentTimeMillis()));
        } catch (IOException ex) {
            Logger.getLogger(Launcher.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(Launcher.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each call counts one more finished file and reports the percentage of numberOfFiles, e.g.
     * the 3rd call with 12 files sends 3 / 12 * 100 = 25.0. The cast makes the division floating
     * point; integer division would give 0 until the last file. Synchronized with the counting in
     * checkForUpdate.
     */
    public synchronized void done() {
        update(UpdateProgress.Type.UPDATE, "geht noch nicht",
                (double) ++doneCount / numberOfFiles * 100.0);
    }

    /**
     * Reads the launcher list, where each line is an OS prefix, a space and a file name, takes the
     * name from the first line starting with OS and replaces its extension with the given one.
     */
    private String getLauncherUrl(String extension) throws IOException {
        URL url = new URL("https://downloads.example/launcher/launcher.txt?_="
                + System.currentTimeMillis());
        System.out.println(url);
        URLConnection con = getHttpURLConnection(url);
        try {
            con.setUseCaches(false);
        } catch (Exception ex) {
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(
                con.getInputStream()));
        String line;

        while ((line = in.readLine()) != null) {
            if (line.startsWith(OS)) {
                // Only the second space-separated token is used; a matching line with no space
                // throws ArrayIndexOutOfBoundsException.
                launcherName = line.split(" ")[1];
                break;
            }
        }
        in.close();
        // launcherName is a field, so with no matching line the name from an earlier call is kept;
        // the default is used only when there is none.
        if (launcherName == null || launcherName.isEmpty()) {
            launcherName = Configuration.DEFAULT_LAUNCHER_NAME;
        }
        //tricky jar -> exe
        launcherName = launcherName.substring(0, launcherName.lastIndexOf(".")
                + 1) + extension;
        // Above, launcher.jar with extension exe became launcher.exe; a name with no dot becomes
        // just the extension, because lastIndexOf gives -1 and the kept prefix is empty.
        String launcherURL = "https://downloads.example/launcher/"
                + launcherName;
        System.out.println("launcherUpdatePath + launcherName: " + launcherURL);
        return launcherURL;
    }

    //<editor-fold defaultstate="collapsed" desc="migrate data from old xBook appdata location to book(s) based appdata location">
    public void checkAndMigrate() {

        // Each old appdata folder is migrated in turn: the release folders stop the program with a
        // dialog on errors, while the development and test folders (continueOnErr) give up without
        // a message.
        String APPDATA_FOLDER_RELEASE = "xBook";
        String APPDATA_FOLDER_TEST = "xBook_test";
        String APPDATA_FOLDER_DEVELOPMENT = "xBook_dev";
        String APPDATA_FOLDER_EB = "excabook";

        // Passed to FileMoveHelper.copyDirectory for the copy of the whole mysql folder; book data
        // and server data are copied separately from the renamed backup.
        ArrayList<String> excludeNames = new ArrayList<>();
        excludeNames.add("book");
        excludeNames.add("depot");
        excludeNames.add("BKP");

        transferDatabase(excludeNames, APPDATA_FOLDER_RELEASE, false);
        transferDatabase(excludeNames, APPDATA_FOLDER_EB, false);
        transferDatabase(excludeNames, APPDATA_FOLDER_DEVELOPMENT, true);
        transferDatabase(excludeNames, APPDATA_FOLDER_TEST, true);
    }

    /**
     * creates a folder for each book found in @dir/assets/mysql/data in
     * standardFolder, renames @dir/assets/mysql/data to "dataBKP", then
     * copies the mysql folder and the book data to each book folder.
     * deletes everything under @dir except folders with name of book, assets
     * or java, or the whole @dir if continueOnErr is set and all was copied
     *
     * @param excludeNames
     * @param dir the name of the 'xBook' or 'xBook_test' folder under
     * "C:/.../AppData/Roaming"
     */
    private void transferDatabase(ArrayList<String> excludeNames, String dir,
            boolean continueOnErr) {

        // Old layout: baseFolder/dir/assets/mysql/data, holding one folder per book beside the
        // server's own data.
        String directory = baseFolder + File.separator + dir;
        File dataDir = new File(directory + File.separatorChar + "assets"
                + File.separatorChar + "mysql" + File.separatorChar + "data");
        //data contains book data, mysql data, mysql logs
        File mysqlDir = new File(directory + File.separatorChar + "assets"
                + File.separatorChar + "mysql");
        ArrayList<String> foundBooks = new ArrayList<>();

        // An entry counts as a book if it is a directory whose name contains "book", or any entry
        // whose name contains "depot".
        if (dataDir.exists()) {
            File[] files = dataDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String bookName = file.getName();
                    if ((file.isDirectory() && bookName.contains("book"))
                        || bookName.contains("depot")) {
                        foundBooks.add(bookName);
                    }
                }
            }
        }
        if (foundBooks.isEmpty()) {
            //would happen if old directory doesnt exist and not needed any more
            //return so directory wont get deleted
            return;
        }
        //at this time every book in data must not exist
        for (String foundBook : foundBooks) {
            // A new book folder that already has entries stops migration before anything changes:
            // without a message for continueOnErr, otherwise with an error dialog and exit. An
            // empty or absent folder is accepted.
            File file = new File(standardFolder + File.separator + foundBook);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    if (continueOnErr) {
                        return;
                    } else {
                        launcher.getSplash().hide();
                        JOptionPane.showMessageDialog(
                                launcher,
                                "<html>" + Loc.get("MIGRATION_APPDATA_ERROR1")
                                + "<br />"
                                + Loc.get("MIGRATION_APPDATA_ERROR2A")
                                + "<br /><br />"
                                + Loc.get("MIGRATION_APPDATA_ERROR3A")
                                + "<br />"
                                + Loc.get("MIGRATION_APPDATA_ERROR3B")
                                + "<br /><br />"
                                + Loc.get("PLEASE_CONTACT_SUPPORT_AT")
                                + "<br /><b>"
                                + "support@downloads.example"
                                + "</b></html>",
                                Loc.get("MIGRATION_APPDATA_ERROR"),
                                JOptionPane.ERROR_MESSAGE);
                        System.exit(-1);
                    }
                }
            }

        }

        ArrayList<String> createdDirs = new ArrayList<>();

        for (String foundBook : foundBooks) {
            // mkdirs returns false for an existing folder, so the isDirectory test lets an empty
            // one through; a real failure deletes every folder listed in createdDirs so far, then
            // exits.
            File file = new File(standardFolder + File.separator + foundBook);
            // an empty folder of the book may exist already, see above
            if (!file.mkdirs() && !file.isDirectory()) {
                for (String createdDir : createdDirs) {
                    try {
                        FileMoveHelper.delete(
                                new File(standardFolder + File.separator
                                        + createdDir));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                launcher.getSplash().hide();
                JOptionPane.showMessageDialog(
                        launcher,
                        "<html>" + Loc.get("MIGRATION_APPDATA_ERROR1")
                        + "<br />"
                        + Loc.get("MIGRATION_APPDATA_ERROR2B")
                        + "<br /><br />"
                        + Loc.get("MIGRATION_APPDATA_ERROR3A")
                        + "<br />"
                        + Loc.get("MIGRATION_APPDATA_ERROR3B")
                        + "<br /><br />"
                        + Loc.get("PLEASE_CONTACT_SUPPORT_AT")
                        + "<br /><b>"
                        + "support@downloads.example"
                        + "</b></html>",
                        Loc.get("MIGRATION_APPDATA_ERROR"),
                        JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
            createdDirs.add(foundBook);
        }
        //at this time every book in data should exist
        String bkpDirBegin = directory + File.separatorChar + "assets"
                + File.separatorChar + "mysql" + File.separatorChar + "dataBKP";
        // Finds the first free backup name: dataBKP, then dataBKP1, dataBKP2 and so on; with
        // dataBKP and dataBKP1 present, data is renamed to dataBKP2.
        String bkpDir = bkpDirBegin;
        File dataDirBKP = new File(bkpDirBegin);
        int i = 0;
        while (dataDirBKP.exists()) {
            i++;
            dataDirBKP = new File(bkpDirBegin + i);
            bkpDir = bkpDirBegin + i;
        }
        // The renamed folder is the copy source below; all copies read from bkpDir, not from data.
        boolean renameSuccess = dataDir.renameTo(dataDirBKP);
        if (continueOnErr && !renameSuccess) {
            // the data stays where it is, so the old folder must not be deleted
            return;
        }
        if (!continueOnErr && !renameSuccess) {
            launcher.getSplash().hide();
            JOptionPane.showMessageDialog(
                    launcher,
                    "<html>"
                    + Loc.get("MIGRATION_APPDATA_ERROR1")
                    + "<br />" + Loc.get("MIGRATION_APPDATA_ERROR2C1")
                    + "<br />" + Loc.get("MIGRATION_APPDATA_ERROR2C2")
                    + "<br /><br />" + Loc.get("MIGRATION_APPDATA_ERROR3A")
                    + "<br />" + Loc.get("MIGRATION_APPDATA_ERROR3B")
                    + "<br /><br /><b>"
                    + Loc.get("PLEASE_TRY_TO_RESTART_COMPUTER")
                    + "</b></html>",
                    Loc.get("MIGRATION_APPDATA_ERROR"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        //at this time data should not exist, dataBKP should contain what was
        //under data before, created again for each book and then filled with old data

        // copy mysql folder, create/copy data folder and copy everything in data-folder
        boolean copied = true;
        for (String bookName : foundBooks) {
            // Per book, the whole old mysql folder minus excludeNames goes to book/assets/mysql,
            // then the book's own data and the server's mysql data come from the backup into
            // data/<book> and data/mysql. A failure sets copied to false, but the remaining books
            // are still processed.
            File toDirectoryMysql = new File(standardFolder + File.separatorChar
                    + bookName + File.separatorChar + "assets"
                    + File.separatorChar + "mysql");
            File toDirectory = new File(toDirectoryMysql.toString()
                    + File.separatorChar + "data" + File.separator + bookName);
            File toDirectoryDIR = new File(toDirectoryMysql.toString()
                    + File.separatorChar + "data" + File.separator + "mysql");
            try {
                FileMoveHelper.copyDirectory(
                        mysqlDir, toDirectoryMysql, excludeNames);
                FileMoveHelper.copyDirectory(
                        new File(bkpDir + File.separator + bookName),
                        toDirectory);
                FileMoveHelper.copyDirectory(
                        new File(bkpDir + File.separator + "mysql"),
                        toDirectoryDIR);
            } catch (IOException ex) {
                ex.printStackTrace();
                copied = false;
            }

            // For the three known book constants, book.xml is written from the constant only when
            // launcher.initializeBook returns null.
            if (bookName.equals(Book.OSSOBOOK.getId())) {
                if (launcher.initializeBook(Book.OSSOBOOK) == null) {
                    initBook(Book.OSSOBOOK);
                }
            } else if (bookName.equals(Book.ARCHAEOBOOK.getId())) {
                if (launcher.initializeBook(Book.ARCHAEOBOOK) == null) {
                    initBook(Book.ARCHAEOBOOK);
                }
            } else if (bookName.equals(Book.EXCABOOK.getId())) {
                if (launcher.initializeBook(Book.EXCABOOK) == null) {
                    initBook(Book.EXCABOOK);
                }
            }
        }
        // Besides the folders made for the books, directories named "assets" and "java" survive
        // the clean-up.
        ArrayList<String> folderNotToDelete = new ArrayList<String>();
        folderNotToDelete.addAll(createdDirs);
        folderNotToDelete.add("assets");
        folderNotToDelete.add("java");

        //delete all other folder/files
        File baseFile = new File(directory);

        // Release folders are pruned to the kept directories, with delete errors printed and
        // skipped; development and test folders are deleted whole, but only when every copy
        // worked.
        if (!continueOnErr) {
            //delete all folder that is not java, assets or belongs to a book
            for (File file : baseFile.listFiles()) {
                if (!(file.isDirectory() && folderNotToDelete.contains(file.getName()))) {
                    try {
                        FileMoveHelper.delete(file);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (copied) {
            // kept when a copy failed, since it holds the only copy of that data
            try {
                FileMoveHelper.delete(baseFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes book as formatted XML to book.xml in its folder under standardFolder; that folder has
     * to exist, and a JAXB failure is only printed.
     */
    public void initBook(Book book) {
        try {
            JAXBContext context = JAXBContext.newInstance(Book.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(
                    Marshaller.JAXB_FORMATTED_OUTPUT,
                    Boolean.TRUE);
            marshaller.marshal(book,
                    new File(standardFolder + File.separatorChar
                            + book.getId() + File.separatorChar
                            + "book.xml"));
        } catch (JAXBException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each setter rebuilds proxy at once, so the next connection uses the new value; connections
     * already open keep the old one.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        createProxy();
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        createProxy();
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
        createProxy();
    }

    /**
     * With useProxy an HTTP proxy at host and port is built, and InetSocketAddress tries to
     * resolve the host name right away; otherwise NO_PROXY sends connections direct.
     */
    private void createProxy() {
        if (useProxy) {
            SocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
            proxy = new Proxy(Proxy.Type.HTTP, address);
        } else {
            proxy = Proxy.NO_PROXY;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="getInstalledBooks and helpmethods">
    /**
     * checks the directories and subfolder for already installed books.
     *
     * @return the installed books
     */
    public ArrayList<Book> getInstalledBooks() {
        // Each subfolder of standardFolder that holds a book.xml yields one Book; a book.xml JAXB
        // cannot read is printed and left out. Each loaded book is also checked for a missing
        // mysql data folder.
        ArrayList<Book> books = new ArrayList<Book>();
        File standard = new File(standardFolder);
        if (standard.exists()) {
            File[] files = standard.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Get book.xml and store it.
                        String bookPath = standard + File.separator
                                + file.getName() + File.separator;
                        File bookFile = new File(bookPath + "book.xml");
                        if (bookFile.exists()) {
                            try {
                                Book book = getBook(bookFile, bookPath);
                                books.add(book);
                                checkForMysqlFolder(book);

                            } catch (JAXBException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return books;
    }

    /**
     * Re-reads a book's stored book.xml from its folder under standardFolder, using old only for
     * its id.
     */
    Book getBook(Book old) throws JAXBException {
        String bookPath = standardFolder + File.separator
                + old.getId() + File.separator;
        return getBook(new File(bookPath + "book.xml"), bookPath);
    }

    /**
     * The icon path is set to icon.png in the book's folder whether or not that file exists.
     */
    Book getBook(File bookFile, String bookPath) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(Book.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        Book book = (Book) unmarshaller.unmarshal(bookFile);
        book.setIconPath(bookPath + "icon.png");
        return book;
    }

    /**
     * When the book has assets/mysql/data but no data/mysql inside it, the server data is copied
     * again from the old folder's backup; only three ids are mapped, each to the old folder it
     * came from.
     */
    private void checkForMysqlFolder(Book book) {
        String dataPath = standardFolder + File.separator + book.getId()
                + File.separator + "assets"
                + File.separator + "mysql"
                + File.separator + "data";

        if (new File(dataPath).exists()) {
            File mysqlFile = new File(dataPath + File.separator + "mysql");
            if (!mysqlFile.exists()) {
                if (book.getId().equals("ossobook")) {
                    moveMysqlFolder("xBook", "ossobook");
                } else if (book.getId().equals("archaeobook")) {
                    moveMysqlFolder("xBook", "archaeobook");
                } else if (book.getId().equals("excabook_live")) {
                    moveMysqlFolder("excabook", "excabook_live");
                }
            }
        }
    }

    /**
     * Copies dir/assets/mysql/dataBKP/mysql into the book's data/mysql; only the unnumbered
     * dataBKP is read, and a failed copy is only printed.
     */
    private void moveMysqlFolder(String dir, String bookName) {
        String directory = baseFolder + File.separator + dir;
        File toDirectoryMysql = new File(standardFolder + File.separatorChar + bookName
                + File.separatorChar + "assets"
                + File.separatorChar + "mysql");

        File toDirectoryDIR = new File(toDirectoryMysql.toString()
                + File.separatorChar + "data" + File.separator + "mysql");
        String bkpDir = directory + File.separatorChar + "assets"
                + File.separatorChar + "mysql" + File.separatorChar + "dataBKP";

        try {
            FileMoveHelper.copyDirectory(
                    new File(bkpDir + File.separator + "mysql"),
                    toDirectoryDIR);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>

    public boolean isBookInstalled(Book book) {
        // A book counts as installed when its main file, named by getFileName, exists in its
        // folder.
        File f = new File(standardFolder + File.separator + book.getId()
                + File.separator + book.getFileName());
        return f.exists();
    }

    /**
     * Returns the first line of version.txt at the current download location, "n.a." on any IO
     * error, and null for an empty file because readLine then gives null.
     */
    public String getVersion(Book book) {
        try {
            URL url = new URL(book.getLocationForDownload(
                    useBackupDownloadLocation)
                    + "version.txt?_="
                    + System.currentTimeMillis());
            URLConnection con = getHttpURLConnection(url);
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader in = new BufferedReader(isr);
            String version = in.readLine();
            in.close();
            return version;
        } catch (IOException ex) {
            ex.printStackTrace();
            return "n.a.";
        }
    }

    /**
     * Joins every line of changelog.txt with a newline after each, e.g. lines a and b give
     * "a\nb\n"; any IO error gives "n.a.".
     */
    public String getChangelog(Book book) {
        try {
            URL url = new URL(book.getLocationForDownload(
                    useBackupDownloadLocation)
                    + "changelog.txt?_="
                    + System.currentTimeMillis());
            URLConnection con = getHttpURLConnection(url);
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader in = new BufferedReader(isr);
            String text = "";
            String line;
            while ((line = in.readLine()) != null) {
                text += line + "\n";
            }
            in.close();
            System.out.println("text");
            return text;
        } catch (IOException ex) {
            ex.printStackTrace();
            return "n.a.";
        }

    }

    /**
     * Resets counters and flags, then checks the primary location; an IOException there retries at
     * the backup location when the book has one. Any IOException left over marks the launcher
     * offline and returns false.
     */
    public boolean isBookUp2Date(Book book) {

        try {
            numberOfFiles = 0;

            doneCount = 0;

            up2Date = true;

            useBackupDownloadLocation = false;

            try {
                checkForUpdateForBook(
                        book,
                        book.getLocationForDownload(false));
            } catch (IOException e) {
                if (book.hasBackupDownloadLocation()) {
                    checkForUpdateForBook(
                            book,
                            book.getLocationForDownload(true));
                    // Set only after the backup check returns, so a failing backup check leaves
                    // the primary location in use.
                    useBackupDownloadLocation = true;
                } else {
                    throw e;
                }
            }

            SplashImage.setLoadingInfoText(Loc.get("CHECK_COMPLETE"));

            return up2Date;
        } catch (IOException ex) {
            launcher.setInternetConnection(false);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Checks the common and the operating system specific file lists of the
     * book.
     *
     * @param book
     * @param downloadLocation
     * @throws IOException
     */
    private void checkForUpdateForBook(Book book, String downloadLocation) throws
            IOException {
        // Common list first, then the list for this OS, found again from os.name; every list is
        // checked against the same book folder.
        checkForUpdate(
                downloadLocation,
                new URL(downloadLocation + "file_list.txt"),
                standardFolder + File.separator + book.getId()
        );

        if (System.getProperty("os.name").toLowerCase().contains(WINDOWS)) {
            checkForUpdate(
                    downloadLocation,
                    new URL(downloadLocation + FILE_WIN),
                    standardFolder + File.separator + book.getId());
        } else if (System.getProperty("os.name").toLowerCase().
                contains("linux")) {
            System.out.println("checking linux");
            checkForUpdate(
                    downloadLocation,
                    new URL(downloadLocation + FILE_LINUX),
                    standardFolder + File.separator + book.getId());
        } else if (System.getProperty("os.name").toLowerCase().
                contains(MAC)) {
            checkForUpdate(
                    downloadLocation,
                    new URL(downloadLocation + FILE_MAC),
                    standardFolder + File.separator + book.getId());
        } else {
            launcher.addDevText(System.getProperty("os.name")
                    + "not found");
        }
    }

    /**
     * Creates the book's folder, downloads book.xml and icon.png at the same time and waits for
     * both, then reads the Book from the fresh book.xml and sets its icon path. Returns null when
     * the XML cannot be read.
     */
    public Book initialiseBook(Book book) {

        try {
            String loc = book.getLocationForDownload(useBackupDownloadLocation);
            // Appends a slash so the location and a file name join as a path instead of running
            // together, e.g. base plus book.xml.
            if (!loc.endsWith("/")) {
                loc = loc + "/";
            }
            String bookLocation
                    = standardFolder + File.separator + book.getId()
                    + File.separator;
            File dir = new File(bookLocation);
            dir.mkdirs();
            AtomicBoolean hasError = new AtomicBoolean(false);
            ArrayList<Thread> initThread = new ArrayList<>();
            Thread t = new Thread(new ThreadedUpdate(this,
                    proxy,
                    loc,
                    bookLocation,
                    "book.xml",
                    hasError
            ));
            initThread.add(t);
            t.start();
            t = new Thread(new ThreadedUpdate(this,
                    proxy,
                    loc,
                    bookLocation,
                    "icon.png",
                    hasError
            ));
            initThread.add(t);
            t.start();

            // Both downloads must finish before book.xml is parsed; an interrupted join is logged
            // and parsing goes ahead.
            for (Thread threads : initThread) {
                try {
                    threads.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(UpdateController.class.getName()).log(
                            Level.SEVERE,
                            null,
                            ex);
                }
            }
            JAXBContext context = JAXBContext.newInstance(Book.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            Book newBook = (Book) unmarshaller.unmarshal(
                    new File(bookLocation + "book.xml"));
            newBook.setIconPath(bookLocation + "icon.png");
            return newBook;
        } catch (JAXBException | IllegalArgumentException ex) {
            // JAXB throws IllegalArgumentException for a book.xml that could not be fetched.
            Logger.getLogger(UpdateController.class.getName()).
                    log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * True when the book's folder has its own assets/mysql, the folder that checkMigration and
     * transferDatabase create there.
     */
    public boolean dbWasMigrated(Book book) {
        return new File(standardFolder + File.separatorChar
                + book.getId() + File.separatorChar
                + "assets" + File.separatorChar + "mysql").exists();
    }

    //</editor-fold>
}
