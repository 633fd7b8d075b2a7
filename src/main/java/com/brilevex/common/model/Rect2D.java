/*
 * Serializable rectangle in double coordinates with isTracked and isAi flags; toString prints each
 * field after a '|' separator for logging.
 */
package com.brilevex.common.model;

import java.io.Serializable;

public class Rect2D implements Serializable {
    public Rect2D(){}

    /**
     * Sets every field except isAi, which stays false until it is assigned directly.
     */
    public Rect2D(double x, double y, double width, double height, boolean isTracked) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.isTracked = isTracked;
    }

    public boolean isAi;
    public double x;
    public double y;
    public double width;
    public double height;
    public boolean isTracked;
    @Override
    public String toString() {
        return "Rect2D" +
                "|x=" + x + '|' +
                "y=" + y + '|' +
                "width=" + width + '|' +
                "height=" + height + '|' +
                "isTracked=" + isTracked +'|'+
                "isAi=" + isAi;
    }
}
