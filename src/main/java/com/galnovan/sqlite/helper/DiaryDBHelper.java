/*
 * Keeps one SQLite helper, built from the application context and reached through getInstance, or
 * through reInstance after the database file was swapped. onCreate builds the three tables and
 * seeds category 1, which category lookups and calendar colours fall back to. Diary rows pass
 * through diaryValues and readDiary, and every diary list query runs through queryDiaries with its
 * newest-first order. readCalendarEvent instead flattens a month into delimited strings. The
 * attachment methods gather file names: images from diary and cover columns, the other kinds
 * straight from their folders.
 */
package com.galnovan.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galnovan.popdiary.R;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sqlite.table.Cover;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The diary database "popdiarydb": tables diary, category and cover.
 */
public class DiaryDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "popdiarydb";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DIARY = "diary";
    private static final String TABLE_CATEGORY = "category";
    private static final String TABLE_COVER = "cover";

    /**
     * Column names of the eleven note and photograph slots. Index i pairs with the Diary getter
     * and setter numbered i + 1 in diaryValues and readDiary, so their order must stay aligned.
     */
    private static final String[] NOTES = new String[11];
    private static final String[] PHOTOS = new String[11];

    static {
        for (int i = 0; i < 11; i++) {
            NOTES[i] = "note_" + Utils.doubleString(i + 1);
            PHOTOS[i] = "photograph_" + Utils.doubleString(i + 1);
        }
    }

    // newest first: date parts compared as numbers, then the time
    private static final String ORDER_NEWEST = "CAST(year AS INTEGER) DESC, CAST(month AS INTEGER) DESC, "
            + "CAST(day AS INTEGER) DESC, time DESC, id DESC";

    /**
     * Read and replaced only inside the synchronized getInstance and reInstance, so two threads
     * can't build separate helpers at the same moment.
     */
    private static DiaryDBHelper instance;
    private final Context context;

    private DiaryDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // one database file, so a copy of it is the whole database
        setWriteAheadLoggingEnabled(false);
    }

    /** the one helper of the application */
    public static synchronized DiaryDBHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt only when absent or when it was built from another application context.
        if (instance == null || instance.context != app) instance = new DiaryDBHelper(app);
        return instance;
    }

    /** Closes and reopens the database (after its file was replaced) and sets Utils.db. */
    public static synchronized DiaryDBHelper reInstance(Context context) {
        // Closing releases the old connection before the new helper opens the replaced file.
        // Utils.db is set here so code reading it afterwards gets the new helper.
        if (instance != null) instance.close();
        instance = new DiaryDBHelper(context.getApplicationContext());
        Utils.db = instance;
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Date parts, time and colours are all TEXT. The diary table gets 6 leading columns, 11
        // notes, 11 photographs and 6 trailing ones, 34 in all.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_DIARY
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, year TEXT, month TEXT, day TEXT, time TEXT, title TEXT");
        for (String note : NOTES) sql.append(", ").append(note).append(" TEXT");
        for (String photo : PHOTOS) sql.append(", ").append(photo).append(" TEXT");
        sql.append(", weather TEXT, star TEXT, textColor TEXT, bgColor TEXT, textAlign TEXT, category_id INTEGER)");
        db.execSQL(sql.toString());
        db.execSQL("CREATE TABLE " + TABLE_CATEGORY
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account TEXT, image TEXT, color TEXT, position TEXT)");
        // cover.id has no AUTOINCREMENT, so CreateCover can store a chosen id.
        db.execSQL("CREATE TABLE " + TABLE_COVER + " (id INTEGER PRIMARY KEY, name TEXT, avatar TEXT, background TEXT)");

        // Seeds category 1 with the same "#00ACC1" that readCalendarEvent uses when this row is
        // missing. This runs only when the database file is first created.
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("name", context.getString(R.string.category_13));
        values.put("account", "");
        values.put("image", "category_78");
        values.put("color", "#00ACC1");
        values.put("position", "0");
        db.insert(TABLE_CATEGORY, null, values);
    }

    /**
     * Empty: at version 1 there is no upgrade step, and the schema is only what onCreate builds.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- diary

    private ContentValues diaryValues(Diary d) {
        // No id is put, so insert lets SQLite assign one and update never changes an entry's id.
        ContentValues v = new ContentValues();
        v.put("year", d.getYear());
        v.put("month", d.getMonth());
        v.put("day", d.getDay());
        v.put("time", d.getTime());
        v.put("title", d.getTitle());
        String[] notes = {d.getNote_01(), d.getNote_02(), d.getNote_03(), d.getNote_04(), d.getNote_05(), d.getNote_06(),
                d.getNote_07(), d.getNote_08(), d.getNote_09(), d.getNote_10(), d.getNote_11()};
        String[] photos = {d.getPhotograph_01(), d.getPhotograph_02(), d.getPhotograph_03(), d.getPhotograph_04(),
                d.getPhotograph_05(), d.getPhotograph_06(), d.getPhotograph_07(), d.getPhotograph_08(),
                d.getPhotograph_09(), d.getPhotograph_10(), d.getPhotograph_11()};
        for (int i = 0; i < 11; i++) {
            v.put(NOTES[i], notes[i]);
            v.put(PHOTOS[i], photos[i]);
        }
        v.put("weather", d.getWeather());
        v.put("star", d.getStar());
        v.put("textColor", d.getTextColor());
        v.put("bgColor", d.getBgColor());
        v.put("textAlign", d.getTextAlign());
        v.put("category_id", d.getCategoryId());
        return v;
    }

    private static String str(Cursor c, String column) {
        // Maps SQL NULL to the empty string. getColumnIndexOrThrow throws IllegalArgumentException
        // when the column is absent.
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return s == null ? "" : s;
    }

    private Diary readDiary(Cursor c) {
        Diary d = new Diary();
        d.setID(c.getLong(c.getColumnIndexOrThrow("id")));
        d.setYear(str(c, "year"));
        d.setMonth(str(c, "month"));
        d.setDay(str(c, "day"));
        d.setTime(str(c, "time"));
        d.setTitle(str(c, "title"));
        d.setNote_01(str(c, NOTES[0]));
        d.setNote_02(str(c, NOTES[1]));
        d.setNote_03(str(c, NOTES[2]));
        d.setNote_04(str(c, NOTES[3]));
        d.setNote_05(str(c, NOTES[4]));
        d.setNote_06(str(c, NOTES[5]));
        d.setNote_07(str(c, NOTES[6]));
        d.setNote_08(str(c, NOTES[7]));
        d.setNote_09(str(c, NOTES[8]));
        d.setNote_10(str(c, NOTES[9]));
        d.setNote_11(str(c, NOTES[10]));
        d.setPhotograph_01(str(c, PHOTOS[0]));
        d.setPhotograph_02(str(c, PHOTOS[1]));
        d.setPhotograph_03(str(c, PHOTOS[2]));
        d.setPhotograph_04(str(c, PHOTOS[3]));
        d.setPhotograph_05(str(c, PHOTOS[4]));
        d.setPhotograph_06(str(c, PHOTOS[5]));
        d.setPhotograph_07(str(c, PHOTOS[6]));
        d.setPhotograph_08(str(c, PHOTOS[7]));
        d.setPhotograph_09(str(c, PHOTOS[8]));
        d.setPhotograph_10(str(c, PHOTOS[9]));
        d.setPhotograph_11(str(c, PHOTOS[10]));
        d.setWeather(str(c, "weather"));
        // A NULL star reads as "0" where str alone would give "". A stored empty string still
        // reads as "".
        d.setStar(c.isNull(c.getColumnIndexOrThrow("star")) ? "0" : str(c, "star"));
        d.setTextColor(str(c, "textColor"));
        d.setBgColor(str(c, "bgColor"));
        d.setTextAlign(str(c, "textAlign"));
        d.setCategoryId(c.getLong(c.getColumnIndexOrThrow("category_id")));
        return d;
    }

    private ArrayList<Diary> queryDiaries(String selection, String[] args) {
        ArrayList<Diary> list = new ArrayList<>();
        // Selects all columns, and the cursor closes when the block ends. No match gives an empty
        // list, never null. The CAST in ORDER_NEWEST puts day "10" before "9", which descending
        // text order would not.
        try (Cursor c = getReadableDatabase().query(TABLE_DIARY, null, selection, args, null, null, ORDER_NEWEST)) {
            while (c.moveToNext()) list.add(readDiary(c));
        }
        return list;
    }

    public long createDiary(Diary diary) {
        // SQLiteDatabase.insert returns -1 on failure, and that -1 is then written to the entry's
        // id as well.
        long id = getWritableDatabase().insert(TABLE_DIARY, null, diaryValues(diary));
        diary.setID(id);
        return id;
    }

    public int updateDiary(Diary diary) {
        // Returns the number of changed rows: 0 when no row has the entry's id.
        return getWritableDatabase().update(TABLE_DIARY, diaryValues(diary), "id = ?",
                new String[]{String.valueOf(diary.getID())});
    }

    public void deleteDiary(long id) {
        getWritableDatabase().delete(TABLE_DIARY, "id = ?", new String[]{String.valueOf(id)});
    }

    public Diary getDiary(long id) {
        ArrayList<Diary> list = queryDiaries("id = ?", new String[]{String.valueOf(id)});
        // Null when no entry has the id.
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Diary> getAllDiaries() {
        return queryDiaries(null, null);
    }

    public ArrayList<Diary> getCategoryDiaries(long categoryId) {
        return queryDiaries("category_id = ?", new String[]{String.valueOf(categoryId)});
    }

    /** entries whose title or any note contains the text */
    public ArrayList<Diary> searchDiaries(String text) {
        // One title condition and eleven note conditions make twelve placeholders, all bound to
        // the same pattern. Searching "rain" binds "%rain%" twelve times.
        StringBuilder selection = new StringBuilder("title LIKE ?");
        for (String note : NOTES) selection.append(" OR ").append(note).append(" LIKE ?");
        String[] args = new String[NOTES.length + 1];
        Arrays.fill(args, "%" + text + "%");
        return queryDiaries(selection.toString(), args);
    }

    public ArrayList<Diary> getDayDiaries(int year, int month1, int day) {
        // The TEXT columns are compared with String.valueOf, so month 3 matches only a stored "3",
        // not "03". The same holds for year and day, and for getMonthDiaries.
        return queryDiaries("year = ? AND month = ? AND day = ?",
                new String[]{String.valueOf(year), String.valueOf(month1), String.valueOf(day)});
    }

    public ArrayList<Diary> getMonthDiaries(int year, int month1) {
        return queryDiaries("year = ? AND month = ?", new String[]{String.valueOf(year), String.valueOf(month1)});
    }

    public int getCategoryDiaryCount(long categoryId, String year, String month) {
        // year and month are compared exactly as passed, so they must be spelled as stored. COUNT
        // always yields one row, 0 when nothing matches.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_DIARY + " WHERE category_id = ? AND year = ? AND month = ?",
                new String[]{String.valueOf(categoryId), year, month})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The month's entries for the calendar, oldest first, one record each:
     * "y∬M∬d∏title∏weather∏bgColor∏textColor∏categoryColor∏star" ("white" = no background).
     */
    public ArrayList<String> readCalendarEvent(int year, int month1) {
        ArrayList<String> list = new ArrayList<>();
        Category unclassified = getCategory(1);
        // Colour used when an entry's category row is missing or has no colour. If category 1
        // itself is gone, the seeded value is used.
        String defaultColor = unclassified != null ? unclassified.getCategoryColor() : "#00ACC1";
        // The LEFT JOIN keeps entries whose category_id has no row, giving NULL for c.color. Rows
        // come oldest first by numeric day, then time, then id.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT d.year, d.month, d.day, d.title, d.weather, d.bgColor, d.textColor, c.color, d.star FROM "
                        + TABLE_DIARY + " d LEFT JOIN " + TABLE_CATEGORY + " c ON c.id = d.category_id"
                        + " WHERE d.year = ? AND d.month = ?"
                        + " ORDER BY CAST(d.day AS INTEGER), d.time, d.id",
                new String[]{String.valueOf(year), String.valueOf(month1)})) {
            while (c.moveToNext()) {
                // Empty or NULL fields get defaults: background "white", text "black", colour
                // defaultColor, star "0". NULL title and weather become "". Example: title "Hike",
                // weather "weather_01", empty colours, a category without colour and a NULL star
                // give "y∬M∬d∏Hike∏weather_01∏white∏black∏#00ACC1∏0" while category 1 keeps its
                // seeded colour.
                String bg = TextUtils.isEmpty(c.getString(5)) ? "white" : c.getString(5);
                String text = TextUtils.isEmpty(c.getString(6)) ? "black" : c.getString(6);
                String color = TextUtils.isEmpty(c.getString(7)) ? defaultColor : c.getString(7);
                String star = TextUtils.isEmpty(c.getString(8)) ? "0" : c.getString(8);
                list.add(c.getString(0) + "∬" + c.getString(1) + "∬" + c.getString(2)
                        + "∏" + (c.getString(3) == null ? "" : c.getString(3))
                        + "∏" + (c.getString(4) == null ? "" : c.getString(4))
                        + "∏" + bg + "∏" + text + "∏" + color + "∏" + star);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- category

    private Category readCategory(Cursor c) {
        Category category = new Category();
        category.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        category.setCategoryName(str(c, "name"));
        category.setCategoryAccount(str(c, "account"));
        category.setCategoryImage(str(c, "image"));
        category.setCategoryColor(str(c, "color"));
        category.setCategoryPosition(str(c, "position"));
        return category;
    }

    public long createCategory(Category category) {
        ContentValues v = new ContentValues();
        // An id of 0 or less lets SQLite assign one. An id already in use makes insert fail and
        // return -1.
        if (category.getId() > 0) v.put("id", category.getId());
        v.put("name", category.getCategoryName());
        v.put("account", category.getCategoryAccount());
        v.put("image", category.getCategoryImage());
        v.put("color", category.getCategoryColor());
        v.put("position", category.getCategoryPosition());
        return getWritableDatabase().insert(TABLE_CATEGORY, null, v);
    }

    public int getAllCategoryCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_CATEGORY, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** all categories by their position */
    public ArrayList<Category> getAllCategoryPos() {
        ArrayList<Category> list = new ArrayList<>();
        // position is TEXT, so the CAST makes "10" follow "9". Equal positions fall back to id
        // order.
        try (Cursor c = getReadableDatabase().query(TABLE_CATEGORY, null, null, null, null, null,
                "CAST(position AS INTEGER), id")) {
            while (c.moveToNext()) list.add(readCategory(c));
        }
        return list;
    }

    public Category getCategory(long id) {
        try (Cursor c = getReadableDatabase().query(TABLE_CATEGORY, null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Null when no row has the id.
            return c.moveToFirst() ? readCategory(c) : null;
        }
    }

    /** the entry's category; category 1 when the entry's own is gone */
    public Category getDiaryCategory(long diaryId) {
        // The inner join gives no row both when the entry doesn't exist and when its category row
        // is gone. Either way category 1 is returned, which is null if that row was deleted too.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT c.* FROM " + TABLE_CATEGORY + " c JOIN " + TABLE_DIARY
                + " d ON c.id = d.category_id WHERE d.id = ?", new String[]{String.valueOf(diaryId)})) {
            if (c.moveToFirst()) return readCategory(c);
        }
        return getCategory(1);
    }

    // ---------------------------------------------------------------- cover

    public long CreateCover(Cover cover) {
        ContentValues v = new ContentValues();
        // Same id rule as createCategory: 0 lets SQLite choose the id, and an id already in use
        // makes insert return -1.
        if (cover.getId() > 0) v.put("id", cover.getId());
        v.put("name", cover.getCoverName());
        v.put("avatar", cover.getCoverAvatar());
        v.put("background", cover.getCoverBackground());
        return getWritableDatabase().insert(TABLE_COVER, null, v);
    }

    public int updateCover(Cover cover) {
        ContentValues v = new ContentValues();
        v.put("name", cover.getCoverName());
        v.put("avatar", cover.getCoverAvatar());
        v.put("background", cover.getCoverBackground());
        // Updates only. A missing row changes nothing and returns 0; it is never inserted.
        return getWritableDatabase().update(TABLE_COVER, v, "id = ?", new String[]{String.valueOf(cover.getId())});
    }

    /** the cover row, or null */
    public Cover getCover(long id) {
        try (Cursor c = getReadableDatabase().query(TABLE_COVER, null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            Cover cover = new Cover();
            cover.setId(c.getLong(c.getColumnIndexOrThrow("id")));
            cover.setCoverName(str(c, "name"));
            cover.setCoverAvatar(str(c, "avatar"));
            cover.setCoverBackground(str(c, "background"));
            return cover;
        }
    }

    // ---------------------------------------------------------------- attachments

    /** every photograph of every entry plus the covers' avatar and background images */
    public ArrayList<String> getAllImageList() {
        // The set drops duplicate names while keeping first-seen order: diary photographs row by
        // row, then cover images. A file used by two entries is listed once, and empty or NULL
        // columns are skipped.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query(TABLE_DIARY, PHOTOS, null, null, null, null, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < PHOTOS.length; i++) {
                    if (!TextUtils.isEmpty(c.getString(i))) names.add(c.getString(i));
                }
            }
        }
        try (Cursor c = db.query(TABLE_COVER, new String[]{"avatar", "background"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < 2; i++) {
                    if (!TextUtils.isEmpty(c.getString(i))) names.add(c.getString(i));
                }
            }
        }
        return new ArrayList<>(names);
    }

    // Entries have no video, audio, file or font columns: these lists are the files in the folder.
    private static ArrayList<String> folderList(String directory) {
        ArrayList<String> list = new ArrayList<>();
        // File.list gives null when the folder doesn't exist or can't be read, which yields an
        // empty list. Entries are bare names, not paths, in no set order, and subfolders are not
        // entered.
        String[] names = new File(directory).list();
        if (names != null) list.addAll(Arrays.asList(names));
        return list;
    }

    public ArrayList<String> getAllVideoList() {
        return folderList(PathUtils.DIRECTORY_VIDEO);
    }

    public ArrayList<String> getAllAudioList() {
        return folderList(PathUtils.DIRECTORY_AUDIO);
    }

    public ArrayList<String> getAllFileList() {
        return folderList(PathUtils.DIRECTORY_FILE);
    }

    public ArrayList<String> getAllFontList() {
        return folderList(PathUtils.DIRECTORY_FONT);
    }
}
