package net.milafen.javacollection.swing.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Small helpers for laying out and colouring Swing components.
 */
public class ComponentHelper {

    /**
     * Returns a panel holding the component inside an empty border, in the order of
     * BorderFactory.createEmptyBorder. The panel takes the component's background.
     */
    public static JPanel wrapComponent(JComponent component, int top, int left, int bottom, int right) {
        return wrapComponent(component, component.getBackground(), top, left, bottom, right);
    }

    public static JPanel wrapComponent(JComponent component, Color background, int top, int left, int bottom, int right) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(background);
        wrapper.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        wrapper.add(BorderLayout.CENTER, component);
        return wrapper;
    }

    /**
     * The same gap on all four sides.
     */
    public static JPanel wrapComponent(JComponent component, int gap) {
        return wrapComponent(component, gap, gap, gap, gap);
    }

    /**
     * Sets the text colour of all children recursively, with the same exclusions as
     * Helper.colorAllChildren: input fields, lists, text areas and combo boxes keep theirs.
     */
    public static void colorAllChildrenText(Container container, Color color) {
        for (Component ck : container.getComponents()) {
            boolean allowRecolouring = !(ck instanceof JTextField || ck instanceof JList || ck instanceof JTextArea || ck instanceof JComboBox);
            if (allowRecolouring) {
                ck.setForeground(color);
                if (ck instanceof Container) {
                    colorAllChildrenText((Container) ck, color);
                }
            }
        }
    }
}
