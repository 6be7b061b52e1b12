/*
 * Renders one installed book as a clickable row that switches between a compact look and an
 * expanded look in the book's colours. Pressing and releasing on the row or its long description
 * calls selectThisRow. That method has the owning BookSelection clear every row, selects this one
 * and stores the book id in the configuration; selectRow then reports the row back through
 * setSelectedRow. Texts come from the book's per-language string maps and are resolved in
 * translate with fallbacks. While the row is disabled it is greyed out and its mouse handlers
 * ignore input.
 */
package com.soldaza.launcher.gui;

import com.soldaza.launcher.Launcher;
import com.soldaza.launcher.helper.Book;
import com.soldaza.launcher.helper.Helper;
import com.soldaza.launcher.languageChooser.LanguageChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milafen.javacollection.swing.components.ComponentHelper;
import net.milafen.javacollection.swing.components.MultiLineTextLabel;
import net.milafen.javacollection.swing.components.checkboxX2.CheckBoxX2;
import net.milafen.javacollection.swing.components.layouts.StackLayout;

public class BookSelectionRow extends JPanel {
	
	private boolean isSelected = false;
	private final BookSelection bookSelection;
	
	private Book book;
	
	private final Color colorHovered = new Color(242, 242, 242);
	private final Color colorBackground = new Color(235, 235, 235);
	/**
	 * Disabled rows reuse the hover grey.
	 */
	private final Color colorDisabled = colorHovered;
	/**
	 * The blend of a selected row, set on selection when the book has a colour.
	 */
	private Color colorSelected = colorBackground;
	
	private final JLabel bookDescriptionShort;
	private final MultiLineTextLabel bookDescription;
	private final CheckBoxX2 check;
	private final JLabel icon;
	private final JPanel iconWrapper;
	private final JLabel bookName;
	private final JPanel bookNameWrapper;
	private final MultiLineTextLabel authorName;
	
	/**
	 * May be null; translateDescription then skips that fallback step.
	 */
	private String defaultLanguage;
	private Icon iconSmall, iconBig;
	
	/**
	 * Maps a language code to its strings, which are read here under the keys description,
	 * descriptionShort and author.
	 */
	private HashMap<String, HashMap<String, String>> languageFiles;
	/**
	 * Results of the latest translate call; each stays null until some language supplies it.
	 */
	private String description, descriptionShort, author;
	
