package com.evdavan.lh.utils;

/**
 * Kept by the gallery (PhotoHelper) for resizing its pictures; the gallery calls nothing on it yet.
 */
public class ImageResizer {
}
