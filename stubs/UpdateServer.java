/*
 * Stand-in for the update server (downloads.example and books.example), which cannot be reached
 * here. A small HTTP proxy on loopback: the launcher's Proxy setting points at it, and it serves
 * the file <root>/<path> for every request, whichever host it names, so each book is found at
 * every address the launcher names for it. It answers plain requests and those inside a CONNECT
 * tunnel, where it speaks TLS itself with a self-signed certificate made with keytool.
 *
 * Start from the project folder: java stubs/UpdateServer.java [port]
 * It serves target/update-server, made from stubs/files with the built book jars, zips and the
 * launcher copy, and seeds the preferences root target/stub-prefs with the proxy setting.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.tools.ToolProvider;

public class UpdateServer {

    public static final String STORE_PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File target = new File("target").getAbsoluteFile();
        File root = prepare(new File("stubs/files"), new File(target, "update-server"));
        File keyStore = createKeyStore(target);

        System.setProperty("java.util.prefs.userRoot", new File(target, "stub-prefs").getPath());
        Preferences prefs = Preferences.userRoot().node("xbook");
        prefs.putBoolean("useproxy", true);
        prefs.put("proxyhost", "127.0.0.1");
        prefs.putInt("proxyport", port);
        prefs.flush();

        serve(port, root, keyStore);
        System.out.println("Serving " + root + " on 127.0.0.1:" + port);
        System.out.println("JAVA_TOOL_OPTIONS=\"-Djavax.net.ssl.trustStore=" + keyStore
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + "\"");
    }

    /**
     * Copies the server's plain files to the served folder and builds what they name: the jar of
     * each book.xml, the zips of the file lists, the Java downloads and the launcher copy.
     */
    public static File prepare(File source, File root) throws Exception {
        copy(source, root);
        File download = new File(root, "download");
        download.mkdirs();
        for (String java : new String[]{"Java", "Java64"}) {
            zip(new File(download, java + ".zip"), java + "/", java + "/bin/", java + "/release");
        }
        File launcher = new File("target/xBook-Launcher.jar");
        if (launcher.isFile()) {
            copy(launcher, new File(root, "launcher/xBook-Launcher.jar"));
        }
        buildBooks(root);
        return root;
    }

    private static void buildBooks(File dir) throws Exception {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                buildBooks(child);
            }
        }
        File bookXml = new File(dir, "book.xml");
        if (!bookXml.isFile()) {
            return;
        }
        Matcher fileName = Pattern.compile("<fileName>(.*?)</fileName>").matcher(read(bookXml));
        if (fileName.find()) {
            bookJar(new File(dir, fileName.group(1)));
        }
        for (File child : children) {
            if (child.getName().startsWith("file_list")) {
                for (String line : read(child).split("\r?\n")) {
                    File file = new File(dir, line);
                    if (line.endsWith("documents.zip")) {
                        zip(file, "manual.txt", "guides/", "guides/start.txt");
                    } else if (line.endsWith("mysql.zip")) {
                        zip(file, "bin/", "bin/mysqld", "share/errmsg.txt");
                    }
                }
            }
        }
    }

    /**
     * The stand-in book program, compiled from stubs/BookProgram.java into a runnable jar.
     */
    private static void bookJar(File jar) throws IOException {
        File classes = new File("target/book-program");
        File classFile = new File(classes, "stubs/BookProgram.class");
        if (!classFile.isFile()) {
            int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "--release", "8", "-d", classes.getPath(), "stubs/BookProgram.java");
            if (result != 0) {
                throw new IOException("stubs/BookProgram.java does not compile");
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "stubs.BookProgram");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        out.putNextEntry(new ZipEntry("stubs/BookProgram.class"));
        out.write(Files.readAllBytes(classFile.toPath()));
        out.close();
    }

    /**
     * A zip with the given entries; names ending with "/" are folders, files hold their own name.
     */
    private static void zip(File file, String... names) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                out.write(("stand-in " + name + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        out.close();
    }

    /**
     * A PKCS12 key store with a self-signed certificate for the server's hosts. The launcher
     * trusts it when it is given as its trust store.
     */
    public static File createKeyStore(File folder) throws Exception {
        File keyStore = new File(folder, "update-server.p12").getAbsoluteFile();
        if (!keyStore.isFile()) {
            folder.mkdirs();
            Process keytool = new ProcessBuilder(
                    System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "update-server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=downloads.example",
                    "-ext", "SAN=dns:downloads.example,dns:books.example",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return keyStore;
    }

    /**
     * Starts serving on a thread of its own and returns the socket; port 0 takes a free port.
     */
    public static ServerSocket serve(int port, final File root, File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        store.load(in, STORE_PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        final SSLSocketFactory tls = context.getSocketFactory();

        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket, root, tls);
                            }
                        }).start();
                    } catch (IOException ex) {
                        // closed
                    }
                }
            }
        }).start();
        return server;
    }

    private static void handle(Socket socket, File root, SSLSocketFactory tls) {
        try {
            String[] request = readHead(socket.getInputStream());
            if (request[0].equals("CONNECT")) {
                String host = request[1].split(":")[0];
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                String[] inner = readHead(ssl.getInputStream());
                respond(ssl.getOutputStream(), new File(root, new URI(inner[1]).getPath()));
                ssl.close();
            } else {
                URI uri = new URI(request[1]);
                respond(socket.getOutputStream(), new File(root, uri.getPath()));
            }
        } catch (Exception ex) {
            // the client went away, for example after reading only the headers
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    /**
     * Reads the request line and headers; returns the request line's parts.
     */
    private static String[] readHead(InputStream in) throws IOException {
        String requestLine = readLine(in);
        while (!readLine(in).isEmpty()) {
            // headers are not needed
        }
        return requestLine.split(" ");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, File file) throws IOException {
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                    + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
        } else {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
        }
        out.flush();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            for (File child : source.listFiles()) {
                copy(child, new File(target, child.getName()));
            }
        } else {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
