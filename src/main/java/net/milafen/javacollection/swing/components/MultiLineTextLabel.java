package net.milafen.javacollection.swing.components;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Read-only, word-wrapping text that looks like a label.
 */
public class MultiLineTextLabel extends JTextArea {

    public MultiLineTextLabel(String text) {
        super(text);
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(null);
        JLabel label = new JLabel();
        setFont(label.getFont());
        setBackground(label.getBackground());
    }

    /**
     * The text wraps at the width the container gives it, so it asks for no width of its own,
     * only for the height its lines need at the current width.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(1, super.getPreferredSize().height);
    }
}
