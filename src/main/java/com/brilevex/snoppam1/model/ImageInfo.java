/*
 * Serializable holder for an image URL with float width and height; toString prints all three
 * fields.
 */
package com.brilevex.snoppam1.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    public String url;
    public float width;
    public float height;

    @Override
    public String toString() {
        return "ImageInfo{" +
                "url='" + url + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
