package com.foxit.gsdk.utils;

/**
 * Stand-in for the Foxit PDF SDK's SizeF (com.foxit.gsdk.utils), which no registry serves: a page
 * size in PDF points.
 */
public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
