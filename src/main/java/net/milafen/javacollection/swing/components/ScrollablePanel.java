package net.milafen.javacollection.swing.components;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import net.milafen.javacollection.swing.components.layouts.StackLayout;

/**
 * A panel for a JScrollPane without horizontal scroll bar: it follows the viewport's width, so
 * its text wraps, and scrolls vertically. Its children are stacked unless a layout is given.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    public ScrollablePanel() {
        this(new StackLayout());
    }

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // fills the viewport while its content is shorter, and scrolls once it is longer
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
}
