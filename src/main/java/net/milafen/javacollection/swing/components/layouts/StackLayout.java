package net.milafen.javacollection.swing.components.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible children out from top to bottom, each as wide as the container at its
 * preferred height. The horizontal gap is kept on the left and right, the vertical gap between
 * the children.
 */
public class StackLayout implements LayoutManager {

    private final int hgap;
    private final int vgap;

    public StackLayout() {
        this(0, 0);
    }

    public StackLayout(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        int width = 0;
        int height = 0;
        int count = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                width = Math.max(width, d.width);
                height += d.height;
                count++;
            }
        }
        height += Math.max(0, count - 1) * vgap;
        return new Dimension(width + 2 * hgap + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
        int y = insets.top;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                // the width is set first, so wrapping text reports the height it needs there
                c.setSize(width, c.getHeight());
                int height = c.getPreferredSize().height;
                c.setBounds(insets.left + hgap, y, width, height);
                y += height + vgap;
            }
        }
    }
}
