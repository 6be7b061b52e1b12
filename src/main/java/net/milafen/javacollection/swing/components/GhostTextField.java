/*
 * Paints a grey hint over an empty field and can restrict input to digits. The hint exists only in
 * the paint step and is never put into the document. The optional filter sits on the field's
 * document and strips non-digits from each insert or replacement before the document sees it.
 */
package net.milafen.javacollection.swing.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that shows a grey hint while it is empty. The hint is only painted, so getText()
 * returns what was typed.
 */
public class GhostTextField extends JTextField {

    private final String hint;

    public GhostTextField(String hint) {
        this("", hint);
    }

    public GhostTextField(String text, String hint) {
        super(text);
        this.hint = hint;
    }

    /**
     * Lets only digits into the field, typed or pasted.
     */
    public void onlyAllowIntegers() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Stripping instead of rejecting keeps the digits of mixed input. Pasting "31x28"
                // inserts "3128", and "abc" inserts nothing.
                super.insertString(fb, offset, digits(string), attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, digits(text), attrs);
            }
        });
    }

    private static String digits(String text) {
        // Null is passed through, because replace may be called with null text when nothing is to
        // be inserted.
        return text == null ? null : text.replaceAll("[^0-9]", "");
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty() && hint != null) {
            Insets insets = getInsets();
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            // The baseline is placed one font ascent below the top inset, so the hint starts where
            // typed text would.
            g.drawString(hint, insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
