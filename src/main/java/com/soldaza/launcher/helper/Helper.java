package com.soldaza.launcher.helper;

import com.soldaza.launcher.Launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * erstellte Klasse um Methoden und Elemente zu verwaltem, die oft im Projekt benutzt werden.
 * 
 * 
 */
public class Helper {

	/**
	 * Öffnet ein Bild mithilfe des ClassLoaders und mit gegebenem Pfad aus den einkompilierten Bildern (Ressourcenordner /images/)
	 * 
	 * @param folder
	 * @return ImageIcon
	 */
	public static ImageIcon createIcon(String folder) {

		// Resolves against /images/ on the classpath via Launcher's class. When the resource is
		// missing, it only logs and returns null, so callers must check for null.
		String path = "/images/" + folder;

		URL imgURL = Launcher.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find files: " + path);
			return null;
		}
	}

	/**
	 * Öffnet ein Bild mithilfe des ClassLoaders und mit gegebenem Pfad aus den einkompilierten Bildern (Ressourcenordner /images/) und skaliert es anschließend noch auf die gegebene Weite und Höhe
	 * 
	 * @param folder
	 * @param width
	 * @param height
	 * @return ImageIcon
	 */
	public static ImageIcon createIcon(String folder, int width, int height) {

		ImageIcon imageIcon = createIcon(folder);

		if (imageIcon == null) {
			return null;
		}

		Image image = imageIcon.getImage();
		// The icon is rescaled with smooth scaling. A negative width or height keeps the aspect
		// ratio.
		Image newimg = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		return new ImageIcon(newimg);
	}

	/**
	 * Färbt alle Kindelemente rekursiv ein, ausgenommen Eingabefelder, Listen und Auswahlboxen.
	 * 
	 * 
	 * @param container
	 * @param color
	 */
	public static void colorAllChildren(Container container, Color color) {
		for (Component ck : container.getComponents()) {
			// Text fields, lists, text areas and combo boxes keep their own background.
			boolean allowRecolouring = !(ck instanceof JTextField || ck instanceof JList || ck instanceof JTextArea || ck instanceof JComboBox);

			if (allowRecolouring) {
				ck.setBackground(color);
			}

			// Only recoloured containers are descended into, so children of the excluded types are
			// left untouched.
			if (ck instanceof Container && allowRecolouring) {
				colorAllChildren((Container) ck, color);
			}
		}
	}
}
