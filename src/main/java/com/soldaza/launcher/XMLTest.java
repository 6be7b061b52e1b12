/*
 * Manual checks of folder renaming and of JAXB round trips for book metadata. main only renames
 * the folder C:/xBook to C:/xBook1 and prints whether that worked. testSaving fills a Book and
 * writes it to ob.xml, and testLoading reads ob.xml back and prints its colours and languages, so
 * saving must run first for loading to find the file. ColorAdapter stores colours as hex strings,
 * and TestClass is a small JAXB root class that uses it.
 */
package com.soldaza.launcher;

import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.helper.XMLHashMap;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class XMLTest {
    public static void main(String[] args) {
        // renameTo reports failure by returning false rather than throwing, so its result is
        // printed.
        File file = new File("C:/xBook");
        File dest = new File("C:/xBook1");
        System.out.println(file.renameTo(dest));
    }

    /**
     * Sets the caller's AtomicBoolean to true; the caller sees the change because the object
     * itself is shared, not copied.
     */
    private static void boolTest(AtomicBoolean test) {
        test.set(true);
    }

    private static void testLoading() {
        try {
            JAXBContext context = JAXBContext.newInstance(Book.class);


            Unmarshaller unmarshaller = context.createUnmarshaller();


            // Reads ob.xml relative to the working directory, the same file testSaving writes.
            Book test = (Book) unmarshaller.unmarshal(new File("ob.xml"));
            System.out.println(test.getColorOfBook());
            System.out.println(test.getSidebarBackgroundColorOfBook());
            for (String s :
                    test.getLanguages()) {
                System.out.println(s);
            }

        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    private static void testSaving() {
        Book test = new Book();
        test.setFileName("OssoBook.jar");
        test.setAuthor("Toller Author");
        test.setBookColor(Color.RED);
        test.setDefaultLanguage("de");
        test.setDisplayName("OssoBook");
        test.setDownloadLocation("http://updates.example/ossobook");
        test.setId("ossobook");
        test.setLanguages(new String[]{"de", "en", "fr", "es"});
        // Each language maps to an XMLHashMap built from a plain map of texts, here two keys each
        // for de and en.
        HashMap<String, XMLHashMap> languageFiles = new HashMap<>();
        HashMap<String, String> de = new HashMap<>();
        de.put("hello", "hallo");
        de.put("by", "servus");
        languageFiles.put("de", new XMLHashMap(de));
        HashMap<String, String> en = new HashMap<>();
        en.put("hello", "hello");
        en.put("by", "by");
        languageFiles.put("en", new XMLHashMap(en));
        test.setLanguageFiles(languageFiles);
        test.setSidebarBackgroundColor(Color.CYAN);

        try {
            JAXBContext context = JAXBContext.newInstance(Book.class);

            Marshaller marshaller = context.createMarshaller();
            // Formatted output makes the written XML indented and broken into lines.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            marshaller.marshal(test, new File("ob.xml"));
        } catch (JAXBException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets JAXB store a Color as a single string in XML instead of as a bean.
     */
    public static class ColorAdapter extends XmlAdapter<String, Color> {
        @Override
		public Color unmarshal(String s) {
            return Color.decode(s);
        }

        @Override
		public String marshal(Color c) {
            // Masks away alpha and prints six lower-case hex digits; e.g. Color.RED has RGB
            // 0xFFFF0000, which gives #ff0000, and Color.decode reads it back as an opaque colour,
            // so alpha is lost in the round trip.
            return String.format("#%06x", c.getRGB() & 0xFFFFFF);
        }
    }

    @XmlRootElement
    public static class TestClass {
        private String bookName;
        private String fileName;
        private HashMap<String, XMLHashMap> languageFiles = new HashMap<>();
        /**
         * The adapter converts this field on its way into and out of XML.
         */
        @XmlJavaTypeAdapter(ColorAdapter.class)
        @XmlElement
        private Color color;

        public HashMap<String, XMLHashMap> getLanguageFiles() {
            System.out.println("getLanguageFilesHashed");
            return languageFiles;
        }

        public void setLanguageFiles(HashMap<String, XMLHashMap> languageFiles) {
            System.out.println("setLanguageFiles();");
            this.languageFiles = languageFiles;
        }

        /**
         * Flattens each language's XMLHashMap entries into a plain map of key to text; a key
         * repeated within one language keeps its last value, and an empty languageFiles gives an
         * empty result.
         */
        public HashMap<String, HashMap<String, String>> toHashMap() {
            HashMap<String, HashMap<String, String>> returnList = new HashMap<String, HashMap<String, String>>();
            for (Map.Entry<String, XMLHashMap> languageEntry :
                    languageFiles.entrySet()) {
                HashMap<String, String> texts = new HashMap<String, String>();
                for (XMLHashMap.MyHashMapEntryType myHashMapEntryType :
                        languageEntry.getValue().entry) {
                    texts.put(myHashMapEntryType.key, myHashMapEntryType.value);
                }
                returnList.put(languageEntry.getKey(), texts);
            }
            return returnList;
        }

        public String getBookName() {
            return bookName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setBookName(String bookName) {
            this.bookName = bookName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }
}
