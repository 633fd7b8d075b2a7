package com.brilevex.snoppam1.model;

import java.io.Serializable;

/**
 * One photo or video of the media library: a row of brilevex_media_info (url is the file name in
 * the app's folder) plus what the screens work out for it.
 */
public class BrilevexMedia implements Serializable {
    public int id;
    public String url;
    public int isFavorite = 0;
    public int exist = 1;

    public boolean isMedia;
    public boolean selected = false;
    public String timeLong;
    public String dpi;
    public String date;

    public BrilevexMedia() {
    }

    public BrilevexMedia(String url) {
        this.url = url;
    }

    public BrilevexMedia(String url, boolean isMedia) {
        this.url = url;
        this.isMedia = isMedia;
    }

    @Override
    public String toString() {
        return "BrilevexMedia{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", isFavorite=" + isFavorite +
                ", selected=" + selected +
                '}';
    }
}
