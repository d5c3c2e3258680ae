/*
 * Groups image records under one bucket name; AlbumActivity fills the list through getImages while
 * it reads MediaStore.
 */
package com.galnovan.gallery;

import java.util.ArrayList;

/**
 * One MediaStore bucket with its images, never empty: the first image is the cover.
 */
public class Album {
    private final String albumName;
    /**
     * getImages hands out this list itself, so images added by the caller go straight into the
     * album.
     */
    private final ArrayList<Image> images = new ArrayList<>();
    public boolean isExclude;
    public boolean isSelected;

    public Album(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public ArrayList<Image> getImages() {
        return images;
    }
}
