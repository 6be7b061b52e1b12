/*
 * Describes one downloadable book application: its id, display name, primary and backup download
 * base locations, file name, languages with their XML text tables, author, colors and icon.
 * Instances are filled by JAXB through the no-argument constructor and setters, with the two
 * colors converted by ColorAdapter, or built directly as the three preset static books. Callers
 * read download locations through getters that append a trailing slash. They check
 * hasValidBookInformation() before using a book, since the file name starts out unset.
 */
package com.soldaza.launcher.helper;

import com.soldaza.launcher.XMLTest.ColorAdapter;
import com.soldaza.launcher.helper.XMLHashMap.MyHashMapEntryType;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class Book {
	/**
	 * Preset books built from only name, id, primary location and icon path. They have no file
	 * name or backup location, so hasValidBookInformation() is false for them until setFileName()
	 * is called. They are public mutable statics shared by every caller.
	 */
	public static Book OSSOBOOK = new Book("OssoBook", "ossobook", "https://downloads.example/books/ossobook", "logos/icon_ossobook.png");
	public static Book ARCHAEOBOOK = new Book("ArchaeoBook", "archaeobook", "https://downloads.example/books/archaeobook", "");
	public static Book EXCABOOK = new Book("ExcaBook", "excabook_live", "https://downloads.example/books/excabook", "");

	private String displayName;
	private String id;
	private String downloadLocation;
	private String backupDownloadLocation;

	private String fileName;

	private String[] languages;

	/**
	 * Starts as an empty map, so getLanguageFilesHashed can iterate it directly unless
	 * setLanguageFiles(null) is called.
	 */
	private HashMap<String, XMLHashMap> languageFiles = new HashMap<String, XMLHashMap>(); // Key: iso639language of Application, Value: HashMap of xml

	private String defaultLanguage;

	private String author;

	@XmlJavaTypeAdapter(ColorAdapter.class)
	private Color sidebarBackgroundColor;

	@XmlJavaTypeAdapter(ColorAdapter.class)
	private Color bookColor;

	private String iconPath;

	public Book() {

	}

	public Book(String displayName, String id, String downloadLocation, String iconPath) {
		super();
		this.displayName = displayName;
		this.id = id;
		this.downloadLocation = downloadLocation;
		this.iconPath = iconPath;
	}

	public Book(String displayName, String id, String downloadLocation, String backupDownloadLocation, String iconPath) {
		super();
		this.displayName = displayName;
		this.id = id;
		this.downloadLocation = downloadLocation;
		this.backupDownloadLocation = backupDownloadLocation;
		this.iconPath = iconPath;
	}

	public String getDisplayName() {
		// Falls back to the id when the display name is null or empty.
		if (this.displayName == null || this.displayName.isEmpty()) {
			return getId();
		}
		return this.displayName;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String[] getLanguages() {
		return this.languages;
	}

	public HashMap<String, XMLHashMap> getLanguageFiles() {
		return this.languageFiles;
	}

	/**
	 * Flattens each language's XMLHashMap entry list into a plain map keyed by language, then by
	 * text key; for example {"de": entries [("A","x")]} becomes {"de": {"A": "x"}}. A text key
	 * repeated within one language keeps the value of its last entry. The result is a new outer
	 * map, so adding or removing languages in it does not touch languageFiles.
	 */
	public HashMap<String, HashMap<String, String>> getLanguageFilesHashed() {
		HashMap<String, HashMap<String, String>> returnList = new HashMap<String, HashMap<String, String>>();

		Iterator<Entry<String, XMLHashMap>> it = this.languageFiles.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, XMLHashMap> pairs = it.next();
			HashMap<String, String> texts = new HashMap<String, String>();

			Iterator<MyHashMapEntryType> it2 = pairs.getValue().entry.iterator();
			while (it2.hasNext()) {
				MyHashMapEntryType pair2 = it2.next();
				texts.put(pair2.key, pair2.value);
			}
			returnList.put(pairs.getKey(), texts);
		}

		return returnList;
	}

	public String getDefaultLanguage() {
		return this.defaultLanguage;
	}

	public String getAuthor() {
		return this.author;
	}

	public Color getSidebarBackgroundColorOfBook() {
		return this.sidebarBackgroundColor;
	}

	public Color getColorOfBook() {
		return this.bookColor;
	}

	public String getId() {
		return this.id;
	}

	public void setLanguageFiles(HashMap<String, XMLHashMap> languageFiles) {
		this.languageFiles = languageFiles;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBookColor(Color bookColor) {
		this.bookColor = bookColor;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDownloadLocation(String downloadLocation) {
		this.downloadLocation = downloadLocation;
	}

	public void setBackupDownloadLocation(String backupDownloadLocation) {
		this.backupDownloadLocation = backupDownloadLocation;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}

	public void setSidebarBackgroundColor(Color sidebarBackgroundColor) {
		this.sidebarBackgroundColor = sidebarBackgroundColor;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getIconPath() {
		return this.iconPath;
	}

	public String getDownloadLocation() {
		// Appends a slash so callers can append file names directly; a null location yields the
		// text "null/".
		return this.downloadLocation + "/";
	}

	public String getBackupDownloadLocation() {
		return this.backupDownloadLocation + "/";
	}

	public String getLocationForDownload(boolean useBackup) {
		// Picks the backup location when useBackup is true; check hasBackupDownloadLocation()
		// first, because a null backup gives "null/".
		return (useBackup ? this.backupDownloadLocation : this.downloadLocation) + "/";
	}

	public boolean hasBackupDownloadLocation() {
		// Only null counts as absent, so an empty string still returns true.
		if (this.backupDownloadLocation == null) {
			return false;
		}
		return true;
	}

	/**
	 * A book is usable only when id, primary download location and file name are all non-null and
	 * non-empty; the backup location, languages and colors are not checked.
	 */
	public boolean hasValidBookInformation() {
		if (this.id == null || this.id.isEmpty()) {
			return false;
		} else if (this.downloadLocation == null || this.downloadLocation.isEmpty()) {
			return false;
		} else if (this.fileName == null || this.fileName.isEmpty()) {
			return false;
		}
		return true;
	}
}
