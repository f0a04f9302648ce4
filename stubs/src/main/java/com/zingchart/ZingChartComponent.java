package com.zingchart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Stand-in for the server-side renderer of the ZingChart charting library, which no registry
 * serves. It draws nothing: its image is a blank white one of the requested size; the chart's
 * data is not read.
 */
public class ZingChartComponent {

    private final int width;
    private final int height;

    /**
     * @param attributes "width" and "height" (text) and "data" (the chart's JSON)
     */
    public ZingChartComponent(Map attributes) {
        width = Integer.parseInt((String) attributes.get("width"));
        height = Integer.parseInt((String) attributes.get("height"));
    }

    /**
     * The chart's image, a BufferedImage without alpha (so that it can be written as JPEG too).
     */
    public Image getImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }
}
