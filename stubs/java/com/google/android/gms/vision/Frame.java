// Stand-in for com.google.android.gms.vision.Frame (play-services-vision): one picture from the
// camera, held as ARGB pixels row by row.
package com.google.android.gms.vision;

public class Frame {
    private final int width;
    private final int height;
    private final int[] pixels;

    public Frame(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels;
    }
}