	public BookSelectionRow(BookSelection bookSelection, Book bookType) {
		this.bookSelection = bookSelection;
		this.book = bookType;
		
		this.setLayout(new BorderLayout());
		this.setBackground(colorBackground);
		
		JPanel westPanel = new JPanel(new BorderLayout());
		westPanel.setBackground(Color.RED);
		
		// set book title descriptions
		languageFiles = bookType.getLanguageFilesHashed();
		defaultLanguage = bookType.getDefaultLanguage();
		
		// add checkbox
		check = new CheckBoxX2();
		check.setVisible(false);
		check.setBackground(colorBackground);
		check.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		check.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectThisRow();
			}
		});
		westPanel.add("West", ComponentHelper.wrapComponent(check, 0, 0, 0, 10));
		
		// add book icon
		icon = new JLabel();
		icon.setBackground(colorBackground);

		// createIcon returns null when the file gives no image. If either size fails, both sizes
		// fall back to logos/icon_xbook.png, so the small and big icons always come from the same
		// source.
		iconSmall = createIcon(book.getIconPath(), 40, 40);
		iconBig = createIcon(book.getIconPath(), 100, 100);
		if (iconSmall == null || iconBig == null) {
			iconSmall = Helper.createIcon("logos/icon_xbook.png", 40, 40);
			iconBig = Helper.createIcon("logos/icon_xbook.png", 100, 100);
		}
		icon.setIcon(iconSmall);
		westPanel.add("East", iconWrapper = ComponentHelper.wrapComponent(icon, 5, 10, 5, 5));
		
		
		add("West", westPanel);
		
		// add text
		JPanel mainContentWrapper = new JPanel(new BorderLayout());
		mainContentWrapper.setBackground(colorBackground);
		mainContentWrapper.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 6));
		JPanel mainContent = new JPanel(new StackLayout());
		mainContent.setBackground(colorBackground);
		
		// book name and languages
		JPanel firstLine = new JPanel(new BorderLayout());
		firstLine.setBackground(colorBackground);
		// book name
		bookName = new JLabel(bookType.getDisplayName());
		bookName.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 17));
		firstLine.add("West", bookNameWrapper = ComponentHelper.wrapComponent(bookName, 0, 0, 0, 0));
		// language icons
		JPanel languagePanel = new JPanel(new FlowLayout());
		languagePanel.setBackground(colorBackground);
		// A null array shows no flags; otherwise each language code gets one flag label.
		String languages[] = bookType.getLanguages();
		if (languages != null) {
			for (String lang : languages) {
				JLabel flag = new JLabel();
				flag.setIcon(LanguageChooser.createLanguageIcon(lang));
				languagePanel.add(flag);
			}
		}
		firstLine.add("East", languagePanel);
		mainContent.add(firstLine);
		// book description
		bookDescriptionShort = new JLabel("");
		bookDescriptionShort.setOpaque(false);
		bookDescriptionShort.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 11));
		bookDescriptionShort.setVisible(true);
		mainContent.add(ComponentHelper.wrapComponent(bookDescriptionShort, 0, 30, 0, 0));

		
		// long text (only visible when selected)
		bookDescription = new MultiLineTextLabel("");
		bookDescription.setOpaque(false);
		bookDescription.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 12));
		bookDescription.setVisible(false);
		mainContent.add(ComponentHelper.wrapComponent(bookDescription, 0, 30, 0, 0));
		
		// author (only visible when selected)
		authorName = new MultiLineTextLabel(bookType.getAuthor());
		authorName.setOpaque(false);
		authorName.setFont(new Font(new JLabel().getFont().getFamily(), Font.BOLD | Font.ITALIC, 11));
		authorName.setVisible(false);
		// The author label joins the layout only when the book names an author, though translate
		// still sets its text.
		if (bookType.getAuthor() != null && !bookType.getAuthor().isEmpty())
			mainContent.add(ComponentHelper.wrapComponent(authorName, 10, 30, 0, 0));
		
		mainContentWrapper.add("Center", mainContent);
		add("Center", ComponentHelper.wrapComponent(mainContentWrapper, 0));
		
		this.setBorder(BorderFactory.createMatteBorder(
				3, 0, 3, 0, Color.WHITE));
		
		// Listeners go on the row itself and on the long description label.
		addSpecificMouseListener(this);
		addSpecificMouseListener(bookDescription);
		// Puts the row into its compact look before any text is filled in; translate then loads
		// the book's default language.
		deselectRow();
		
		translate(defaultLanguage);
	}
	
	private void addSpecificMouseListener(JComponent comp) {
		comp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Hover colours apply only to unselected rows, so a selected row keeps its blend
				// while the pointer passes over it.
				if (!BookSelectionRow.this.isEnabled()) return;
				if (!isSelected)
					colorize(colorHovered);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				if (!BookSelectionRow.this.isEnabled()) return;
				if (!isSelected)
					colorize(colorBackground);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!BookSelectionRow.this.isEnabled()) return;
				selectThisRow();
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!BookSelectionRow.this.isEnabled()) return;
				// A double click starts the application only if the launcher already has a book
				// selected; the release of the first click has normally done that through
				// selectThisRow.
				if (e.getClickCount() == 2) {
					if (bookSelection.getLauncher().isBookSelected())
						bookSelection.getLauncher().runApplication();
				}
			}
		});
	}
	
	/**
	 * Does nothing for a row that is already selected. Otherwise it paints the book's sidebar
	 * colour, clears all rows through bookSelection, then selects this one; the clearing must come
	 * first or it would undo this selection. The book id is then saved as BOOK_TYPE so that
	 * addNewBook reselects this row next time.
	 */
	private void selectThisRow() {
		if (!isSelected()) {
			colorize(book.getSidebarBackgroundColorOfBook());
			bookSelection.deselectAllRows();
			setSelected(true);
			Launcher.configXBook.put(Launcher.BOOK_TYPE, book.getId());
		}
	}
	
	/**
	 * Compact look: small icon, plain 17-point name and 3-pixel white bands above and below.
	 */
	private void deselectRow() {
		colorize(colorBackground);
		icon.setIcon(iconSmall);
		iconWrapper.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
		bookName.setText(book.getDisplayName());
		bookName.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 17));
		bookNameWrapper.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		setBorder(BorderFactory.createMatteBorder(3, 0, 3, 0, Color.WHITE));
	}
	
	/**
	 * Loads the image from a file path through ImageIcon and scales it smoothly; an icon height of
	 * 0 or less is treated as no image and reported as null.
	 */
	private Icon createIcon(String imagePath, int width, int height) {
		Image image = new ImageIcon(imagePath).getImage();
		image = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		ImageIcon ii = new ImageIcon(image);
		if (ii.getIconHeight() <= 0) return null;
		return ii;
	}
	
	/**
	 * Reports itself as selected, then expands. With a book colour, each channel moves halfway
	 * from the 235 background toward that colour, using integer division. For red 100 this gives
	 * 235 - 135/2 = 235 - 67 = 168; for 255 it gives 235 - (-20)/2 = 245. Without a colour,
	 * colorSelected keeps its previous value and the colour set by selectThisRow stays.
	 */
	private void selectRow() {
		bookSelection.setSelectedRow(this);
		
		Color c = book.getSidebarBackgroundColorOfBook();
		if (c != null) {
			int r = colorBackground.getRed() - (colorBackground.getRed() - c.getRed())/2;
			int g = colorBackground.getGreen() - (colorBackground.getGreen() - c.getGreen())/2;
			int b = colorBackground.getBlue() - (colorBackground.getBlue() - c.getBlue())/2;
			colorSelected = new Color(r, g, b);
			colorize(colorSelected);
		}
		
		icon.setIcon(iconBig);
		iconWrapper.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));
		bookName.setText("<html><b>" + book.getDisplayName() + "</b></html>");
		bookName.setFont(new Font(new JLabel().getFont().getFamily(), Font.PLAIN, 19));
		bookNameWrapper.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
		// A 20-pixel left band in the book's colour marks the selected row.
		setBorder(BorderFactory.createMatteBorder(1, 20, 1, 1, book.getColorOfBook()));
	}
	
	/**
	 * Swaps the short description for the long one and the author before restyling; only selectRow
	 * informs the launcher, deselectRow does not.
	 */
	public void setSelected(boolean selected) {
		isSelected = selected;
		bookDescriptionShort.setVisible(!selected);
		bookDescription.setVisible(selected);
		authorName.setVisible(selected);
		if (selected)
			selectRow();
		else
			deselectRow();
	}
	
	public boolean isSelected() { return isSelected; }
	public Book getBook() { return book; }
	
	/**
	 * Two rows are equal only when they hold the very same Book instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BookSelectionRow)) return false;
		if (((BookSelectionRow) obj).book == this.book) return true;
		return false;
	}
	
	private void colorize(Color color) {
		Helper.colorAllChildren(this, color);
		this.setBackground(color);
	}

	public void setDescriptionText(String text) {
		bookDescription.setText(text);
	}

	/**
	 * Clears the three texts, then fills each from the first language that has it: the requested
	 * one, then en, then the book's default. A text found earlier is never overwritten. The author
	 * falls back to the book's own author field.
	 */
	public void translate(String language) {
		description = null;
		descriptionShort = null;
		author = null;
		
		// fetch description, requested language
		translateDescription(language);
		
		// fetch description, "en" language
		translateDescription("en");
		
		// fetch description, default language
		translateDescription(defaultLanguage);
		
		if (author == null) author = book.getAuthor();
		
		// set author
		authorName.setText(author);
		
		// set descriptions
		bookDescription.setText(description);
		bookDescriptionShort.setText(descriptionShort);
	}
	
	private void translateDescription(String lang) {
		// Stops early once all three texts are known.
		if (description != null && descriptionShort != null && author != null) return;
		// A book.xml written by initBook names no default language.
		if (lang == null) return;
		
		HashMap<String, String> stringHashMap;
		
		// Tries the full code, then drops its last underscore part and tries again until one part
		// is left: de_AT_x, then de_AT, then de.
		while(true) {
			stringHashMap = languageFiles.get(lang);

			if (stringHashMap != null) {
				if (description == null)
					description = stringHashMap.get("description");
				if (descriptionShort == null)
					descriptionShort = stringHashMap.get("descriptionShort");
				if (author == null)
					author = stringHashMap.get("author");
			}
			
			// check next sub language
			String[] split = lang.split("_");
			if (split.length == 1) return;
			String langNew = "";
			// Joins all parts but the last with underscores; for pt_BR this yields pt.
			for (int i=0; i<split.length-1; i++) {
				if (i == split.length-2) {
					langNew += split[i];
				} else {
					langNew += split[i] + "_";
				}
			}
			
			lang = langNew;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabled rows take the hover grey with light grey text. Enabling restores the selected
		// blend or the plain background, with black text.
		if (!enabled) {
			colorize(colorDisabled);
			bookDescriptionShort.setForeground(Color.LIGHT_GRAY);
			bookDescription.setForeground(Color.LIGHT_GRAY);
			bookName.setForeground(Color.LIGHT_GRAY);
			authorName.setForeground(Color.LIGHT_GRAY);
		} else {
			if (isSelected()) {
				colorize(colorSelected);
			} else {
				colorize(colorBackground);
			}
			bookDescriptionShort.setForeground(Color.BLACK);
			bookDescription.setForeground(Color.BLACK);
			bookName.setForeground(Color.BLACK);
			authorName.setForeground(Color.BLACK);
		}
		check.setEnabled(enabled);
	}

	/**
	 * Only swaps the book and its language data. Icons, name and texts keep their old values until
	 * translate or setSelected runs.
	 */
	public void setBook(Book book) {
		this.book = book;
		languageFiles = book.getLanguageFilesHashed();
		defaultLanguage = book.getDefaultLanguage();
	}
}
