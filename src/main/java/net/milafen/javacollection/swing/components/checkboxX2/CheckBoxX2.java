/*
 * A checkbox that swaps all seven of its state icons for images loaded from the classpath folder
 * /images/checkbox/.
 */
package net.milafen.javacollection.swing.components.checkboxX2;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class CheckBoxX2 extends JCheckBox {
    public CheckBoxX2() {
        this("");
    }

    public CheckBoxX2(String text) {
        super(text);
        // Each lookup is independent, so one missing image does not stop the other states from
        // being set.
        setIcon(createIcon("default_icon.png"));
        setSelectedIcon(createIcon("selected.png"));
        setDisabledIcon(createIcon("disabled.png"));
        setDisabledSelectedIcon(createIcon("disabled_selected.png"));
        setPressedIcon(createIcon("pressed.png"));
        setRolloverIcon(createIcon("rollover.png"));
        setRolloverSelectedIcon(createIcon("rollover_selected.png"));
    }

    /**
     * A missing resource prints the full path to standard error and returns null rather than
     * throwing.
     */
    protected static ImageIcon createIcon(String fileName) {
        String path = "/images/checkbox/" + fileName;
        URL imgURL = CheckBoxX2.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }
}
