/*
 * Builds a white, vertically stacked panel for choosing a book. It has a titled URL field with an
 * install button, a section of installed-book rows that stays hidden until the first row arrives,
 * and a section of public books, each with its own install button. Both install paths hand a
 * location to the launcher's installFromURL. Rows arrive through addNewBook, which also reselects
 * the book stored in the configuration and hides public entries that are now installed. Selection
 * lives in selectedRow, set by rows through setSelectedRow and cleared by deselectAllRows.
 * translate() must run to fill titles and button labels, which the constructor leaves empty or
 * marked "-notempty-".
 */
package com.soldaza.launcher.gui;

import com.soldaza.launcher.Launcher;
import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.helper.Helper;
import com.soldaza.launcher.localisation.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milafen.javacollection.swing.components.ComponentHelper;
import net.milafen.javacollection.swing.components.GhostTextField;
import net.milafen.javacollection.swing.components.layouts.StackLayout;

public class BookSelection extends JPanel {

	/**
	 * Rows are added while the status check of the selected one already changes the mode on the
	 * event thread, which walks through them.
	 */
	private List<BookSelectionRow> allBooks = new CopyOnWriteArrayList<BookSelectionRow>();
	/**
	 * Null until a row reports itself through setSelectedRow, and null again after
	 * deselectAllRows; getSelectedBook then returns null.
	 */
	private BookSelectionRow selectedRow = null;
	
	private Launcher launcher;
	
	private TitleLine titleLineInstallABook, titleLineInstalledBooks, titleLinePublicBooks;
	private JPanel installedWrapper;
	private JButton addBookButton;
	private GhostTextField url;
	private JPanel installLine, ghostFieldWrapper;
	/**
	 * Holds only the row built by the latest addPublicBook call; every public row is also kept in
	 * publicBooks under its book.
	 */
	JPanel publicLineWrapper;
	/**
	 * Install buttons of the public rows, kept so translate() can relabel them.
	 */
	private ArrayList<JButton> addBookButtons;
	private HashMap<Book, JPanel> publicBooks;
	
	/**
	 * Books passed to addNewBook, in call order and with any repeats; hideInstalledPublicBooks
	 * compares them by id with the public books.
	 */
	private ArrayList<Book> installedBooks;
	
