/*
 * Tiles its image from the top-left corner in rows and columns of the image's own size. Tiles at
 * the right and bottom edges are clipped.
 */
package net.milafen.javacollection.swing.components;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that paints its image tiled over its whole area.
 */
public class ORepeatBackgroundPanel extends JPanel {

    private final Image image;

    public ORepeatBackgroundPanel(Image image) {
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        // Sizes are not positive while the image is still loading. Returning avoids a zero step
        // that would loop forever, and the panel as image observer is told once the image loads.
        if (width <= 0 || height <= 0) {
            return;
        }
        for (int x = 0; x < getWidth(); x += width) {
            for (int y = 0; y < getHeight(); y += height) {
                g.drawImage(image, x, y, this);
            }
        }
    }
}
