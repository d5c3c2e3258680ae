/*
 * Holds one category row as DiaryDBHelper reads and writes it; each field maps to the column of
 * the same name without the category prefix. Strings start empty, so an unsaved object has no
 * nulls.
 */
package com.galnovan.sqlite.table;

/**
 * A diary category (table "category"); id 1 is the default "unclassified" one. The image is a
 * drawable name, the colour "#RRGGBB".
 */
public class Category {

    /**
     * 0 until stored. createCategory sends the id only when it is above 0 and otherwise lets
     * SQLite assign one.
     */
    private long id;
    private String categoryName = "";
    private String categoryAccount = "";
    private String categoryImage = "";
    private String categoryColor = "";
    /**
     * Kept as text but sorted as an integer by getAllCategoryPos, where a non-numeric value sorts
     * as 0. The seeded category has "0".
     */
    private String categoryPosition = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryAccount() {
        return categoryAccount;
    }

    public void setCategoryAccount(String categoryAccount) {
        this.categoryAccount = categoryAccount;
    }

    public String getCategoryImage() {
        return categoryImage;
    }

    public void setCategoryImage(String categoryImage) {
        this.categoryImage = categoryImage;
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public String getCategoryPosition() {
        return categoryPosition;
    }

    public void setCategoryPosition(String categoryPosition) {
        this.categoryPosition = categoryPosition;
    }
}
