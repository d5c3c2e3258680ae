/*
 * Launches the app as on a later start, seeds diaries, collects visible texts and views, runs the
 * main looper, follows started activities and hands their results back, and serves a MediaStore
 * provider listing given files. State lives in the Robolectric application and in the static file
 * array of Pictures, which pictures sets before the app queries it.
 */
package com.galnovan.popdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovan.dialog.MonthPicker;
import com.galnovan.intro.SplashScreen;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Diary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test help: a later start of the app from its launcher, diaries put into its database, the
 * texts a screen shows, the screens it starts, and pictures on the device.
 */
public class Screens {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Play services on the device: the com.google.android.gms package. */
	public static void playServices() {
		// Registers a package with the shadow package manager so lookups of com.google.android.gms
		// on the test device find it.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	public static void pref(String key, boolean value) {
		// commit writes synchronously, so the value is visible to activities built right after.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
	}

	/**
	 * Launcher, then the splash, which opens the main screen after 100 ms.
	 */
	public static POPdiary start() {
		return launch().get();
	}

	public static ActivityController<POPdiary> launch() {
		// isIntro set to true makes the splash skip the intro pages.
		pref("isIntro", true);
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Robolectric's main looper is paused, so its clock is moved 100 ms for the splash's
		// delayed start to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Returns the controller so callers can still drive pause, stop and restart.
		return Robolectric.buildActivity(POPdiary.class, next).setup();
	}

	/**
	 * Stores a diary without a weather tag, the month converted from Calendar's 0-based value, and
	 * returns the new row id.
	 */
	public static long diary(String title, String note, Calendar date, String time, long categoryId) {
		Diary diary = new Diary();
		diary.setYear(String.valueOf(date.get(Calendar.YEAR)));
		diary.setMonth(String.valueOf(date.get(Calendar.MONTH) + 1));
		diary.setDay(String.valueOf(date.get(Calendar.DATE)));
		diary.setTime(time);
		diary.setTitle(title);
		diary.setNote_01(note);
		diary.setCategoryId(categoryId);
		return DiaryDBHelper.getInstance(app()).createDiary(diary);
	}

	public static ArrayList<String> texts(View view) {
		ArrayList<String> texts = new ArrayList<>();
		// A view that is not visible hides its whole subtree; texts are gathered depth-first,
		// skipping empty ones.
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	public static void idle() {
		// Runs tasks already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's clock and its background work run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// Up to 500 rounds, each moving the main clock 50 ms and sleeping 10 ms of real time for
		// background threads, so at most 25 s of app time; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Builds the activity that the given one started last, as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands a finished screen's result to the one that started it. */
	public static void returnTo(Activity caller, Activity done) {
		// done's own intent identifies the request, so the caller receives done's result code and
		// data in onActivityResult.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	public static void tap(RecyclerView list, int position) {
		// Rows of lists loaded in the background appear later, so the holder is waited for before
		// the click.
		waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	public static <T extends View> List<T> viewsOf(View root, Class<T> type, List<T> found) {
		// Collects matches depth-first into found and returns that same list.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) viewsOf(((ViewGroup) root).getChildAt(i), type, found);
		return found;
	}

	/** The calendar's month title, then in its picker the year's arrows, the month's cell (month 0-based) and OK. */
	public static void pickMonth(POPdiary main, int year, int month) {
		main.findViewById(R.id.popdiary_month_title).performClick();
		MonthPicker picker = (MonthPicker) ShadowDialog.getLatestDialog();
		while (picker.selectedYear > year) picker.findViewById(R.id.btn_picker_left).performClick();
		while (picker.selectedYear < year) picker.findViewById(R.id.btn_picker_right).performClick();
		// Month cells are matched by text; month is 0-based, so March (2) is the cell "3".
		for (TextView cell : viewsOf(picker.findViewById(R.id.month_picker_content), TextView.class, new ArrayList<>()))
			if (cell.getText().toString().equals(String.valueOf(month + 1))) cell.performClick();
		picker.findViewById(R.id.positive).performClick();
		idle();
	}

	/** The device's MediaStore holding these pictures, in album "Camera". */
	public static void pictures(File... files) {
		Pictures.files = files;
		// Registers Pictures under MediaStore's authority, so the app's media queries reach it.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
	}

	public static class Pictures extends ContentProvider {
		static File[] files;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row per file, whatever the selection and sort: _ID is the 1-based index, DATA
			// the absolute path, DISPLAY_NAME the file name, and any other requested column reads
			// "Camera", which puts every file in one album.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int n = 0; n < files.length; n++) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals(MediaStore.Images.Media._ID) ? n + 1L
							: projection[i].equals(MediaStore.Images.Media.DATA) ? files[n].getAbsolutePath()
							: projection[i].equals(MediaStore.Images.Media.DISPLAY_NAME) ? files[n].getName() : "Camera";
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * The other provider calls give fixed answers; nothing is inserted, deleted or updated.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