	public BookSelection(Launcher launcher) {
		this.launcher = launcher;
		setLayout(new StackLayout());
		setBackground(Color.WHITE);

		installedBooks = new ArrayList<Book>();
		addBookButtons = new ArrayList<JButton>();
		
		// title line 1
		add(titleLineInstallABook = new TitleLine("-notempty-", "-notempty-"));
		
		// URL input
		installLine = new JPanel(new BorderLayout());
		installLine.setBackground(Color.WHITE);
		url = new GhostTextField(Loc.get("ENTER_URL"));
		installLine.add("Center", ghostFieldWrapper = ComponentHelper.wrapComponent(url, 0, 0, 0, 3));
		
		addBookButton = new JButton("");
		addBookButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the url field at click time, so it uses the text field that translate()
				// swaps in; surrounding spaces are trimmed before the launcher gets the text.
				launcher.installFromURL(url.getText().trim());
			}
		});
		installLine.add("East", addBookButton);
		
		add(ComponentHelper.wrapComponent(installLine, 3, 0, 3, 0));
		
		// title line 2
		add(titleLineInstalledBooks = new TitleLine("-notempty-"));
		// Stays hidden until the first addNewBook call shows it.
		titleLineInstalledBooks.setVisible(false);

		// Receives one wrapped row per addNewBook call, stacked in call order.
		installedWrapper = new JPanel(new StackLayout());
		add(installedWrapper);
		
		// title line 3
		add(titleLinePublicBooks = new TitleLine("-notempty-"));
		
		// public books
		publicBooks = new HashMap<Book, JPanel>();
		
		// Only one public book is listed, so hiding its row also hides the public section title.
		addPublicBook(Book.OSSOBOOK);
		
		// add empty space
		add(ComponentHelper.wrapComponent(new JLabel(""), Color.WHITE, 15, 0, 0, 0));
	}
	
	/**
	 * Builds one row with a 40x40 icon, a grey 17-point name and an install button that downloads
	 * from the book's own location. The row is appended below the current last component, so call
	 * order sets screen order.
	 */
	protected void addPublicBook(final Book b) {
		publicLineWrapper = new JPanel(new BorderLayout());
		publicLineWrapper.setBackground(Color.WHITE);
		
		// add icon to row
		JLabel bookIcon = new JLabel();
		bookIcon.setIcon(Helper.createIcon(b.getIconPath(), 40, 40));
		publicLineWrapper.add("West", ComponentHelper.wrapComponent(bookIcon, 4, 0, 4, 20));
		
		// add book name to row
		JLabel bookName = new JLabel(b.getDisplayName());
		bookName.setForeground(new Color(100, 100, 100));
		bookName.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 17));
		publicLineWrapper.add("Center", 
				ComponentHelper.wrapComponent(bookName, 4, 0, 4, 15));
		
		// add button to row
		JButton addBookButton = new JButton();
		addBookButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				launcher.installFromURL(b.getLocationForDownload(false));
			}
		});
		publicLineWrapper.add("East",
				addBookButton);
		addBookButtons.add(addBookButton);
		
		add(ComponentHelper.wrapComponent(publicLineWrapper, 3, 0, 3, 0));
		
		// The map lets hideInstalledPublicBooks reach the row to hide it.
		publicBooks.put(b, publicLineWrapper);
	}
	
	public Launcher getLauncher() { return this.launcher; }

	/**
	 * Creates a row for the book, wraps it in 2-pixel white bands top and bottom, and appends it
	 * to the installed section. It also goes into allBooks before any selection happens, so later
	 * deselectAllRows and setEnabled calls reach it.
	 */
	public BookSelectionRow addNewBook(Book bookType) {
		BookSelectionRow row = new BookSelectionRow(this, bookType);
		
		JPanel linesTopBottomWrapper = new JPanel(new BorderLayout());
		linesTopBottomWrapper.add(row);
		linesTopBottomWrapper.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, Color.WHITE));
		installedWrapper.add(linesTopBottomWrapper);
		allBooks.add(row);
		
		revalidate();
		repaint();
		
		// select the book if it is the one stored in the configuration
		if (Launcher.configXBook.get(Launcher.BOOK_TYPE, "").equals(bookType.getId())) {
			// Runs only when the configured BOOK_TYPE equals this book's id; selecting goes
			// through selectRow, which reports the book to the launcher.
			row.setSelected(true);
		}
		row.setVisible(true);

		// Recorded before hideInstalledPublicBooks runs, so the new book's public entry is hidden
		// in this same call.
		installedBooks.add(bookType);
		titleLineInstalledBooks.setVisible(true);
		
		// hide public books that are installed
		hideInstalledPublicBooks();
		
		return row;
	}
	
	/**
	 * Called by a row as it becomes selected; forwards that row's book to the launcher, so the
	 * argument must not be null.
	 */
	public void setSelectedRow(BookSelectionRow selectedRow) {
		this.selectedRow = selectedRow;
		launcher.bookIsSelected(selectedRow.getBook());
	}

	/**
	 * The reference is cleared first, so the equals check never matches and every row, including
	 * the one about to be selected, is set unselected. BookSelectionRow.selectThisRow calls this
	 * just before selecting itself.
	 */
	public void deselectAllRows() {
		selectedRow = null;
		for (BookSelectionRow row : allBooks) {
			if (!row.equals(selectedRow))
				row.setSelected(false);
		}
	}

	public Book getSelectedBook() {
		if (selectedRow == null) return null;
		return selectedRow.getBook();
	}

	public BookSelectionRow getSelectedRow() {
		return selectedRow;
	}

	/**
	 * Fills every label from Loc. The URL field is rebuilt rather than relabelled: its typed text
	 * is saved, and a new GhostTextField built with that text and the new hint replaces the old
	 * wrapper in the Center of installLine. Rows then translate into the launcher's current
	 * language.
	 */
	public void translate() {
		titleLineInstallABook.setTitleText("<html><b>" + Loc.get("ADD_ANOTHER_BOOK_BY_URL") + "</b></html>");
		titleLineInstallABook.setNoteText(Loc.get("INSERT_URL_AND_PRESS_INSTALL_BUTTON"));
		titleLineInstalledBooks.setTitleText("<html><b>" + Loc.get("INSTALLED_BOOKS") + "</b></html>");
		titleLinePublicBooks.setTitleText("<html><b>" + Loc.get("PUBLIC_AVAILABLE_BOOKS") + "</b></html>");
		addBookButton.setText(Loc.get("ADD_BOOK"));
		for (JButton b : addBookButtons) {
			b.setText(Loc.get("ADD_BOOK"));
		}
		
		String inputBak = url.getText();
		installLine.remove(ghostFieldWrapper);
		url = new GhostTextField(inputBak, Loc.get("ENTER_URL"));
		installLine.add("Center", ghostFieldWrapper = ComponentHelper.wrapComponent(url, 0, 0, 0, 3));
		
		for (BookSelectionRow book : allBooks) {
			book.translate(launcher.getLanguage());
		}
	}
	
	/**
	 * Hides each public row whose book id matches an installed book, counting one per matching
	 * pair. Once the count reaches the number of public books, the section title is hidden too;
	 * with the single OSSOBOOK entry, installing it gives 1 >= 1. Hidden rows are never shown
	 * again here.
	 */
	public void hideInstalledPublicBooks() {
		int count = 0;
		for (Book publicBook : publicBooks.keySet()) {
			for (Book installedBook : installedBooks) {
				if (publicBook.getId().equals(installedBook.getId())) {
					publicBooks.get(publicBook).setVisible(false);
					count++;
				}
			}
		}
		if (count >= publicBooks.size()) {
			titleLinePublicBooks.setVisible(false);
		}
	}
	
	/**
	 * Rows are disabled along with the panel, so their mouse handlers and colours follow the same
	 * state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (BookSelectionRow row : allBooks)
			row.setEnabled(enabled);
	}

	/**
	 * Dark header bar with a 13-point white title on the left and an optional 11-point note,
	 * framed by 6-pixel white bands above and below.
	 */
	private class TitleLine extends JPanel {
		private JLabel title, note = null;
		
		public TitleLine(String titleText) {
			this(titleText, null);
		}
		
		public TitleLine(String titleText, String noteText) {
			setLayout(new BorderLayout());
			setBackground(Colors.TITLE_LINE);
			setBorder(BorderFactory.createMatteBorder(6, 0, 6, 0, Color.WHITE));
			
			title = new JLabel(titleText);
			title.setForeground(Color.WHITE);
			title.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 13));
			add("West", ComponentHelper.wrapComponent(title, Colors.TITLE_LINE, 6, 15, 6, 15));
			
			if (noteText != null && !noteText.isEmpty()) {
				note = new JLabel(noteText);
				note.setForeground(Color.WHITE);
				note.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 11));
				add("Center", ComponentHelper.wrapComponent(note, Colors.TITLE_LINE, 6, 15, 6, 15));
			}
		}
		
		public void setTitleText(String titleText) {
			title.setText(titleText);
		}
		
		/**
		 * Needs the note label, which exists only when the constructor got a non-empty note text;
		 * titleLineInstallABook is the one line built that way.
		 */
		public void setNoteText(String noteText) {
			note.setText(noteText);
		}
	}
}
