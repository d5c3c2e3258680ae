package com.galnovan.popdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.galnovan.intro.SplashScreen;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Diary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Test help: a later start of the app from its launcher, diaries put into its database, and the
 * texts a screen shows.
 */
public class Screens {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
	}

	/**
	 * Launcher, then the splash, which opens the main screen after 100 ms.
	 */
	public static POPdiary start() {
		return launch().get();
	}

	public static ActivityController<POPdiary> launch() {
		pref("isIntro", true);
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(POPdiary.class, next).setup();
	}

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
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
