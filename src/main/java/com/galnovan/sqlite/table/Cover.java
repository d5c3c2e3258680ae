/*
 * Holds one cover row as DiaryDBHelper reads and writes it. Strings start empty, and
 * getAllImageList collects avatar and background as image names.
 */
package com.galnovan.sqlite.table;

/**
 * A cover (table "cover"); row 2 is the splash cover. Avatar and background are file names in
 * PathUtils.DIRECTORY_PHOTO.
 */
public class Cover {

    /**
     * 0 lets CreateCover have SQLite pick the id. updateCover and getCover match rows by it.
     */
    private long id;
    private String coverName = "";
    private String coverAvatar = "";
    private String coverBackground = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCoverName() {
        return coverName;
    }

    public void setCoverName(String coverName) {
        this.coverName = coverName;
    }

    public String getCoverAvatar() {
        return coverAvatar;
    }

    public void setCoverAvatar(String coverAvatar) {
        this.coverAvatar = coverAvatar;
    }

    public String getCoverBackground() {
        return coverBackground;
    }

    public void setCoverBackground(String coverBackground) {
        this.coverBackground = coverBackground;
    }
}
