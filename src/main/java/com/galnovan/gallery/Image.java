/*
 * Holds one MediaStore image row as public fields with getters; AlbumActivity builds these with
 * isSelected false.
 */
package com.galnovan.gallery;

/**
 * One MediaStore image: row id, display name, file path and bucket (album) name.
 */
public class Image {
    public long id;
    public String name;
    public String path;
    public String album;
    public boolean isSelected;

    public Image(long id, String name, String path, String album, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.album = album;
        this.isSelected = isSelected;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }
}
