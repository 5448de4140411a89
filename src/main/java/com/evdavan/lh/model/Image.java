package com.evdavan.lh.model;

/**
 * An image item for ShowPreviewFragment: the address it is loaded from.
 */
public class Image {

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
