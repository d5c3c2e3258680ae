/*
 * Walks the app's start from the splash screen: a first run goes through the intro pages to an
 * empty diary list, and a later run goes straight to a main list filled from the database.
 */
package com.galnovan.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.popdiary.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

	@Test
	public void firstRunGoesThroughIntroAndSkipToEmptyMainList() {
		// With no isIntro preference stored, the splash starts the intro instead of the main
		// screen.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent intro = shadowOf(splash).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

		IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
		introActivity.findViewById(R.id.intro_next).performClick();
		introActivity.findViewById(R.id.intro_next).performClick();
		introActivity.findViewById(R.id.intro_skip).performClick();
		// Skipping must store isIntro so the next launch bypasses the intro, as Screens.launch
		// assumes.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(introActivity).getBoolean("isIntro", false));

		Intent main = shadowOf(introActivity).getNextStartedActivity();
		POPdiary popdiary = Robolectric.buildActivity(POPdiary.class, main).setup().get();
		assertEquals(0, popdiary.recyclerView.getAdapter().getItemCount());
		// Screens.texts reads only visible views, so the empty-list message must actually be
		// showing.
		assertTrue(Screens.texts(popdiary.getWindow().getDecorView()).contains(popdiary.getString(R.string.popdiary_no_diary)));
	}

	@Test
	public void laterStartShowsTheDiariesOfTheDatabase() {
		Calendar date = Calendar.getInstance();
		date.set(2024, Calendar.MARCH, 5);
		Screens.diary("First day", "hello", date, "09:00", 1);
		date.set(2024, Calendar.MARCH, 7);
		Screens.diary("Second day", "again", date, "10:00", 1);

		POPdiary popdiary = Screens.start();
		ArrayList<String> texts = Screens.texts(popdiary.recyclerView);
		// Titles and day numbers are checked without order, and the assertion message lists every
		// shown text when one is missing.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Second day", "7", "First day", "5")));
	}
}
