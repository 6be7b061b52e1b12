package com.soldaza.launcher.gui;

import javax.swing.JFileChooser;

/**
 * Chooser for the folder of an older installation whose database is to be imported.
 */
public class XBookFileChooser extends JFileChooser {

    public XBookFileChooser() {
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
}
