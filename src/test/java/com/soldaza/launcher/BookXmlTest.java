/*
 * Writes a book.xml into a book folder and checks what the Launcher's selected row shows: colour,
 * icon path and texts in the launcher language. It also checks the language fallbacks when the row
 * is retranslated, and that writing the book through the controller keeps its colour. The language
 * and book type are stored before the Launcher is built, because the row is chosen from them at
 * start.
 */
package com.soldaza.launcher;

import static com.soldaza.launcher.TestSupport.field;
import static org.junit.Assert.assertEquals;

import com.soldaza.launcher.gui.BookSelection;
import com.soldaza.launcher.gui.BookSelectionRow;
import com.soldaza.launcher.helper.Book;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;

import net.milafen.javacollection.swing.components.MultiLineTextLabel;

import org.junit.Before;
import org.junit.Test;

/**
 * An installed book's book.xml, read through JAXB and shown in its row.
 */
public class BookXmlTest {

    /**
     * English lacks an author and German lacks a short description, so each fallback direction has
     * one key that shows it.
     */
    private static final String BOOK_XML = "<book><id>findbook</id><displayName>FindBook</displayName>"
            + "<fileName>FindBook.jar</fileName><downloadLocation>http://books.example/books/findbook</downloadLocation>"
            + "<defaultLanguage>de</defaultLanguage><languages>de</languages><languages>en</languages>"
            + "<languageFiles>"
            + "<entry><key>en</key><value>"
            + "<entry><key>description</key><value>Records finds.</value></entry>"
            + "<entry><key>descriptionShort</key><value>Finds</value></entry></value></entry>"
            + "<entry><key>de</key><value>"
            + "<entry><key>description</key><value>Erfasst Funde.</value></entry>"
            + "<entry><key>author</key><value>Das Team</value></entry></value></entry>"
            + "</languageFiles><bookColor>#112233</bookColor></book>";

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
    }

    @Test
    public void rowShowsTheLauncherLanguageWithItsFallbacks() throws Exception {
        File bookFolder = new File(TestSupport.folder(), "findbook");
        bookFolder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(bookFolder, "book.xml"));
        out.write(BOOK_XML.getBytes(StandardCharsets.UTF_8));
        out.close();
        Launcher.configXBook.put(Launcher.LANGUAGE, "de");
        Launcher.configXBook.put(Launcher.BOOK_TYPE, "findbook");

        final Launcher launcher = new Launcher();
        BookSelection selection = field(launcher, "bookSelection");
        BookSelectionRow row = selection.getSelectedRow();
        Book book = row.getBook();
        assertEquals(new Color(0x11, 0x22, 0x33), book.getColorOfBook());
        // Both sides are compared as File paths so separators are normalised; the icon is expected
        // beside book.xml in the book folder.
        assertEquals(bookFolder + File.separator + "icon.png", new File(book.getIconPath()).getPath());

        MultiLineTextLabel description = field(row, "bookDescription");
        JLabel descriptionShort = field(row, "bookDescriptionShort");
        MultiLineTextLabel author = field(row, "authorName");
        assertEquals("Erfasst Funde.", description.getText());
        // German has no short description, so the English one is shown.
        assertEquals("Finds", descriptionShort.getText());
        assertEquals("Das Team", author.getText());

        // a sub-language falls back to its language, an unknown one to English, then to the
        // book's default language
        row.translate("de_AT");
        assertEquals("Erfasst Funde.", description.getText());
        row.translate("fr");
        // For "fr" the description comes from English. The author exists only in German, the
        // book's default language, so it stays German.
        assertEquals("Records finds.", description.getText());
        assertEquals("Das Team", author.getText());

        // the colour is written so that it reads back the same
        launcher.getController().initBook(book);
        // Reading the book back after initBook wrote it must yield the same colour, so a lossy
        // colour format would fail here.
        assertEquals(new Color(0x11, 0x22, 0x33), launcher.getController().getBook(book).getColorOfBook());
        launcher.dispose();
    }
}
