package com.ralrevo.workbench_prod_esda_mobile;

/**
 * A width and height in pixels.
 */
public class Dimensions {
    public int width;
    public int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
