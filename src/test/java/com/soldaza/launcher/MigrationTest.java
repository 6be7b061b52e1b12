package com.soldaza.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldaza.launcher.helper.Book;

import java.io.File;
import java.io.IOException;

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
        touch(old + "assets/mysql/data/mysql/user.frm");
        touch(old + "OssoBook.jar");

        launcher = new Launcher();

        String mysql = old + "ossobook/assets/mysql/";
        assertTrue(new File(mysql + "bin/mysqld").isFile());
        assertTrue(new File(mysql + "data/ossobook/bones.frm").isFile());
        assertTrue(new File(mysql + "data/mysql/user.frm").isFile());
        assertFalse(new File(mysql + "dataBKP").exists());
        assertTrue(new File(old + "assets/mysql/dataBKP/ossobook/bones.frm").isFile());
        assertFalse(new File(old + "OssoBook.jar").exists());
        assertEquals("ossobook", launcher.getController().getInstalledBooks().get(0).getId());
    }

    @Test
    public void installMovesTheDatabaseOfAChosenFolder() throws Exception {
        launcher = new Launcher();
        File chosen = new File(TestSupport.folder()).getParentFile();
        assertFalse(launcher.getController().checkMigration(chosen, Book.OSSOBOOK));

        touch(chosen + "/assets/mysql/data/ossobook/bones.frm");
        Launcher.configXBook.putBoolean(Launcher.FIRST_DB_UPDATE_DONE, true);
        assertTrue(launcher.getController().checkMigration(chosen, Book.OSSOBOOK));
        assertTrue(new File(TestSupport.folder() + "ossobook/assets/mysql/data/ossobook/bones.frm").isFile());
        assertFalse(new File(chosen, "assets/mysql").exists());
        assertFalse(Launcher.configXBook.getBoolean(Launcher.FIRST_DB_UPDATE_DONE, true));
        assertTrue(launcher.getController().dbWasMigrated(Book.OSSOBOOK));
    }

    private static void touch(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }
}
