/*
 * Lays out folders of older installations, with a database shared under assets/mysql, then starts
 * a Launcher or calls checkMigration and checks where the files end up. setUp starts the server
 * and sets the dialog answers before any Launcher exists, because migration runs during
 * construction. TestSupport.messages then shows which errors were reported.
 */
package com.soldaza.launcher;

import static com.soldaza.launcher.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.localisation.Loc;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Moving the database of older installations into the folder of its book.
 */
public class MigrationTest {

    private Launcher launcher;

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
        TestSupport.startServer();
        TestSupport.answerDialogs();
    }

    @After
    public void tearDown() {
        launcher.dispose();
    }

    @Test
    public void startMovesTheOldSharedDatabaseIntoTheBookFolder() throws Exception {
        String old = TestSupport.folder();
        touch(old + "assets/mysql/bin/mysqld");
        touch(old + "assets/mysql/data/ossobook/bones.frm");
        touch(old + "assets/mysql/data/archaeobook/finds.frm");
        touch(old + "assets/mysql/data/mysql/user.frm");
        touch(old + "OssoBook.jar");
        // left empty by an earlier try
        new File(old + "archaeobook").mkdirs();

        launcher = new Launcher();

        String mysql = old + "ossobook/assets/mysql/";
        assertTrue(new File(mysql + "bin/mysqld").isFile());
        assertTrue(new File(mysql + "data/ossobook/bones.frm").isFile());
        assertTrue(new File(mysql + "data/mysql/user.frm").isFile());
        // Each book's database folder gets the server binaries, the mysql system database and its
        // own data, but no backup folder.
        assertFalse(new File(mysql + "dataBKP").exists());
        assertTrue(new File(old + "archaeobook/assets/mysql/data/archaeobook/finds.frm").isFile());
        assertTrue(new File(old + "archaeobook/assets/mysql/data/mysql/user.frm").isFile());
        // The old data folder is kept as dataBKP, so the source survives the copy.
        assertTrue(new File(old + "assets/mysql/dataBKP/ossobook/bones.frm").isFile());
        assertFalse(new File(old + "OssoBook.jar").exists());
        assertTrue(TestSupport.messages.toString(), TestSupport.messages.isEmpty());
        // One book per database found is installed and listed, even though an empty folder for the
        // second book already existed.
        assertEquals(2, launcher.getController().getInstalledBooks().size());
        assertEquals(2, listedBooks());
    }

    @Test
    public void aServerThatCannotBeReachedStillListsTheMovedBooks() throws Exception {
        String old = TestSupport.folder();
        touch(old + "assets/mysql/data/ossobook/bones.frm");
        touch(old + "assets/mysql/data/archaeobook/finds.frm");
        // Binding to port 0 and closing at once yields a port with nothing listening. Saved as the
        // proxy port, it makes the network calls fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Launcher.configXBook.putInt(Launcher.PROXY_PORT, closed.getLocalPort());

        launcher = new Launcher();

        // Each failure is one HTML message with the book name in bold, yet the moved data and both
        // list entries remain.
        assertTrue(TestSupport.messages.contains("<html>" + Loc.get("ERROR_INITIALISING_THE_BOOK", "<b>OssoBook</b>") + "</html>"));
        assertTrue(TestSupport.messages.contains("<html>" + Loc.get("ERROR_INITIALISING_THE_BOOK", "<b>ArchaeoBook</b>") + "</html>"));
        assertTrue(new File(old + "archaeobook/assets/mysql/data/archaeobook/finds.frm").isFile());
        assertEquals(2, listedBooks());
    }

    @Test
    public void aDevFolderWhoseDataCannotAllBeCopiedIsKept() throws Exception {
        File dev = new File(new File(TestSupport.folder()).getParentFile(), "xBook_dev");
        // holds no mysql database to copy
        touch(dev + "/assets/mysql/data/ossobook/bones.frm");

        launcher = new Launcher();

        assertTrue(new File(TestSupport.folder() + "ossobook/assets/mysql/data/ossobook/bones.frm").isFile());
        // The data is still copied into the book folder, and the dev folder's data is renamed to
        // dataBKP instead of being deleted.
        assertTrue(new File(dev, "assets/mysql/dataBKP/ossobook/bones.frm").isFile());
    }

    @Test
    public void installMovesTheDatabaseOfAChosenFolder() throws Exception {
        launcher = new Launcher();
        File chosen = new File(TestSupport.folder()).getParentFile();
        // With no database in the chosen folder, checkMigration returns false.
        assertFalse(launcher.getController().checkMigration(chosen, Book.OSSOBOOK));

        touch(chosen + "/assets/mysql/data/ossobook/bones.frm");
        // Set to true first, so the assertion below shows that migrating resets it.
        Launcher.configXBook.putBoolean(Launcher.FIRST_DB_UPDATE_DONE, true);
        assertTrue(launcher.getController().checkMigration(chosen, Book.OSSOBOOK));
        assertTrue(new File(TestSupport.folder() + "ossobook/assets/mysql/data/ossobook/bones.frm").isFile());
        // Unlike the migration at start, the chosen folder's assets/mysql is moved away entirely,
        // with no backup left there.
        assertFalse(new File(chosen, "assets/mysql").exists());
        assertFalse(Launcher.configXBook.getBoolean(Launcher.FIRST_DB_UPDATE_DONE, true));
        assertTrue(launcher.getController().dbWasMigrated(Book.OSSOBOOK));
    }

    private int listedBooks() throws Exception {
        return ((List<?>) field(field(launcher, "bookSelection"), "allBooks")).size();
    }

    private static void touch(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so a path made twice fails here.
        assertTrue(file.createNewFile());
    }
}
