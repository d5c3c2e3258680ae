/*
 * Checks DiaryDBHelper on a Robolectric application: list order, search, month filtering, category
 * fallback and the calendar record strings, plus an encrypt-then-decrypt round trip through the
 * AES ciphers. setUp initialises Utils and then takes a new helper from reInstance for every test.
 * Diaries are added through add, which fills only the fields the assertions read.
 */
package com.galnovan.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galnovan.export.AES;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Diary;
import com.galnovan.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryDBHelperTest {

    private DiaryDBHelper db;

    @Before
    public void setUp() {
        // Utils is initialised with the same application before the helper instance is made.
        Utils.init(RuntimeEnvironment.getApplication());
        db = DiaryDBHelper.reInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Month and day are passed as unpadded strings, as the app stores them. The id returned by
     * createDiary is handed back for later lookups.
     */
    private long add(String year, String month, String day, String time, String title, String note07, long category) {
        Diary d = new Diary();
        d.setYear(year);
        d.setMonth(month);
        d.setDay(day);
        d.setTime(time);
        d.setTitle(title);
        d.setNote_07(note07);
        d.setCategoryId(category);
        return db.createDiary(d);
    }

    private static ArrayList<String> titles(ArrayList<Diary> list) {
        ArrayList<String> titles = new ArrayList<>();
        for (Diary d : list) titles.add(d.getTitle());
        return titles;
    }

    @Test
    public void listsNewestFirstAndSearchesTitleAndNotes() {
        add("2024", "9", "30", "23:00", "September", "", 1);
        add("2024", "10", "2", "09:00", "October morning", "an Apple pie", 1);
        add("2024", "10", "2", "18:30", "October evening", "", 1);
        add("2023", "12", "31", "08:00", "apple year end", "", 1);

        // months and days compare as numbers ("10" after "9"), then the time
        assertEquals(Arrays.asList("October evening", "October morning", "September", "apple year end"),
                titles(db.getAllDiaries()));
        // title or any note, any case, newest first
        assertEquals(Arrays.asList("October morning", "apple year end"), titles(db.searchDiaries("apple")));
        // Year and month are passed as ints. Only the two entries from month 10 come back, later
        // time first.
        assertEquals(Arrays.asList("October evening", "October morning"), titles(db.getMonthDiaries(2024, 10)));
    }

    @Test
    public void categoryFallsBackToOneAndCalendarRecordsHoldTheEntry() {
        // Category 99 has no row, so the lookup is expected to give category 1 with image
        // category_78.
        long lost = add("2024", "3", "5", "07:15", "lost category", "", 99);

        // the entry's own category is gone: the default "unclassified" one stands in
        assertEquals(1, db.getDiaryCategory(lost).getId());
        assertEquals("category_78", db.getDiaryCategory(lost).getCategoryImage());

        Diary d = db.getDiary(lost);
        // Star and text colour are set and the category is put back to 1, so the calendar record
        // carries category 1's colour.
        d.setStar("2");
        d.setTextColor("red");
        d.setCategoryId(1);
        db.updateDiary(d);
        // "y∬M∬d∏title∏weather∏bgColor∏textColor∏category colour∏star", unpadded date
        assertEquals(Arrays.asList("2024∬3∬5∏lost category∏weather_01∏white∏red∏#00ACC1∏2"),
                db.readCalendarEvent(2024, 3));
        // A month with no diaries yields an empty list.
        assertEquals(0, db.readCalendarEvent(2024, 4).size());
    }

    @Test
    public void aesRoundTrip() throws Exception {
        // Mixes ASCII with multi-byte UTF-8 characters, so the round trip must keep byte
        // boundaries intact.
        byte[] plain = "diary backup ∏ 일기".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        // Closing the stream at the end of the try writes the final cipher block. Reading enc
        // before the close would give incomplete ciphertext.
        try (CipherOutputStream out = new CipherOutputStream(enc, AES.encFileByKey("YOUR_SECRET_KEY_"))) {
            out.write(plain);
        }
        assertFalse(Arrays.equals(plain, enc.toByteArray()));

        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        try (CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(enc.toByteArray()),
                AES.decFileByKey("YOUR_SECRET_KEY_"))) {
            // A 7-byte buffer forces many short reads that cut across cipher block boundaries.
            byte[] buffer = new byte[7];
            int read;
            while ((read = in.read(buffer)) != -1) dec.write(buffer, 0, read);
        }
        assertArrayEquals(plain, dec.toByteArray());
    }
}
