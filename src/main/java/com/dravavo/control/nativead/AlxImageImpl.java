/*
 * Immutable holder of an image url and the width and height it declares; nothing is checked, so
 * the declared size may differ from the bitmap actually served, as the big-image test relies on.
 */
package com.dravavo.control.nativead;

/**
 * An ad image: its url and its declared size.
 */
public class AlxImageImpl {
    private final String imageUrl;
    private final int width;
    private final int height;

    public AlxImageImpl(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width = width;
        this.height = height;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
