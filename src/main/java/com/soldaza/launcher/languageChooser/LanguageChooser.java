package com.soldaza.launcher.languageChooser;

import com.soldaza.launcher.helper.Helper;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Combo box of the launcher's language codes. Each entry shows the language's own name, and its
 * flag if wanted.
 */
public class LanguageChooser extends JComboBox<String> {

    /**
     * The languages the launcher is translated to.
     */
    private static final String[] LANGUAGES = {"en", "de"};

    public LanguageChooser(final boolean showFlags) {
        super(LANGUAGES);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    Locale locale = new Locale((String) value);
                    label.setText(locale.getDisplayLanguage(locale));
                    label.setIcon(showFlags ? createLanguageIcon((String) value) : null);
                }
                return label;
            }
        });
    }

    /**
     * The flag of the given language code, or null for a code without a flag.
     */
    public static Icon createLanguageIcon(String code) {
        return Helper.createIcon("flags/" + code + ".png");
    }
}
