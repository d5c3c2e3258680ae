/*
 * Carries one entry between the screens and DiaryDBHelper, which maps each field to the column of
 * the same name through diaryValues and readDiary. Defaults make a new object ready to insert: no
 * null strings, the first weather value, no stars, a white background, left alignment and the
 * seeded category 1. readDiary turns stored NULLs into empty strings, except star, which becomes
 * "0".
 */
package com.galnovan.sqlite.table;

/**
 * One diary entry (table "diary"). Date parts are unpadded digit strings, time is "HH:mm",
 * photographs are file names in PathUtils.DIRECTORY_PHOTO.
 */
public class Diary {

    /**
     * 0 until createDiary sets it from insert, and -1 when that insert failed. updateDiary and
     * deleteDiary match rows by it.
     */
    private long id;
    /**
     * getDayDiaries and getMonthDiaries compare the date parts as text with String.valueOf of an
     * int, so a padded value such as "03" is never found there. Sorting casts them to integers.
     */
    private String year = "";
    private String month = "";
    private String day = "";
    /**
     * Sorted as text after the date parts: newest first in diary lists, oldest first in
     * readCalendarEvent.
     */
    private String time = "";
    private String title = "";
    /**
     * note_01 to note_11 map to NOTES[0] to NOTES[10]. searchDiaries looks for the text in each of
     * them and in the title.
     */
    private String note_01 = "";
    private String note_02 = "";
    private String note_03 = "";
    private String note_04 = "";
    private String note_05 = "";
    private String note_06 = "";
    private String note_07 = "";
    private String note_08 = "";
    private String note_09 = "";
    private String note_10 = "";
    private String note_11 = "";
    /**
     * photograph_01 to photograph_11 map to PHOTOS[0] to PHOTOS[10]. getAllImageList lists every
     * non-empty one once.
     */
    private String photograph_01 = "";
    private String photograph_02 = "";
    private String photograph_03 = "";
    private String photograph_04 = "";
    private String photograph_05 = "";
    private String photograph_06 = "";
    private String photograph_07 = "";
    private String photograph_08 = "";
    private String photograph_09 = "";
    private String photograph_10 = "";
    private String photograph_11 = "";
    /**
     * Stored as given. readCalendarEvent passes it through, with NULL becoming an empty string.
     */
    private String weather = "weather_01";
    /**
     * Kept as text. readCalendarEvent reports "0" for an empty or NULL value.
     */
    private String star = "0";
    /**
     * Empty by default, which readCalendarEvent reports as "black".
     */
    private String textColor = "";
    /**
     * readCalendarEvent also reports an empty or NULL value as "white", so the default and an
     * empty value look the same there.
     */
    private String bgColor = "white";
    private String textAlign = "left";
    /**
     * 1 is the category seeded in DiaryDBHelper.onCreate. getDiaryCategory also falls back to it
     * when this id has no row.
     */
    private long categoryId = 1;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote_01() {
        return note_01;
    }

    public void setNote_01(String note_01) {
        this.note_01 = note_01;
    }

    public String getNote_02() {
        return note_02;
    }

    public void setNote_02(String note_02) {
        this.note_02 = note_02;
    }

    public String getNote_03() {
        return note_03;
    }

    public void setNote_03(String note_03) {
        this.note_03 = note_03;
    }

    public String getNote_04() {
        return note_04;
    }

    public void setNote_04(String note_04) {
        this.note_04 = note_04;
    }

    public String getNote_05() {
        return note_05;
    }

    public void setNote_05(String note_05) {
        this.note_05 = note_05;
    }

    public String getNote_06() {
        return note_06;
    }

    public void setNote_06(String note_06) {
        this.note_06 = note_06;
    }

    public String getNote_07() {
        return note_07;
    }

    public void setNote_07(String note_07) {
        this.note_07 = note_07;
    }

    public String getNote_08() {
        return note_08;
    }

    public void setNote_08(String note_08) {
        this.note_08 = note_08;
    }

    public String getNote_09() {
        return note_09;
    }

    public void setNote_09(String note_09) {
        this.note_09 = note_09;
    }

    public String getNote_10() {
        return note_10;
    }

    public void setNote_10(String note_10) {
        this.note_10 = note_10;
    }

    public String getNote_11() {
        return note_11;
    }

    public void setNote_11(String note_11) {
        this.note_11 = note_11;
    }

    public String getPhotograph_01() {
        return photograph_01;
    }

    public void setPhotograph_01(String photograph_01) {
        this.photograph_01 = photograph_01;
    }

    public String getPhotograph_02() {
        return photograph_02;
    }

    public void setPhotograph_02(String photograph_02) {
        this.photograph_02 = photograph_02;
    }

    public String getPhotograph_03() {
        return photograph_03;
    }

    public void setPhotograph_03(String photograph_03) {
        this.photograph_03 = photograph_03;
    }

    public String getPhotograph_04() {
        return photograph_04;
    }

    public void setPhotograph_04(String photograph_04) {
        this.photograph_04 = photograph_04;
    }

    public String getPhotograph_05() {
        return photograph_05;
    }

    public void setPhotograph_05(String photograph_05) {
        this.photograph_05 = photograph_05;
    }

    public String getPhotograph_06() {
        return photograph_06;
    }

    public void setPhotograph_06(String photograph_06) {
        this.photograph_06 = photograph_06;
    }

    public String getPhotograph_07() {
        return photograph_07;
    }

    public void setPhotograph_07(String photograph_07) {
        this.photograph_07 = photograph_07;
    }

    public String getPhotograph_08() {
        return photograph_08;
    }

    public void setPhotograph_08(String photograph_08) {
        this.photograph_08 = photograph_08;
    }

    public String getPhotograph_09() {
        return photograph_09;
    }

    public void setPhotograph_09(String photograph_09) {
        this.photograph_09 = photograph_09;
    }

    public String getPhotograph_10() {
        return photograph_10;
    }

    public void setPhotograph_10(String photograph_10) {
        this.photograph_10 = photograph_10;
    }

    public String getPhotograph_11() {
        return photograph_11;
    }

    public void setPhotograph_11(String photograph_11) {
        this.photograph_11 = photograph_11;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }
}
