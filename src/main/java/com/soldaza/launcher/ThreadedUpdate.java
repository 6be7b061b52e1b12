/*
 * Checks one remote file against its local copy, downloads it when the sizes differ, then unpacks
 * certain archives in place. Each instance handles one relative path (line). run calls setup,
 * which asks the server for the file's length and creates the local folders. setup then calls the
 * static doUpdate, which uses transferFile to stream the file through a .part file with retries
 * and then extracts documents, mysql or Java archives. Failures set the AtomicBoolean handed in by
 * the creator, and the static launcher must be assigned before any instance runs, because setup
 * calls it without a check.
 */
package com.soldaza.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ThreadedUpdate implements Runnable {

    /**
     * Maximum number of attempts in transferFile: tries numbered 0, 1 and 2 run, and a call with
     * tryNumber 3 returns false at once.
     */
    private static final int RETRY_COUNT = 3;

    UpdateController controller;
    String standardFolder;
    String line;
    /**
     * Passed in by the creator and shared with it; this class only ever sets it to true, on a
     * failed check or download, and never resets it.
     */
    private AtomicBoolean hasError;
    String updatePath;
    Proxy proxy;

    /**
     * Shared by all instances and by the static helpers for status and dev output; setup and the
     * progress update in transferFile call it without a null check, while the end of transferFile
     * checks for null.
     */
    public static Launcher launcher;

    /**
     * Read and lower-cased once at class load, so the platform tests in doUpdate are plain
     * substring checks such as "linux" or "mac".
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public ThreadedUpdate(UpdateController controller, Proxy proxy, String updatePath, String standardFolder, String line, AtomicBoolean hasError) {
        this.controller = controller;
        this.proxy = proxy;
        // The separator is appended here so that pathToFile in setup is a plain concatenation of
        // folder and relative line.
        this.standardFolder = standardFolder + File.separator;
        this.updatePath = updatePath;
        this.line = line;
        this.hasError = hasError;
    }

    /**
     * The FileNotFoundException clause must come before the IOException one because it is a
     * subclass: a missing file is logged and flagged at once, any other IOException gets exactly
     * one more call to setup, and only a second failure is logged and flagged.
     */
    public void run() {

        try {

            this.setup();

        } catch (FileNotFoundException ex) {

            Logger.getLogger(ThreadedUpdate.class.getName()).log(Level.SEVERE, this.updatePath + this.line, ex);
            this.hasError.set(true);

        } catch (IOException ex) {

            try {
                this.setup();
            } catch (IOException ex2) {

                Logger.getLogger(ThreadedUpdate.class.getName()).log(Level.SEVERE, this.updatePath + this.line, ex2);
                this.hasError.set(true);
            }

        } catch (Throwable t) {

            Logger.getLogger(ThreadedUpdate.class.getName()).log(Level.SEVERE, this.updatePath + this.line, t);
            this.hasError.set(true);
        }

    }

    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {

        return getHttpURLConnection(url, this.proxy);
    }

    /**
     * getResponseCode performs the request; 301 and 302 recurse on the Location header with the
     * same proxy, and any status other than 200 becomes an IOException carrying the server's
     * response message.
     */
    private static HttpURLConnection getHttpURLConnection(URL url, Proxy proxy) throws IOException {

        final HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);

        switch (con.getResponseCode()) {

            case HttpURLConnection.HTTP_OK:
                return con;

            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                return getHttpURLConnection(new URL(con.getHeaderField("Location")), proxy);

            default:
                throw new IOException(con.getResponseMessage());
        }
    }

    private void setup() throws IOException, MalformedURLException {

        String pathToFile = this.standardFolder + this.line;

        launcher.addDevText("Cchecking: " + line);

        // The current time as a query parameter gives every request a distinct URL, so caches on
        // the way do not answer with an old copy; transferFile strips the query again when it
        // reports the file name.
        URL fileUrl = new URL(this.updatePath + this.line + "?_=" + System.currentTimeMillis());
        HttpURLConnection filecon = this.getHttpURLConnection(fileUrl);
        int size = filecon.getContentLength();
        // -1 means the server sent no Content-Length; throwing IOException here makes run call
        // setup once more.
        if (size == -1) {

            throw new IOException("File size is null. " + line);
        }
        filecon.disconnect();
        File testFile = new File(pathToFile);
        String build = "";

        // Walks the path prefix by prefix and creates each prefix without a dot, one level at a
        // time; e.g. xbook/books/a.jar creates xbook, then xbook/books, and skips
        // xbook/books/a.jar because of its dot, as it would any folder name with a dot.
        for (String dirtest : pathToFile.split("/")) {

            build = build + dirtest;

            if (!build.contains(".")) {

                File dirfile = new File(build);

                if (!dirfile.exists()) {
                    dirfile.mkdir();
                }
            }
            build = build + "/";
        }

        // A missing local file has length 0 and so counts as a mismatch; the download is skipped
        // for an already unpacked mysql archive or an equal size, and a false result from doUpdate
        // sets the flag without throwing.
        if (!this.isSpecial(pathToFile) && testFile.length() != size && !this.doUpdate(pathToFile, fileUrl, this.proxy, size)) {

            this.hasError.set(true);
        }

        launcher.addDevText("Done. " + line);
        // Also reached when doUpdate returned false; only an exception thrown above skips this
        // call.
        this.controller.done();
    }

    /**
     * True only for a mysql zip whose folder assets/mysql already exists under the standard
     * folder, so that archive is neither downloaded nor extracted again.
     */
    boolean isSpecial(String fileName) {

        if (fileName.contains("mysql") && fileName.contains(".zip")) {

            return new File(this.standardFolder + "assets/mysql").exists();
        }

        return false;
    }

    public static boolean doUpdate(String pathToFile, URL fileUrl, Proxy proxy, int size) throws IOException {

        return ThreadedUpdate.doUpdate(pathToFile, fileUrl, proxy, size, false);
    }

    /**
     * updateStatus turns on percentage updates to the launcher during the transfer; extraction
     * runs only after a successful transfer, and true is returned even when no extraction branch
     * applies.
     */
    public static boolean doUpdate(String pathToFile, URL fileUrl, Proxy proxy, int size, boolean updateStatus) throws IOException {

        boolean transferred = ThreadedUpdate.transferFile(pathToFile, fileUrl, proxy, size, updateStatus, 0);

        if (!transferred) {

            return false;
        }

        String strPathFile = null;

        // documents.zip is unpacked into a documents folder beside it, overwriting existing files;
        // e.g. xbook/books/documents.zip gives pathDoc xbook/books/ and target
        // xbook/books/documents/.
        if (pathToFile.endsWith("documents.zip")) {

            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(pathToFile));

            String pathDoc = pathToFile.split("documents.zip")[0];
            File docDir = new File(pathDoc + "documents");

            if (!docDir.exists()) {
                docDir.mkdir();
            }
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {

                // Throws IOException, ending the extraction, when the entry name resolves outside
                // the documents folder; the returned File is not needed here.
                ThreadedUpdate.resolveEntry(pathDoc + "documents/", entry.getName());
                String outFilename = pathDoc + "documents/" + entry.getName();
                if (entry.isDirectory()) {
                    new File(outFilename).mkdirs();
                    continue;
                }
                new File(outFilename).getParentFile().mkdirs();

                OutputStream out = new BufferedOutputStream(new FileOutputStream(outFilename));
                byte[] buf = new byte[1024];
                int len;
                while ((len = zipIn.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
            }
            zipIn.close();

        }

        // Independent of the documents block above, while the Java branch and the fallback below
        // are alternatives to this one.
        if (pathToFile.contains("mysql") && pathToFile.endsWith(".zip")) {

            String[] pathParts = pathToFile.split("/");
            String filename = pathParts[pathParts.length - 1];
            ZipFile zipfile = new ZipFile(pathToFile);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();

            // split takes a regex, so the dots in filename match any character; for
            // xbook/assets/mysql.zip the kept part is still xbook/assets/, making the target
            // xbook/assets/mysql.
            String pathDoc = pathToFile.split(filename)[0];
            File docDir = new File(pathDoc + "mysql");

            // An existing mysql folder means the archive was unpacked before; it is left untouched
            // and the transfer still counts as success.
            if (docDir.exists()) {
                zipfile.close();
                return true;
            }

            docDir.mkdir();
            ZipEntry entry;

            while (entries.hasMoreElements()) {

                entry = entries.nextElement();
                ThreadedUpdate.resolveEntry(pathDoc + "mysql/", entry.getName());
                launcher.addDevText("MKDIR: " + pathDoc + "mysql/" + entry.getName());
                new File(pathDoc + "mysql/" + entry.getName()).getParentFile().mkdirs();

                if (!entry.isDirectory()) {

                    InputStream entryIn = zipfile.getInputStream(entry);
                    strPathFile = pathDoc + "mysql/" + entry.getName();
                    // Each entry is written to a .part file and renamed only after it is fully
                    // copied, so an interrupted extraction leaves no truncated file under the real
                    // name.
                    File pathFilePart = new File(strPathFile + ".part");
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(pathFilePart));
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = entryIn.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    entryIn.close();
                    out.close();
                    pathFilePart.renameTo(new File(strPathFile));

                    // MySQL binaries need the executable flag on Linux and macOS
                    if (ThreadedUpdate.OS.contains("linux") || ThreadedUpdate.OS.contains("mac")) {

                        // Only files inside a mysql/bin/ folder get the executable bit, and
                        // lower-casing lets the check match regardless of case.
                        if (strPathFile.toLowerCase().contains("/mysql/bin/")) {

                            File pathFileExc = new File(strPathFile);
                            pathFileExc.setExecutable(true);
                        }
                    }
                }

            }

            zipfile.close();

        } else if (pathToFile.endsWith("Java.zip") || pathToFile.endsWith("Java64.zip")) {
            System.out.println("java");

            ZipFile zipfile = new ZipFile(pathToFile);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();

            // The suffix to cut depends on the archive, since a path ending in Java64.zip does not
            // end in Java.zip; pathDoc is the folder holding the archive, and entries are unpacked
            // straight into it.
            String end = "Java.zip";

            if (pathToFile.endsWith("Java64.zip")) {
                end = "Java64.zip";
            }

            String pathDoc = pathToFile.split(end)[0];
            File docDir = new File(pathDoc);

            if (!docDir.exists()) {
                docDir.mkdir();
            }
            ZipEntry entry;

            while (entries.hasMoreElements()) {

                entry = entries.nextElement();
                ThreadedUpdate.resolveEntry(pathDoc, entry.getName());

                if (!entry.isDirectory()) {

                    new File(pathDoc + entry.getName()).getParentFile().mkdirs();
                    InputStream entryIn = zipfile.getInputStream(entry);
                    File entryFilePart = new File(pathDoc + entry.getName() + ".part");
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(entryFilePart));
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = entryIn.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    entryIn.close();
                    out.close();
                    System.out.println(entryFilePart + " rename to " + pathDoc + entry.getName());
                    entryFilePart.renameTo(new File(pathDoc + entry.getName()));

                } else {
                    // Directory entries get a single mkdir, while file entries above create all
                    // their missing parent folders themselves.
                    new File(pathDoc + entry.getName()).mkdir();
                }
            }
            zipfile.close();

        } else {
            System.out.println("no special");
        }

        return true;

    }

    /**
     * Resolves an archive entry name against the given folder and makes sure
     * the result lies inside that folder.
     */
    private static File resolveEntry(String baseDir, String entryName) throws IOException {

        // Both paths are canonicalised so ".." segments and symbolic links are resolved before the
        // prefix test; e.g. entry ../x.txt under base a/mysql/ resolves to a/x.txt, which is
        // outside a/mysql and throws, and Path.startsWith compares whole names, so a/mysql2 also
        // fails.
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(baseDir + entryName).getCanonicalFile();

        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Archive entry outside of target folder: " + entryName);
        }
        return target;
    }

    /**
     * Transfer a file from the given url and line (file name) with given size
     * via proxy.
     */
    private static boolean transferFile(String line, URL fileUrl, Proxy proxy, int size, boolean updateStatus, int tryNumber) throws FileNotFoundException, IOException {

        // The recursion depth counts the attempts; once RETRY_COUNT is reached the method returns
        // false instead of throwing.
        if (tryNumber >= RETRY_COUNT) {

            return false;
        }

        System.out.println("Writing " + line);

        // Data lands in line.part first, and the real file is replaced only after the whole stream
        // has been read.
        File file = new File(line + ".part");

        if (line.contains("/")) {

            int end = line.lastIndexOf("/");
            String directory = line.substring(0, end);

            File directoryFile = new File(directory);

            if (!directoryFile.exists()) {
                directoryFile.mkdirs();
            }
        }
        FileOutputStream fos = new FileOutputStream(file);
        Date date = new Date();
        byte data[] = new byte[1024];
        long total = 0;
        int ct;

        // The connection follows redirects as in setup; a SocketException while reading restarts
        // the whole transfer from byte zero, while any other IOException propagates to the caller.
        try (BufferedInputStream in = new BufferedInputStream(ThreadedUpdate.getHttpURLConnection(fileUrl, proxy).getInputStream())) {

            while ((ct = in.read(data, 0, data.length)) != -1) {

                fos.write(data, 0, ct);
                total += ct;

                if (updateStatus) {

                    // Percentage of the expected size; e.g. 512 of 2048 bytes gives 25.
                    launcher.updateDownloadStatus((int) (total * 100 / size));
                }
            }

        } catch (SocketException ex) {

            ex.printStackTrace();
            fos.close();

            System.out.println("error: " + fileUrl);
            return ThreadedUpdate.transferFile(line, fileUrl, proxy, size, updateStatus, tryNumber + 1);
        } finally {
            fos.close();
        }

        // The old file is deleted first because renameTo does not replace an existing target on
        // every platform.
        File old = new File(line);

        if (old.exists()) {
            old.delete();
        }

        System.out.println(" Rename to " + line + file.renameTo(old));
        File check = new File(line);

        // A length other than the Content-Length read in setup, including one left by a failed
        // rename, counts as a broken transfer and starts another attempt.
        if (check.length() != size) {

            System.out.println("error: " + fileUrl);
            return ThreadedUpdate.transferFile(line, fileUrl, proxy, size, updateStatus, tryNumber + 1);
        }

        System.out.println(file.getName() + " DONE");

        String[] splittedFileName = fileUrl.getFile().split("/");
        if (ThreadedUpdate.launcher != null) {

            // getFile returns path and query, so the last path segment is cut at "?"; e.g.
            // /download/books/a.jar?_=123 yields a.jar.
            ThreadedUpdate.launcher.currentFile = splittedFileName[splittedFileName.length - 1].split("\\?")[0];
            ThreadedUpdate.launcher.currentStatus = Launcher.Status.INSTALLED_FILE;
            ThreadedUpdate.launcher.updateStatus();
            ThreadedUpdate.launcher.updateRunInformation();
        }

        return true;
    }
}
